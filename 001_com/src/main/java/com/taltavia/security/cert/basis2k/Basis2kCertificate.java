package com.taltavia.security.cert.basis2k;

import java.security.cert.X509Certificate;

import com.taltavia.security.cert.X509CertificateWrapper;

/**
 * A Basis2000 certificate: the same certificate, giving a Basis2kPublicKey as its public key.
 */
public class Basis2kCertificate extends X509CertificateWrapper {

	private static final long serialVersionUID = 1L;

	public Basis2kCertificate(X509Certificate cert) {
		super(cert, new Basis2kPublicKey(cert));
	}
}
