/*
 * Wraps one JCA Signature per instance, labelled with its SignatureMethod URI and digest URI.
 * Callers run initSign or an initVerify form, then update with the signed octets, then sign or
 * verify. The JCA object keeps its state between these calls, so one instance serves one signing
 * or verification at a time.
 */
package com.taltavia.xml.dsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Signature method backed by a JCA {@link Signature}.
 */
public class SignatureMethodImpl extends SignatureMethod {

    private final String uri;
    private final String digestUri;
    private final Signature signature;

    public SignatureMethodImpl(String uri, String algorithm, String digestUri, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        this.uri = uri;
        this.digestUri = digestUri;
        // With a null provider JCA picks the first installed provider that offers the algorithm;
        // an unknown algorithm or provider fails here, at construction.
        this.signature = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
    }

    public String getURI() {
        return uri;
    }

    public String getDigestUri() {
        return digestUri;
    }

    public void initSign(PrivateKey key) throws InvalidKeyException {
        signature.initSign(key);
    }

    public void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    public void initVerify(Certificate certificate) throws InvalidKeyException {
        // JCA takes the key from the certificate, and rejects an X.509 certificate whose critical
        // key usage extension does not allow signatures.
        signature.initVerify(certificate);
    }

    /**
     * Only the key initializes verification; the certificate argument is not used.
     */
    public void initVerify(X509Certificate certificate, PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    public void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    public byte[] sign() throws SignatureException {
        return signature.sign();
    }

    public boolean verify(byte[] signatureValue) throws SignatureException {
        return signature.verify(signatureValue);
    }
}
