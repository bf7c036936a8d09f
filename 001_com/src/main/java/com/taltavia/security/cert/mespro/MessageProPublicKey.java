package com.taltavia.security.cert.mespro;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * The public key of a Message-PRO certificate. Message-PRO verifies against the whole certificate,
 * so the encoding is the certificate's DER.
 */
public class MessageProPublicKey implements PublicKey {

	private static final long serialVersionUID = 1L;

	/** The key algorithm name a Message-PRO certificate's key carries. */
	public static final String ALGORITHM = "Message-PRO";

	private final byte[] encoded;

	public MessageProPublicKey(Certificate cert) throws CertificateEncodingException {
		this.encoded = cert.getEncoded();
	}

	public static boolean isMessageProPublicKey(Certificate cert) {
		return ALGORITHM.equalsIgnoreCase(cert.getPublicKey().getAlgorithm());
	}

	@Override
	public String getAlgorithm() {
		return ALGORITHM;
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
