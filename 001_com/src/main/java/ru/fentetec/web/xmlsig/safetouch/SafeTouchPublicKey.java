/*
 * Wraps a certificate as a PublicKey whose encoding is the whole DER certificate rather than a
 * bare key, under the algorithm name SafeTouch; the bytes are taken once, in the constructor.
 */
package ru.fentetec.web.xmlsig.safetouch;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The signer's key as SafeTouch verification takes it: the whole certificate, DER encoded.
 */
public class SafeTouchPublicKey implements PublicKey {

	private static final long serialVersionUID = 1L;

	private final byte[] encoded;

	public SafeTouchPublicKey(X509Certificate cert) throws CertificateEncodingException {
		this.encoded = cert.getEncoded();
	}

	@Override
	public String getAlgorithm() {
		return "SafeTouch";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		// Hands out a copy, so callers can't change the stored encoding.
		return encoded.clone();
	}
}
