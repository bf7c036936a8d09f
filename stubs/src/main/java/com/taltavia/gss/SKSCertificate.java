// Stand-in for the SKS subsystem's certificate (com.taltavia.gss.SKSCertificate): an X.509 certificate whose getPublicKey() is also the private key handle used for signing.
package com.taltavia.gss;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SKSCertificate extends Certificate {

	private static final long serialVersionUID = 1L;

	private final X509Certificate cert;
	private final Handle handle;

	public SKSCertificate(X509Certificate cert, PrivateKey key) {
		super("SKS");
		this.cert = cert;
		this.handle = new Handle(key);
	}

	/** The key handle: usable as the PublicKey of this certificate and as the PrivateKey that signs. */
	public static final class Handle implements PublicKey, PrivateKey {
		private static final long serialVersionUID = 1L;
		private final PrivateKey key;

		Handle(PrivateKey key) {
			this.key = key;
		}

		public String getAlgorithm() {
			return key.getAlgorithm();
		}

		public String getFormat() {
			return key.getFormat();
		}

		public byte[] getEncoded() {
			return key.getEncoded();
		}
	}

	@Override
	public PublicKey getPublicKey() {
		return handle;
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return "SKS " + cert.getSubjectX500Principal();
	}
}
