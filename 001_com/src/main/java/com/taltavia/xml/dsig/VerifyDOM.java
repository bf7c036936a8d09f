/*
 * Verifies an XML signature element held in a DOM tree and records the outcome for each reference.
 * verify() resets all state and walks the Signature's children once. processSignedInfo picks the
 * canonicalizer and signature method and turns each Reference into an ObjectValidity,
 * processKeyInfo resolves the public key and certificate, and Object elements are collected by Id.
 * After the walk, the certificate is checked through X509CertService, the canonical SignedInfo is
 * verified against the decoded SignatureValue, and each reference is then checked against the
 * collected Objects. The getters report the results of the last verify call, so they are
 * meaningful only after it.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.X509Signer;
import com.taltavia.dom.util.DOMUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an implement of the Verify interface with DOM Tree.
 */
public class VerifyDOM implements Verify {
	private static final Logger log = LoggerFactory.getLogger(VerifyDOM.class);
	/**
	 * Used by verify to validate the certificate found in KeyInfo; it can be replaced through
	 * setX509CertService before verifying.
	 */
	private X509CertService x509CertService = new X509CertServiceImpl();

	/**
	 * Both flags are reset to false at the start of verify and stay false if verify throws.
	 */
	boolean allValid;
	boolean signedInfoIsValid;

	private X509Certificate certificate;
	private Vector<X509Signer> signers = new Vector<X509Signer>();
	/**
	 * One entry per Reference, in SignedInfo order, filled while SignedInfo is processed and
	 * checked only after the whole signature has been read.
	 */
	Vector<ObjectValidity> objects;
	Canonicalizer canonicalizer;
	SignatureMethod signatureMethod;
	/**
	 * Object elements of the signature keyed by their Id attribute, passed to each ObjectValidity
	 * so "#id" references can be resolved.
	 */
	public Hashtable<String, Element> objectHash;
	PublicKey publicKey;


	/**
	 * Return whether all objects and SignedInfo are valid.
	 * It returns true after verify() was succefully completed. In other case it returns false.
	 */
	@Override
	public boolean isValid() {
		return allValid;
	}

	/**
	 * Return whether SignedInfo is valid.
	 * It returns true after verify() was succefully completed. In other case it returns false.
	 */
	@Override
	public boolean getSignedInfoValidity() {
		return signedInfoIsValid;
	}

	/**
	 * Return number of Objects in the signature.
	 */
	@Override
	public int getNumberOfObjects() {
		// Returns 0 before the first verify call.
		return objects == null ? 0 : objects.size();
	}

	/**
	 * Returns a validity of the object specified by its index value
	 */
	@Override
	public boolean getObjectValidity(int objIndex) {
		// objIndex must lie between 0 and getNumberOfObjects() - 1; the index follows the order of
		// the Reference elements.
		return objects.elementAt(objIndex).valid;
	}

	/**
	 * Returns a error message of the object specified by its index value.
	 */
	@Override
	public String getObjectMessage(int objIndex) {
		return objects.elementAt(objIndex).error;
	}

	/**
	 * Returns a type of location of the object.
	 */
	@Override
	public int getObjectLocationType(int objIndex) {
		return objects.elementAt(objIndex).locationType;
	}

	/**
	 * Returns a location of the object.
	 */
	@Override
	public String getObjectLocation(int objIndex) {
		return objects.elementAt(objIndex).location;
	}

	/**
	 * Returns a type of the object.
	 */
	@Override
	public String getObjectType(int objIndex) {
		return objects.elementAt(objIndex).type;
	}

	/**
	 * Start the validation process.
	 */
	public void verify(Element signature) throws SignatureVerifyException {
		// Reuses the collections across calls, so results from a previous verify never mix with
		// the current one.
		if (objects == null) {
			objects = new Vector<ObjectValidity>();
		}
		else {
			objects.removeAllElements();
		}

		if (objectHash == null) {
			objectHash = new Hashtable<String, Element>();
		}
		else {
			objectHash.clear();
		}

		// Clears everything the previous call produced before any element is read.
		allValid = false;
		signedInfoIsValid = false;
		publicKey = null;
		certificate = null;
		signers.clear();

		// A single signer collects SignatureProperty data from Object elements and, later, the
		// certificate details.
		X509Signer signer = new X509Signer();

		Element signedInfoNode = null;
		byte[] signatureValue = null;
		Element keyInfoNode = null;

		// DOM matches the qualified tag name here, so a prefixed element such as ds:Signature is
		// matched by neither this search nor the test below. When the given element is not itself
		// "Signature", its first descendant named "Signature" is verified instead.
		NodeList nl = signature.getElementsByTagName("Signature");
		if (nl.getLength() != 0 && !"Signature".equals(signature.getTagName())) {
			signature = (Element) nl.item(0);
		}

		// Children are handled in document order. A repeated SignatureValue or KeyInfo replaces
		// the earlier value, and a repeated SignedInfo adds further references.
		for (Node ch = DOMUtil.getFirstChild2(signature); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
			if (ch.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) ch;
				String local = DOMUtil.getLocalPart(el);
				String ns = DOMUtil.getNamespace(el);

				if (XSignature.isXmldsig(ns)) {

					log.trace("local="+ local);
					if ("SignedInfo".equals(local)) {
						signedInfoNode = el;
						processSignedInfo(el);
					} else if ("SignatureValue".equals(local)) {

						signatureValue = Base64.decode(DOMUtil.getStringValue(el));

						if (log.isDebugEnabled()) {
							log.debug("verify:signatureValue length = " + signatureValue.length + " byte(s)");
							// BigInteger reads the bytes as a signed number, so a value whose
							// first byte has its high bit set prints with a minus sign.
							log.debug("signatureValue data = [" + (new BigInteger(signatureValue)).toString(16) + "]");
						}

					} else if ("KeyInfo".equals(local)) {
						keyInfoNode = el;
						try {
							// Certificate parsing errors are rethrown with their message only.
							processKeyInfo(el);
						} catch (CertificateException ce) {
							throw new SignatureVerifyException(ce.getMessage());
						}
					} else if ("Object".equals(local)) {
						// DOM getAttribute returns an empty string when the attribute is absent,
						// so a missing Id is caught here.
						String id = el.getAttribute("Id");
						if (id.length() == 0) {
							throw new SignatureVerifyException("No support for an Object without an Id attribute.");
						}
						if (log.isDebugEnabled()) {
							log.debug("verify:Object=[" + DOMUtil.toString(el) + "]");
						}

						// Only the first SignatureProperty found anywhere inside the Object is
						// passed on.
						NodeList signaturePropertyList = el.getElementsByTagName("SignatureProperty");
						if (signaturePropertyList.getLength() != 0) {
							XMLSignature.processSignatureProperties((Element) signaturePropertyList.item(0), signer);
						}

						// A second Object with the same Id replaces the first.
						objectHash.put(id, el);
					}
				}
			}
		}

		// The certificate is validated before the presence checks below, so a signature that has a
		// certificate but, for example, lacks SignedInfo can fail here first. A
		// SignatureVerifyException from the service is passed through unchanged, and other
		// failures are wrapped with the cause.
		if (certificate != null ){
			try {
				x509CertService.verifyCertificate(certificate);
			}
			catch (SignatureVerifyException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SignatureVerifyException("Verify certificate failed",e);
			}

			signer.setCertificate(certificate);
			// String concatenation converts the principals to text.
			signer.setIssuer("" + certificate.getIssuerDN());
			signer.setSubject("" + certificate.getSubjectDN());
			signers.add(signer);
		}

		// All required parts must have been found during the walk; the first missing one decides
		// the message.
		if (signedInfoNode == null) {
			throw new SignatureVerifyException("No SignedInfo element.");
		}

		if (keyInfoNode == null) {
			throw new SignatureVerifyException("No KeyInfo element.");
		}

		if (signatureValue == null) {
			throw new SignatureVerifyException("Could not get the signature value.");
		}

		if (canonicalizer == null) {
			throw new SignatureVerifyException("No CanonicalizationMethod.");
		}

		if (signatureMethod == null) {
			throw new SignatureVerifyException("No SignatureMethod.");
		}

		try {
			// IO, key and signature errors are all rethrown as SignatureVerifyException keeping
			// the cause.
			signedInfoIsValid = verifySignedInfo(signedInfoNode, signatureValue);
			log.debug("verify:SignedInfo is OK? = " + signedInfoIsValid);
		} catch (IOException e) {
			throw new SignatureVerifyException(e.getMessage(), e);
		} catch (InvalidKeyException e) {
			throw new SignatureVerifyException(e.getMessage(), e);
		} catch (SignatureException e) {
			throw new SignatureVerifyException(e.getMessage(), e);
		}

		// One scratch buffer is shared by every reference check.
		byte[] readBuf = new byte[2048];

		// The overall result is the AND of the SignedInfo result and every reference result. For
		// example, SignedInfo valid with references [valid, invalid] gives false. Every reference
		// is still checked, so each per-object result is filled in.
		allValid = signedInfoIsValid;

		if (objects != null) {
			for (int i = 0; i < objects.size(); i++) {
				ObjectValidity ov = objects.elementAt(i);

				ov.verify(readBuf, objectHash);

				allValid = allValid && ov.valid;
			}
		}


		log.debug("verify:All valid? = {}",allValid);
	}

	/**
	 * This method returns verify value of signature for SignedInfo element.
	 */
	private boolean verifySignedInfo(Element signedInfoNode, byte[] signatureValue) throws IOException, InvalidKeyException, SignatureException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The signature covers the canonical form of SignedInfo, not its source text.
		canonicalizer.canonicalize(new Infoset(signedInfoNode), baos);

		// The key must be set before data is fed to the signature method.
		signatureMethod.initVerify(publicKey);

		byte[] buf = baos.toByteArray();

		if (log.isDebugEnabled()) {
			log.debug("verifySignedInfo: Bytes ({})=[{}]", buf.length, new String(buf));
		}

		// Output beginning with bytes FF FE, the little-endian UTF-16 byte order mark, loses those
		// two bytes before hashing. A 10-byte buffer FF FE … becomes its last 8 bytes.
		if (buf[0] == (byte) 0xff && buf[1] == (byte) 0xfe) {
			// strip a leading UTF-16 byte order mark
			byte[] tmp = new byte[buf.length - 2];
			System.arraycopy(buf, 2, tmp, 0, buf.length - 2);
			buf = tmp;
		}

		signatureMethod.update(buf);

		return signatureMethod.verify(signatureValue);
	}

	/**
	 * This method process the KeyInfo element.
	 */
	private void processKeyInfo(Element keyInfo) throws SignatureVerifyException, CertificateException {
		log.trace("processKeyInfo(+)");

		// Since verify clears the key first, only the first KeyInfo element of a signature is used
		// and later ones are ignored.
		if (publicKey != null)
			return;

		for (Node ch = DOMUtil.getFirstChild2(keyInfo); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
			if (ch.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) ch;
				String local = DOMUtil.getLocalPart(el);
				log.trace("local=" + local);

				String ns = DOMUtil.getNamespace(el);
				// Every xmldsig child except AdditionalInfo is handed to the resolver registered
				// for its local name. A later child overwrites the key and certificate set by an
				// earlier one.
				if (XSignature.isXmldsig(ns) && !"AdditionalInfo".equals(local)) {
					KeyInfoResolver keyResolver;
					try {
						log.trace("KeyInfoObject.getInstance()");
						keyResolver = KeyInfoObject.getInstance(local);
					} catch (Exception e) {
						throw new SignatureVerifyException("can't find KeyResolver : " + e.getMessage(), e);
					}
					if (keyResolver == null) {
						throw new SignatureVerifyException("unregistered KeyInfo element:" + local);
					}

					log.trace("KeyInfoObject.process()");
					keyResolver.process(el);

					publicKey = keyResolver.getPublicKey();
					certificate = (X509Certificate) keyResolver.getCertificate();


					// a KeyName of "SKS" takes the certificate from the SKS certificate factory
					if ("KeyName".equals(local)) {
						for (Node keyNameChild = el.getFirstChild(); keyNameChild != null; keyNameChild = keyNameChild.getNextSibling()) {
							if (keyNameChild.getNodeType() == Node.TEXT_NODE) {
								// Only a text child equal exactly to "SKS" triggers this,
								// replacing the resolver's key and certificate with the one
								// produced by the "SKS" certificate factory.
								if ("SKS".equals(keyNameChild.getNodeValue())) {
									log.trace("CertificateFactory.getInstance()");
									CertificateFactory certFactory = CertificateFactory.getInstance("SKS");
									log.trace("certFactory.generateCertificate()");
									certificate = (X509Certificate) certFactory.generateCertificate(null);


									publicKey = certificate.getPublicKey();
								}
							}
						}
					}
				}
			}
		}

		log.trace("processKeyInfo(-)");
		// At least one child must have produced a public key.
		if (publicKey == null) {
			throw new SignatureVerifyException("The KeyInfo element has no key.");
		}
	}

	/**
	 * This method process the SignedInfo element.
	 */
	private void processSignedInfo(Element signedInfo) throws SignatureVerifyException {
		log.trace("processSignedInfo(+)");

		for (Node ch = DOMUtil.getFirstChild2(signedInfo); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
			if (ch.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) ch;
				String local = DOMUtil.getLocalPart(el);

				String ns = DOMUtil.getNamespace(el);

				if (XSignature.isXmldsig(ns)) {

					log.trace("localName="+local);

					if ("CanonicalizationMethod".equals(local)) {
						// A later CanonicalizationMethod or SignatureMethod element replaces the
						// earlier choice.
						canonicalizer = Canonicalizer.getInstance(el.getAttribute("Algorithm"));
					}
					else if ("SignatureMethod".equals(local)) {
						signatureMethod = SignatureMethod.getInstance(el.getAttribute("Algorithm"));
					}
					else if ("Reference".equals(local)) {
						processObjectReference( el);
					}
				}
			}
		}
		log.trace("processSignedInfo(-)");
	}

	/**
	 * This method process an Reference element. The target is Object or outside data specified by an URI.
	 */
	private void processObjectReference( Element ch) throws SignatureVerifyException {
		String idref = null;
		String uri = null;
		Attr attr = ch.getAttributeNode("URI");

		if (attr != null) {
			String uriValue = attr.getNodeValue();

			if (uriValue == null || uriValue.length() == 0) {
				idref = null;
				uri = null;
			}
			else if (uriValue.startsWith("#")) {
				idref = uriValue.substring(1);
			}
			else {
				uri = uriValue;
			}
		}
		else {
			// Without a URI attribute, the legacy IDREF attribute names the Object.
			attr = ch.getAttributeNode("IDREF");
			idref = attr != null ? attr.getNodeValue() : null;
		}

		attr = ch.getAttributeNode("Type");
		String type = attr != null ? attr.getNodeValue() : null;
		// location type 0: external URI, 1: reference to an Object by Id
		ObjectValidity objectValidity = uri != null ? new ObjectValidity( 0, uri, type) : new ObjectValidity(1, idref, type);

		for (Node gch = DOMUtil.getFirstChild2(ch); gch != null; gch = DOMUtil.getNextSibling2(gch)) {
			if (gch.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) gch;
				String glocal = DOMUtil.getLocalPart(el);
				String gns = DOMUtil.getNamespace(el);

				if (XSignature.isXmldsig(gns)) {

					// Transforms
					if ("Transforms".equals(glocal)) {
						for (Node tr = DOMUtil.getFirstChild2(el); tr != null; tr = DOMUtil.getNextSibling2(tr)) {
							if (tr.getNodeType() == Node.ELEMENT_NODE) {
								Element trElement = (Element) tr;
								String tlocal = DOMUtil.getLocalPart(trElement);
								String tns = DOMUtil.getNamespace(trElement);

								if (XSignature.isXmldsig (tns) && "Transform".equals(tlocal)) {
									// Transforms are appended in document order.
									objectValidity.addTransform(createTransform(trElement));
								}
							}
						}

						// DigestMethod
					} else if ("DigestMethod".equals(glocal)) {
						objectValidity.digestMethod = el.getAttribute("Algorithm");

						// DigestValue
					} else if ("DigestValue".equals(glocal)) {
						String enc = el.getAttribute("Encoding");

						// A missing Encoding attribute and the xmldsig base64 encoding are treated
						// alike; any other encoding stops verification.
						if (enc.length() == 0) {
							objectValidity.digest = Base64.decode(DOMUtil.getStringValue(el));
						} else if (enc.equals(XSignature.XMLDSIG_BASE64)) {
							objectValidity.digest = Base64.decode(DOMUtil.getStringValue(el));
						} else {
							throw new SignatureVerifyException("This Encoding '" + enc + "' is not supported.");
						}
					}
				}
			}
		}

		// The entry is added even when DigestMethod or DigestValue was absent;
		// ObjectValidity.verify then decides the result.
		objects.addElement(objectValidity);
	}

	/**
	 * This method create a Transform object and return it.
	 */
	private Transform createTransform(Element transformElement) throws SignatureVerifyException {
		String alg = transformElement.getAttribute("Algorithm");
		// An empty or missing Algorithm attribute is rejected before any lookup.
		if (alg.length() == 0) {
			throw new SignatureVerifyException("Invlid Transform algorithm ID '" + alg + "'");
		}
		Transform tr = Transform.getInstance(alg);
		if (tr == null) {
			throw new SignatureVerifyException("Can't find Tranformer for '" + alg + "' algorithm");
		}
		return tr;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Returns the live vector, which verify clears and refills.
	 */
	public Vector<X509Signer> getSigners() {
		return this.signers;
	}

	public void setSigners(Vector<X509Signer> signers) {
		this.signers = signers;
	}

	public X509CertService getX509CertService() {
		return x509CertService;
	}

	public void setX509CertService(X509CertService x509CertService) {
		this.x509CertService = x509CertService;
	}
}
