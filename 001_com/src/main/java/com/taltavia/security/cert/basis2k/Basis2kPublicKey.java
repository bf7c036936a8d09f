package com.taltavia.security.cert.basis2k;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * The public key of a Basis2000 certificate, carrying the key as encoded in the certificate.
 */
public class Basis2kPublicKey implements PublicKey {

	private static final long serialVersionUID = 1L;

	/** The key algorithm name a Basis2000 certificate's key carries. */
	public static final String ALGORITHM = "Basis2000";

	private final byte[] encoded;

	public Basis2kPublicKey(Certificate cert) {
		this.encoded = cert.getPublicKey().getEncoded();
	}

	public static boolean isBasis2kPublicKey(Certificate cert) {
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
