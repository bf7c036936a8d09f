package com.taltavia.security.cert.mespro;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import com.taltavia.security.cert.X509CertificateWrapper;

public class MessageProCertificateBuilder {

	/**
	 * The same certificate, giving a MessageProPublicKey as its public key.
	 */
	public static Certificate build(X509Certificate cert) throws CertificateEncodingException {
		return new X509CertificateWrapper(cert, new MessageProPublicKey(cert));
	}
}
