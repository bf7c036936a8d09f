/*
 * A public facade over EDIMgr. Each method hands its arguments, in the same order, to an inherited
 * method (addSig or signDetached1) and adds no checks or defaults of its own.
 */
package com.taltavia.appmod;

import java.io.IOException;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.List;

import org.w3c.dom.Element;

import com.taltavia.xml.dsig.TransformException;

import ru.fentetec.web.xmlsig.attach.FileReference;

/**
 * Public entry to EDIMgr's detached signing and co-signing.
 */
public class XMLSigner extends EDIMgr {

	public XMLSigner() {
	}

	/**
	 * The output goes to the writer. Every argument, nulls included, reaches addSig unchanged.
	 */
	public void addSignature(Writer out, Element e, PrivateKey pk, Certificate cert, List<SignatureProperty> props,
			String digestMethodUri, String signatureMethodUri)
			throws IOException, InvalidKeyException, SignatureException, TransformException {
		addSig(out, e, pk, cert, props, digestMethodUri, signatureMethodUri);
	}

	/**
	 * Keys and certificates come as arrays, along with attachment references, the meaning flag and
	 * the XSL value. This method does not compare the array lengths; any such rule is left to
	 * signDetached1.
	 */
	public void signDetached(Writer out, Element e, PrivateKey[] pk, Certificate[] cert, FileReference[] attaches,
			boolean isMeaning, String xsl, List<SignatureProperty> props, String digestMethodUri,
			String signatureMethodUri) throws IOException, InvalidKeyException, SignatureException, TransformException {
		signDetached1(out, e, pk, cert, attaches, isMeaning, xsl, props, digestMethodUri, signatureMethodUri);
	}
}
