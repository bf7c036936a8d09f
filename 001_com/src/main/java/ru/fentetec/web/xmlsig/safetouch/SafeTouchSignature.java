/*
 * Provides the init, sign and verify hooks of SVC4JAVASignature so that the work is done through a
 * GPKClient rather than with a local private key. Signing requires a null private key, because
 * signMsgPro gets only the buffered data. Verification requires a SafeTouchPublicKey, whose
 * encoded bytes are sent along with the data and signature. Host and port come from Config when an
 * instance is constructed.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.security.gpk.SVC4JAVASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of SignatureSpi which is an engine for signing 
 * something with cryptography and its provider is SafeTouch package.
 *
 */
public class SafeTouchSignature extends SVC4JAVASignature {

    private static final Logger log = LoggerFactory.getLogger(SafeTouchSignature.class);


    /**
     * Only non-null config values are applied. The port is parsed with new Integer, so a
     * non-numeric value makes the constructor throw NumberFormatException.
     */
    public SafeTouchSignature() {
        log.debug("SafeTouchSignature: <- ");
        supportedParams.add("svc4java:host");
        supportedParams.add("svc4java:port");
        String host = Config.getString(Config.CP2_HOST);
        String port = Config.getString(Config.CP2_PORT);
        if (host != null) engineSetParameter("svc4java:host", host);
        if (port != null) engineSetParameter("svc4java:port", new Integer(port));
        if (log.isDebugEnabled()) {
            log.debug("SafeTouchSignature: -> params="+this.parameters);
        }
    }

    /**
     * A non-null key is an error, so callers must pass null when initializing for signing, since
     * the signing call never receives a key.
     */
    protected void beforeInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (log.isDebugEnabled()) {
            log.debug("beforeInitSign: <- private key="+privateKey);
        }
        if (privateKey != null) {
            log.error("engineInitSign: Not null key");
            throw new InvalidKeyException("Unable to initalize sign - Private key error must be NULL ["+privateKey+"]");
        }
        log.debug("beforeInitSign: -> ");
    }

    /**
     * Resetting the buffer keeps bytes from an earlier operation out of the next signature.
     */
    protected void afterInitSign(PrivateKey privateKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException {
        if (log.isDebugEnabled()) {
            log.debug("afterInitSign: <- gpkClient="+gpkClient+" privateKey="+privateKey);
        }
        // Empty data buffer
        data.reset();
        if (log.isDebugEnabled()) {
            log.debug("afterInitSign: -> ");
        }
    }

    protected void beforeInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (log.isDebugEnabled()) {
            log.debug("beforeInitVerify: <- public key="+publicKey);
        }
        if (publicKey == null) {
            log.error("engineInitVerify: Null public key");
            throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
        }
        // Only the type is checked here; the key's encoded form is what verify later sends.
        if (!(publicKey instanceof SafeTouchPublicKey)) {
            log.error("engineInitVerify: Wrong public key " + publicKey);
            throw new InvalidKeyException("Unable to initalize verify - Unsupported public key");
        }
        if (log.isDebugEnabled()) {
            log.debug("beforeInitVerify: -> ");
        }
    }

    /**
     * Clears leftover data so that only bytes fed after this init are verified.
     */
    protected void afterInitVerify(PublicKey publicKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException {
        if (log.isDebugEnabled()) {
            log.debug("afterInitVerify: <- gpkClient="+gpkClient+" public key="+publicKey);
        }
        data.reset();
        log.debug("afterInitVerify: -> ");
    }

    /**
     * No preparation is needed before signing or verifying; the buffered data is used as is.
     */
    protected void beforeSign(GPKClient gpkClient, Key privateKey, ByteArrayOutputStream data) throws GPKClientException {
    }

    protected void beforeVerify(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException {
    }

    protected void afterUpdateBuffer(GPKClient gpkClient, ByteArrayOutputStream data) throws GPKClientException {
    }

    /**
     * Sends the whole buffer and returns the client's result as the signature bytes; the key
     * argument is not used.
     */
    protected byte[] sign(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException {
        return gpkClient.signMsgPro(data.toByteArray());
    }

    /**
     * Sends the buffered data, the signature and the key's encoded bytes to verifyMsgPro and
     * returns its boolean unchanged.
     */
    protected boolean verify(GPKClient gpkClient, Key key, ByteArrayOutputStream data, byte[] signature) throws GPKClientException {
        byte[] bData = data.toByteArray();
        byte[] bKey = key.getEncoded();
        log.trace("call to verifyMsgPro. signature.length="+signature.length+", data.length="+bData.length+", key.length="+bKey.length);
        return gpkClient.verifyMsgPro(bData, signature, bKey);
    }

}
