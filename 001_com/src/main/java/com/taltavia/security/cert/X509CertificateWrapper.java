/*
 * Wraps an X509Certificate and answers each method from the wrapped certificate, except
 * getPublicKey, which returns the key given at construction. Validity checks, verification,
 * encodings, extensions and names all come from the wrapped certificate. Certificate's equals and
 * hashCode compare encodings, so a wrapper equals the certificate it wraps.
 */
package com.taltavia.security.cert;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate that answers as the wrapped one but hands out its own public key object,
 * so that the provider of a vendor's signature method receives a key it knows.
 */
public class X509CertificateWrapper extends X509Certificate {

	/**
	 * Serialisation goes through Certificate's writeReplace, which stores only the type and
	 * encoding, so a deserialised copy is a plain certificate without the substituted key.
	 */
	private static final long serialVersionUID = 1L;

	private final X509Certificate cert;
	private final PublicKey key;

	/**
	 * Neither argument is checked. A null cert makes every forwarded call throw
	 * NullPointerException, and the key is returned as given, null included.
	 */
	public X509CertificateWrapper(X509Certificate cert, PublicKey key) {
		this.cert = cert;
		this.key = key;
	}

	@Override
	public PublicKey getPublicKey() {
		// The DER from getEncoded still holds the original subject public key info, so code that
		// re-parses the encoding sees the certificate's own key, not this one.
		return key;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		// Answers with the wrapped certificate's X500Principal rather than its getIssuerDN object,
		// and getSubjectDN does the same.
		return cert.getIssuerX500Principal();
	}

	@Override
	public Principal getSubjectDN() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// The wrapped certificate's own signature is checked against the key passed in, so the
		// substituted key plays no part here.
		cert.verify(k);
	}

	@Override
	public void verify(PublicKey k, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(k, sigProvider);
	}

	@Override
	public String toString() {
		return cert.toString();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
