/*
 * Parses and verifies a signature element built around a Manifest. The constructor taking an
 * element and a file resolver runs init, which checks the Manifest and keeps the first child
 * element of each parsed object. For each Signature element under the root, init then checks that
 * SignedInfo references the Manifest with a matching digest. It also reads the signer certificate
 * and signature properties into an X509Signer and verifies the signature value over the canonical
 * SignedInfo. Results live in the certificates and sigValues arrays and the signers vector, all in
 * the same signature order. The other constructors leave these fields at their empty defaults.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AuxAuthProperty;
import com.taltavia.appmod.X509Signer;
import com.taltavia.appmod.XmlUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.security.cert.mespro.MessageProPublicKey;
import com.taltavia.tools.utils.StringUtils;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchPublicKey;

/**
 * XML signature over a Manifest, verified signature by signature on construction.
 */
public class XMLSignature extends XSignature {
	private static final Logger log = LoggerFactory.getLogger(XMLSignature.class);
	/**
	 * One slot per Signature element found by init, at the same index as sigValues; stays an empty
	 * array when init is not run.
	 */
	protected X509Certificate[] certificates = new X509Certificate[0];
	protected Element elem;
	/**
	 * Holds the first child element of each parsed Manifest object, in the iteration order of the
	 * parsed-objects map values.
	 */
	protected Element elData[] = new Element[0];
	protected String sigValues[] = new String[0];
	private String extInfo = null;
	private Manifest manifest;

	/**
	 * Filled by init in signature order; a signer is added before its signature is verified.
	 */
	private Vector<X509Signer> signers = new Vector<X509Signer>();

	public X509Certificate[] getCertificates() {
		return certificates;
	}

	// Пока конструктор заглушка
	public XMLSignature(byte[] sigData) throws SignatureException {
	}

	/**
	 * Any failure inside init leaves the constructor without an object, either as
	 * SignatureException or as the unchecked SecurityException.
	 */
	public XMLSignature(Element signatureElement, InputFileResolver fileResolver) throws SignatureException {
		init(signatureElement, fileResolver);
	}

	/**
	 *
	 * @return string representation of extInfo
	 */
	public String getExtInfo() {
		return extInfo;
	}

	/**
	 * The Manifest must be built and given an Id before any signature is checked, because
	 * checkManifest compares every Reference against that Id.
	 */
	private void init(Element signatureElement, InputFileResolver fileResolver) throws SignatureException {
		elem = signatureElement;
		// 1. Проверка Manifest
		manifest = new Manifest(signatureElement, fileResolver);
		if (manifest.getId() == null) {
			throw new SignatureException("Manifest Id is empty");
		} else {
			elData = new Element[manifest.getParsedDsigObjects().size()];
			int n = 0;
			for (Element e : manifest.getParsedDsigObjects().values()) {
				elData[n++] = XmlUtils.getFirstChildElement(e);
			}
		}
		log.debug("init:Manifest correct");
		// 2. Проверка XMLSignatures (множественная подпись). Заполнение значения данных и открытых ключей.
		NodeList signaturesList = signatureElement.getElementsByTagName("Signature");
		// getElementsByTagName matches descendants at any depth in document order by exact tag
		// name, so a prefixed name such as ds:Signature would not be counted.
		certificates = new X509Certificate[signaturesList.getLength()];
		sigValues = new String[signaturesList.getLength()];

		// Формируем extInfo
		extInfo = manifest.getExtInf().toString();

		// A failure in signature i stops the loop, so later signatures are not checked.
		for (int i = 0; i < signaturesList.getLength(); i++) {
			Element signatureElem = (Element) signaturesList.item(i);
			// Read ID
			String sigId = signatureElem.getAttribute("Id");
			// Проверка, что Manifest Reference
			Element signedInfoElement = DOMUtil.getChildElement(signatureElem, "SignedInfo");
			if (signedInfoElement == null) {
				throw new SignatureException("No SignedInfo element in Signature Id=" + sigId);
			}
			// checkManifest returns false only when no Reference points at the Manifest; a digest
			// mismatch throws inside it instead.
			if (!checkManifest(manifest, signedInfoElement)) {
				throw new SignatureException("Can't find SignedInfo/Reference for manifest Id=\"" + manifest.getId()
					+ "\" in signature " + i);
			}
			Element sigValueElem = DOMUtil.getChildElement(signatureElem, "SignatureValue");
			String sigValueB64 = DOMUtil.getStringValue(sigValueElem);
			byte sigDer[] = Base64.decode(sigValueB64);
			Element signatureMethodElem = DOMUtil.getChildElement(signedInfoElement, "SignatureMethod");
			String sigAlgorithm = signatureMethodElem.getAttribute("Algorithm");

			// Searches the whole Signature subtree, but only the first SignatureProperty found is
			// processed below.
			NodeList signaturePropertyElemList = signatureElem.getElementsByTagName("SignatureProperty");

			// 3. Получаем сертификат пользователя - подписчика
			X509Certificate cert = getCertificate(signatureElem);
			// 2.1 Добавляем информацию о подписчике в signers
			X509Signer xSigner = new X509Signer();
			xSigner.setCertificate(cert);
			xSigner.setIssuer(cert.getIssuerDN().toString());
			xSigner.setSubject(cert.getSubjectDN().toString());
			xSigner.setSignatureAlgorithm(sigAlgorithm);
			// The signer is recorded before verification, but a failed verification throws out of
			// the constructor anyway.
			signers.add(xSigner);

			// certificates and sigValues are filled at the same index i, which keeps the two
			// arrays parallel.
			certificates[i] = cert;
			sigValues[i] = sigValueB64;

			if (signaturePropertyElemList.getLength() != 0) {
				processSignatureProperties((Element) signaturePropertyElemList.item(0), xSigner);
			}

			// 4. Проверка sig[i] своей подписи (alg, value, cert)
			try {
				// SecurityException is unchecked, so an unsupported algorithm escapes past the
				// catch clauses below unchanged.
				SignatureMethod sigProcessor = SignatureMethod.getInstance(sigAlgorithm);
				if (sigProcessor == null) {
					throw new SecurityException("Unsupported signature algorithm: " + sigAlgorithm);
				}
				log.debug("init:Signature Algorithm = {}, processor: {}", sigAlgorithm, sigProcessor.getClass().getName());
				Canonicalizer canonicalizer = CanonicalizeUtil.getCanonicalizer(signedInfoElement);
				// The canonicalizer is chosen from SignedInfo itself, and these bytes are what the
				// signature value is checked against unless the SafeTouch branch replaces them.
				byte[] canonicSignedInfo = CanonicalizeUtil.getCanonic(signedInfoElement, canonicalizer);
				PublicKey pKey;
				boolean isSafeTouchSigProcessor = false;
				// For a SafeTouch canonicalizer, the processor is looked up again by the
				// canonicalizer's URI. If that lookup throws or finds none, the processor from
				// SignatureMethod stays and isSafeTouchSigProcessor stays false.
				if (canonicalizer instanceof SafeTouchCanonicalizer) {
					try {
						sigProcessor = Objects.requireNonNull(SignatureMethod.getInstance(canonicalizer.getURI()));
						isSafeTouchSigProcessor = true;
					} catch (Exception ignored) {
					}
					SafeTouchCanonicalizer safeTouchCanonicalizer = (SafeTouchCanonicalizer) canonicalizer;
					Element mainDataElement = findMainDataElement(manifest.getParsedDsigObjects().values());
					if (mainDataElement == null) {
						throw new SecurityException("No main data element found");
					}
					// For SafeTouch, the verified bytes are no longer the bare canonical
					// SignedInfo but the result of buildTLV over the single main data element and
					// that canonical form.
					canonicSignedInfo = safeTouchCanonicalizer.buildTLV(mainDataElement, canonicSignedInfo);
					xSigner.setSafeTouch(true);
				}
				// Key choice runs in order. A SafeTouch key is used only when the canonicalizer
				// was SafeTouch and the URI lookup succeeded. Otherwise a MessagePro key is used
				// if the certificate qualifies, and if not, the certificate's own key. For
				// example, a SafeTouch canonicalizer whose lookup failed has isSafeTouch true but
				// isSafeTouchSigProcessor false, so it falls to the MessagePro check.
				if (xSigner.isSafeTouch() && isSafeTouchSigProcessor) {
					pKey = new SafeTouchPublicKey(cert);
				}
				else if (MessageProPublicKey.isMessageProPublicKey(cert)) {
					pKey = new MessageProPublicKey(cert);
				}
				else {
					pKey = cert.getPublicKey();
				}
				log.debug("init: Public Key = {}", pKey);
				// The guard skips building the string with the canonical bytes and Base64 text
				// unless trace logging is on.
				if (log.isTraceEnabled()) {
					log.trace("verifySignature:" + "\nCanonic signed info: " + new String(canonicSignedInfo)
						+ "\nSignature value    : " + Base64.encode(sigDer));
				}
				sigProcessor.initVerify(cert, pKey);
				sigProcessor.update(canonicSignedInfo);

				if (!sigProcessor.verify(sigDer)) {
					throw new SecurityException("Signature verification failed (sigProceeder.verify(der)==false)");
				}
			} catch (SignatureException e) {
				throw new SecurityException(
					"Signature object is not initialized properly, the passed-in signature is improperly encoded or of the wrong type: "
						+ e.getMessage());
			} catch (InvalidKeyException e) {
				throw new SecurityException("Public key is invalid: " + e.getMessage());
			} catch (CertificateEncodingException e) {
				throw new SecurityException("Public key (MessagePro) is invalid: " + e.getMessage());
			}
		} //for(...)
	}

	/**
	 * Returns the one first-child element whose node name is not SignatureProperties, or null if
	 * there is none, and throws if there are two. For example, objects with children Data and
	 * SignatureProperties give Data, while two Data objects throw. The name check uses
	 * getNodeName, which includes any prefix.
	 */
	public static Element findMainDataElement(Collection<Element> objectElements) {
		Element mainDataElement = null;
		for (Element objElement : objectElements) {
			Element e = XmlUtils.getFirstChildElement(objElement);
			if (e != null && !"SignatureProperties".equals(e.getNodeName())) {
				if (mainDataElement != null) {
					throw new SecurityException("More then one main data element found");
				}
				mainDataElement = e;
			}
		}
		return mainDataElement;
	}

	/**
	 * References are scanned in document order, and the first whose URI or IDREF equals the
	 * Manifest Id decides: true on a digest match, an exception on a mismatch. References to other
	 * targets are skipped, and false is returned if none matches.
	 */
	private boolean checkManifest(Manifest manifest, Element xSignedInfoElement) throws SignatureException {
		NodeList signatureReferences = xSignedInfoElement.getElementsByTagName("Reference");
		for (int r = 0; r < signatureReferences.getLength(); r++) {
			Element signatureReference = (Element) signatureReferences.item(r);
			// DOM getAttribute returns an empty string for a missing attribute, so trim is applied
			// to a string and IDREF is tried next.
			String uri = signatureReference.getAttribute("URI").trim();
			if (uri.length() == 0) {
				uri = signatureReference.getAttribute("IDREF").trim();
				if (uri.length() == 0) {
					throw new SignatureException("No URI or IDREF attribute found in SignedInfo/Reference: "
						+ DOMUtil.toString(signatureReference));
				}
			}
			// A same-document reference such as URI="#m1" becomes "m1" before it is compared with
			// the Manifest Id.
			if (uri.startsWith("#")) {
				uri = uri.substring(1);
			}
			if (!manifest.getId().equals(uri)) {
				continue;
			}
			Element xDigestMethod = DOMUtil.getChildElement(signatureReference, "DigestMethod");
			if (xDigestMethod == null) {
				throw new SignatureException("No DigestMethod element found in Reference URI=" + manifest.getId());
			}
			String digestAlgorithm = xDigestMethod.getAttribute("Algorithm");
			if (digestAlgorithm.length() == 0) {
				throw new SignatureException("No algorithm name found in DigestMethod Reference URI="
					+ manifest.getId());
			}
			String digestValueB64 = DOMUtil.getValue(signatureReference, "DigestValue");
			if (digestValueB64 == null) {
				throw new SignatureException("No DigestValue found in Reference URI=" + manifest.getId());
			}
			if (log.isDebugEnabled()) {
				log.debug("Manifest reference" + "\nId=" + manifest.getId() + "\ndigestMethod=" + digestAlgorithm
					+ "\ndigestValue(base64)=" + digestValueB64);
			}
			DigestMethod digester = DigestMethod.getInstance(digestAlgorithm);
			if (digester == null) {
				throw new SignatureException("Unknown digest algorithm [" + digestAlgorithm + "] in manifest reference");
			}
			Element xmlManifest = manifest.getParsedManifestElement();
			// Канонизация Manifest по алгоритму из Reference/Transforms/Transform
			Element xTransforms = DOMUtil.getChildElement(signatureReference, "Transforms");
			Element xTransform = DOMUtil.getChildElement(xTransforms, "Transform");
			// Only the first Transform's algorithm is used, and an empty string is passed when
			// there is none.
			String transformAlg = (xTransform != null) ? xTransform.getAttribute("Algorithm") : "";

			Canonicalizer canonicalizer = CanonicalizeUtil.getCanonicalizer(xmlManifest, transformAlg);
			byte[] canonicManifest = CanonicalizeUtil.getCanonic(xmlManifest, canonicalizer);

			digester.write(canonicManifest);

			byte[] manifestDigest = digester.getDigest();
			// The declared DigestValue is Base64-decoded and compared byte for byte with the
			// digest of the canonical Manifest.
			if (!Arrays.equals(manifestDigest, Base64.decode(digestValueB64))) {
				log.debug("Manifest digest not matched.\n" + "\nmanifest digest(base64)="
					+ Base64.encode(manifestDigest) + "\ndeclared digest(base64)=" + digestValueB64 + "\nsource: "
					+ DOMUtil.toString(xmlManifest) + "\ntransf: " + new String(canonicManifest));
				throw new SignatureException("Manifest digest does not match");
			} else {
				return true;
			}
		} //for(...)
		return false;
	}

	/**
	 * Process SignatureProperty element.
	 *
	 * @param signatureProperty SignatureProperty element
	 * @param x509Signer        Output Signer object
	 */
	public static void processSignatureProperties(Element signatureProperty, X509Signer x509Signer) {
		// Fills the signer from child values of one SignatureProperty element; absent children
		// leave the matching signer fields untouched, apart from meaning and date.
		log.trace("processSignatureProperties(+)");
		// Process MeaningCode
		String meaningCode = XmlUtils.getValue(signatureProperty, "MeaningCode");
		// meaning is set on every call and is true only for the exact text "1"; a missing or other
		// value sets false.
		x509Signer.setMeaning("1".equals(meaningCode)); // 1 - для подписи смысла
		// Process Date/Time
		String signDate = StringUtils.defaultIfEmpty(XmlUtils.getValue(signatureProperty, "date"), "1970-01-01");
		String signTime = StringUtils.defaultIfEmpty(XmlUtils.getValue(signatureProperty, "time"), "00:00:00:000");
		String signTz = StringUtils.defaultIfEmpty(XmlUtils.getValue(signatureProperty, "tz"), "+0700");
		try {
			// The three parts are joined with no separators, so the pattern expects the hour
			// digits right after the day and a colon before the milliseconds. With the fallbacks
			// this reads 1970-01-0100:00:00:000+0700. A ParseException leaves the signature date
			// unset.
			Date date = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss:SSSZ").parse(signDate + signTime + signTz);
			x509Signer.setSignatureDate(date);
		} catch (ParseException e) {
		}
		// Process OnBehalfOf
		NodeList nodeList = signatureProperty.getElementsByTagName("OnBehalfOf");
		if (nodeList.getLength() != 0) {
			Element onBehalfOfElement = (Element) nodeList.item(0);
			String issuer = onBehalfOfElement.getAttribute("issuer");
			String subject = onBehalfOfElement.getAttribute("subject");
			X509Signer onBehalfOfSigner = new X509Signer(issuer, subject);
			// The on-behalf-of signer copies the date as it stands now, so it shares whatever
			// value the parse produced or left in place.
			x509Signer.setOnBehalfOf(onBehalfOfSigner);
			// Set some on behalf of properties as sign date
			x509Signer.getOnBehalfOf().setSignatureDate(x509Signer.getSignatureDate());
		}
		nodeList = signatureProperty.getElementsByTagName("LiteLoginType");
		// Like the other optional properties below, only the first matching element anywhere under
		// the property is read.
		if (nodeList.getLength() != 0) {
			Element loginTypeElem = (Element) nodeList.item(0);
			x509Signer.setLiteLoginType(XmlUtils.getTextValue(loginTypeElem));
		}
		// Process xsl_uri
		nodeList = signatureProperty.getElementsByTagName("xsl_uri");
		if (nodeList.getLength() != 0) {
			Element xslUriElem = (Element) nodeList.item(0);
			x509Signer.setXslUri(XmlUtils.getTextValue(xslUriElem));
		}
		// Process AuxAuth
		nodeList = signatureProperty.getElementsByTagName("AuxAuth");
		if (nodeList.getLength() != 0) {
			Element authTypeElem = (Element) nodeList.item(0);
			AuxAuthProperty auxAuthProperty = new AuxAuthProperty();
			auxAuthProperty.fromDOM(authTypeElem);
			x509Signer.setAuxAuthProperty(auxAuthProperty);
		}
		log.trace("processSignatureProperties(-)");
	}

	/**
	 * Returns signed data. If XMLSignature contains more then one <Object> element, returned first object.
	 *
	 * @return signed data
	 */
	public Element getSignedData() {
		// With several objects, only the first in elData's order is returned, and null when there
		// are none.
		return (elData != null && elData.length > 0) ? elData[0] : null;
	}

	private X509Certificate getCertificate(Element sig) throws SignatureException {
		// Uses the first KeyInfo in the signature and the first X509Data inside it.
		Element ki = (Element) sig.getElementsByTagName("KeyInfo").item(0);
		Element x509Data = (Element) ki.getElementsByTagName("X509Data").item(0);
		try {
			X509DataResolver x509Resolver = new X509DataResolver();
			x509Resolver.process(x509Data);
			return (X509Certificate) x509Resolver.getCertificate();
		} catch (SignatureVerifyException v) {
			// A resolver failure is reported with a fixed message, and the original exception is
			// not attached.
			throw new SignatureException("Invalid certificate in the XMLSignature." + "Code is untrusted.");
		}
	}

	/**
	 * Construct an XMLSignature.
	 */
	public XMLSignature() {
	}

	public ObjectReference createObjectReference(InputStream is, String signedUrl) throws TransformException {
		// Wraps the stream as a file reference that is digested with the inherited default
		// digester.
		return new ObjectReference.File(is, signedUrl, defaultDigester);
	}

	public Manifest getManifest() {
		return manifest;
	}

	/**
	 * Replacing the Manifest does not rebuild elData or the signers, which init derived from the
	 * previous one.
	 */
	public void setManifest(Manifest aManifest) {
		this.manifest = aManifest;
	}

	public Vector<X509Signer> getSigners() {
		return signers;
	}

	/**
	 * The vector replaces the one filled by init, and later getSigners calls return it directly.
	 */
	public void setSigners(Vector<X509Signer> signers) {
		this.signers = signers;
	}

}
