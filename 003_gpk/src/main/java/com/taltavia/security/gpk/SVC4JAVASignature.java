/*
 * Implements a JCA SignatureSpi that buffers data in memory and does the work over a GPK session
 * borrowed from GPKClientCache. Init stores the key and takes a session. Each update appends to
 * the buffer and calls afterUpdateBuffer. Sign or verify runs its before-hook and then the
 * subclass's sign or verify, and its finally block gives the session back and empties the buffer.
 * The session is found through the svc4java:host and svc4java:port parameters, so setParameter
 * must set both before init. Subclasses decide which parameter names are accepted by filling
 * supportedParams.
 */
package com.taltavia.security.gpk;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signature engine over a GPK session. The data is buffered; the session comes from the
 * GPKClientCache of the "svc4java:host" and "svc4java:port" parameters and goes back to it after
 * sign or verify. Subclasses do the work in the hooks.
 */
public abstract class SVC4JAVASignature extends SignatureSpi {

    private static final Logger log = LoggerFactory.getLogger(SVC4JAVASignature.class);

    /**
     * Filled by subclasses; engineSetParameter refuses any name not in this set.
     */
    protected final Set<String> supportedParams = new HashSet<String>();
    protected final Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Holds every byte since the last init, sign or verify, because checkin resets it.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private GPKClient gpkClient = null;
    /**
     * The key from the latest init, passed to the sign and verify hooks.
     */
    private Key key = null;
    /**
     * Set by the first init and never cleared, so after sign the engine can take updates again
     * with the same key.
     */
    private boolean initialized = false;

    protected abstract void beforeInitSign(PrivateKey privateKey) throws InvalidKeyException;

    protected abstract void afterInitSign(PrivateKey privateKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException;

    protected abstract void beforeInitVerify(PublicKey publicKey) throws InvalidKeyException;

    protected abstract void afterInitVerify(PublicKey publicKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException;

    protected abstract void beforeSign(GPKClient gpkClient, Key privateKey, ByteArrayOutputStream data) throws GPKClientException;

    protected abstract void beforeVerify(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException;

    protected abstract void afterUpdateBuffer(GPKClient gpkClient, ByteArrayOutputStream data) throws GPKClientException;

    protected abstract byte[] sign(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException;

    protected abstract boolean verify(GPKClient gpkClient, Key key, ByteArrayOutputStream data, byte[] signature) throws GPKClientException;

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        beforeInitSign(privateKey);
        try {
            // The session is checked out before afterInitSign runs, and a session error comes back
            // as InvalidKeyException.
            afterInitSign(privateKey, checkout(privateKey), data);
        } catch (GPKClientException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        beforeInitVerify(publicKey);
        try {
            afterInitVerify(publicKey, checkout(publicKey), data);
        } catch (GPKClientException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[] {b}, 0, 1);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        // afterUpdateBuffer receives the whole buffer so far, not only the new bytes. After sign
        // or verify, client() checks out a new session here.
        data.write(b, off, len);
        try {
            afterUpdateBuffer(client(), data);
        } catch (GPKClientException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    protected byte[] engineSign() throws SignatureException {
        try {
            beforeSign(client(), key, data);
            // Both calls return the same held session. Checkin in finally runs even when a hook
            // fails.
            return sign(client(), key, data);
        } catch (GPKClientException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            checkin();
        }
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            beforeVerify(client(), key, data);
            return verify(client(), key, data, sigBytes);
        } catch (GPKClientException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            checkin();
        }
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // Unknown names are refused here, while engineGetParameter just returns null for them.
        if (!supportedParams.contains(param)) {
            throw new InvalidParameterException("Unsupported parameter " + param);
        }
        parameters.put(param, value);
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
        return parameters.get(param);
    }

    /** Takes a session for the configured host and port, giving back the one held before */
    private GPKClient checkout(Key key) throws GPKClientException {
        // Checkin first, so a second init releases the earlier session and discards any buffered
        // data.
        checkin();
        this.key = key;
        initialized = true;
        return client();
    }

    /** The session held, or a new one from the cache after sign or verify gave it back */
    private GPKClient client() throws GPKClientException {
        // An update, sign or verify before any init fails here with code -1.
        if (!initialized) {
            throw new GPKClientException("Signature is not initialized", -1);
        }
        if (gpkClient == null) {
            Object host = parameters.get("svc4java:host");
            Object port = parameters.get("svc4java:port");
            if (host == null || port == null) {
                throw new GPKClientException("svc4java:host and svc4java:port are not set", -1);
            }
            // The port may be any object whose string form is an integer; other text throws
            // NumberFormatException.
            gpkClient = GPKClientCache.getInstance(host.toString(), Integer.parseInt(port.toString())).checkoutGPKClient();
        }
        return gpkClient;
    }

    /** Gives the session back to the cache and empties the buffer for the next use */
    private void checkin() {
        // The buffer is reset on every checkin, so the bytes of one operation do not reach the
        // next.
        data.reset();
        if (gpkClient != null) {
            try {
                // A close failure is only logged, so the result of sign or verify still returns
                // and the reference is dropped.
                gpkClient.close();
            } catch (GPKClientException e) {
                log.error("checkin: " + e.getMessage(), e);
            }
            gpkClient = null;
        }
    }
}
