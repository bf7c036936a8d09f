/*
 * Plugs the GOST R 34.10-2001 xmldsig signature method into the Apache signature library by
 * wrapping one JCE Signature from a BouncyCastle provider object of its own. Each engine call is
 * forwarded to that Signature, and each GeneralSecurityException is wrapped in
 * XMLSignatureException. As the JCE Signature requires, an init method for signing or verifying
 * must come before the updates and the final sign or verify. The object keeps that state between
 * calls, so one instance serves one operation at a time.
 */
package cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * xmldsig signature method gostr34102001-gostr3411 (GOST R 34.10-2001 over GOST R 34.11-94),
 * computed by BouncyCastle.
 */
public class SignatureGOSTR4310withGOSTR3411EL extends SignatureAlgorithmSpi {
    /**
     * The same URI that XMLSignatureHelper picks for a certificate whose key has the GOST 2001
     * OID.
     */
    public static final String URI = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
    private static final String JCE_ALGORITHM = "GOST3411withECGOST3410";
    /**
     * The provider object is handed straight to Signature and KeyFactory, so neither depends on it
     * being registered in Security.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private final Signature signature;

    /**
     * The Signature is created once here, so an unknown algorithm fails at construction rather
     * than at signing.
     */
    public SignatureGOSTR4310withGOSTR3411EL() throws XMLSignatureException {
        try {
            signature = Signature.getInstance(JCE_ALGORITHM, PROVIDER);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected String engineGetURI() {
        return URI;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        return JCE_ALGORITHM;
    }

    @Override
    protected String engineGetJCEProviderName() {
        return PROVIDER.getName();
    }

    @Override
    protected void engineUpdate(byte[] input) throws XMLSignatureException {
        engineUpdate(input, 0, input.length);
    }

    @Override
    protected void engineUpdate(byte input) throws XMLSignatureException {
        try {
            signature.update(input);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
        try {
            signature.update(buf, offset, len);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected void engineInitSign(Key privateKey) throws XMLSignatureException {
        engineInitSign(privateKey, (SecureRandom) null);
    }

    @Override
    protected void engineInitSign(Key privateKey, SecureRandom secureRandom) throws XMLSignatureException {
        // A null or public key fails the instanceof check; the error gives the key's class name,
        // or null for null, and the expected type.
        if (!(privateKey instanceof PrivateKey)) {
            throw new XMLSignatureException("algorithms.WrongKeyForThisOperation",
                    new Object[]{privateKey == null ? null : privateKey.getClass().getName(), PrivateKey.class.getName()});
        }
        try {
            // Without a SecureRandom the JCE Signature uses its own source of randomness.
            if (secureRandom == null) {
                signature.initSign((PrivateKey) privateKey);
            } else {
                signature.initSign((PrivateKey) privateKey, secureRandom);
            }
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected void engineInitSign(Key privateKey, AlgorithmParameterSpec algorithmParameterSpec) throws XMLSignatureException {
        // Parameters are set before initialisation, then the path without a SecureRandom runs.
        engineSetParameter(algorithmParameterSpec);
        engineInitSign(privateKey);
    }

    @Override
    protected byte[] engineSign() throws XMLSignatureException {
        try {
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected void engineInitVerify(Key publicKey) throws XMLSignatureException {
        if (!(publicKey instanceof PublicKey)) {
            throw new XMLSignatureException("algorithms.WrongKeyForThisOperation",
                    new Object[]{publicKey == null ? null : publicKey.getClass().getName(), PublicKey.class.getName()});
        }
        // The key's X.509 encoding is parsed again; a key that is not GOST fails there and the
        // failure is wrapped.
        try {
            // a key parsed by another provider (e.g. from the JDK's X.509 factory) is re-read by BouncyCastle
            PublicKey key = KeyFactory.getInstance("ECGOST3410", PROVIDER)
                    .generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            // Verification runs with the re-read key, not the object the library passed.
            signature.initVerify(key);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signatureValue) throws XMLSignatureException {
        try {
            // A value that does not match gives false; a malformed value can throw instead, and
            // that is wrapped.
            return signature.verify(signatureValue);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
        try {
            signature.setParameter(params);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }
    }

    @Override
    protected void engineSetHMACOutputLength(int hmacOutputLength) throws XMLSignatureException {
        // This method is no HMAC, so an output length is always refused.
        throw new XMLSignatureException("algorithms.HMACOutputLengthOnlyForHMAC");
    }
}
