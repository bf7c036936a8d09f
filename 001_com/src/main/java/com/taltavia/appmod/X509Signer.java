/*
 * Plain holder for one signer: the certificate, issuer and subject names, signature algorithm, and
 * the flags and values read from its signature properties. Lombok generates getters and setters
 * for the fields.
 */
package com.taltavia.appmod;

import java.security.cert.X509Certificate;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One signer of a verified document, with what its signature properties say.
 */
@Getter
@Setter
public class X509Signer {

	private X509Certificate certificate;
	private String issuer;
	private String subject;
	private String signatureAlgorithm;
	private boolean safeTouch;
	private boolean meaning;
	private Date signatureDate;
	private X509Signer onBehalfOf;
	private String liteLoginType;
	private String xslUri;
	private AuxAuthProperty auxAuthProperty;

	public X509Signer() {
	}

	public X509Signer(String issuer, String subject) {
		this.issuer = issuer;
		this.subject = subject;
	}

	/**
	 * Written by hand with a get prefix, because Lombok names the getter of a boolean field
	 * isMeaning.
	 */
	public boolean getMeaning() {
		return meaning;
	}
}
