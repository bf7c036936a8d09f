package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl.SignatureGOSTR4310withGOSTR3411EL;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.appmod.X509Signer;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Manifest;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds and checks XML signatures in the XStandard (xmldsig) form: the signatures are appended to the root
 * element; each carries in its Objects a Manifest (the main data element, referenced by its Id, and the
 * attachments) and the SignatureProperties, and its SignedInfo references both.
 */
public class XMLSignatureHelper {
    private static final Logger logger = LoggerFactory.getLogger(XMLSignatureHelper.class);

    private static final String GOST2001_OID = "1.2.643.2.2.19";
    private static final String EC_OID = "1.2.840.10045.2.1";
    private static final String ID = "Id";
    private static final String MAIN_DATA_ID = "MainData";

    private Document document;
    private final List<Element> signatures = new ArrayList<>();
    private final List<XMLSignature> verifiedSignatures = new ArrayList<>();
    private Element mainData;
    private Element signatureProps;
    private Manifest manifest;
    private final List<Manifest> manifests = new ArrayList<>();
    private XMLSignature signature;
    private final String digestURI = MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256;

    /**
     * Takes the document to sign and finds the xmldsig signatures its root already has.
     *
     * @return true if the document is already signed
     */
    public boolean initSign(Document document) {
        this.document = document;
        findSignatures(document.getDocumentElement());
        return !signatures.isEmpty();
    }

    public int getSignatureNumber() {
        return signatures.size();
    }

    /**
     * Takes the main data and gives it an Id: the first element of the wrapper (from Utils.makeWrapperDoc, already
     * in the document) of an unsigned document, or with null that of the root that is no signature.
     */
    public void prepareMainData(Element wrapper) {
        findMainData(wrapper != null ? wrapper : document.getDocumentElement());
        if (mainData.getAttribute(ID).isEmpty()) {
            mainData.setAttribute(ID, MAIN_DATA_ID);
        }
        // the manifest references the main data by its Id
        mainData.setIdAttribute(ID, true);
    }

    private void findMainData(Element root) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && !isSignature(n)) {
                mainData = (Element) n;
                return;
            }
        }
        mainData = root;
    }

    /**
     * Signature properties as the appmod form carries them: signing time, language (stan),
     * MeaningCode 1 for a signature with meaning, and the XSL the document is shown with.
     */
    public void prepareSignatureProps(String lang, int meaning, String xslURI) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss:SSSZ");
        String sdate = f.format(new Date());
        SignatureProperties props = new SignatureProperties(document);
        props.setId("SignatureProperties-" + signatures.size());
        SignatureProperty prop = new SignatureProperty(document, "#" + signatureId());
        addProperty(prop, "date", sdate.substring(0, 10));
        addProperty(prop, "time", sdate.substring(10, 22));
        addProperty(prop, "tz", sdate.substring(22));
        addProperty(prop, "stan", Utils.makeStanValue(lang));
        if (meaning != 0) {
            addProperty(prop, "MeaningCode", "1");
        }
        if (xslURI != null) {
            addProperty(prop, "xsl_uri", xslURI);
        }
        props.addSignatureProperty(prop);
        signatureProps = props.getElement();
    }

    private void addProperty(SignatureProperty prop, String name, String value) {
        Element e = document.createElement(name);
        e.setTextContent(value);
        prop.appendChild(e);
    }

    /**
     * A new Manifest of this signature with the reference to the main data.
     */
    public void prepareManifest() throws XMLSignatureException {
        manifest = new Manifest(document);
        manifest.setId("Manifest-" + signatures.size());
        manifest.addDocument(null, "#" + mainData.getAttribute(ID), null, digestURI, null, null);
    }

    public void addAttachToManifest(String uri, ResourceResolverSpi resolver) throws XMLSignatureException {
        manifest.addResourceResolver(resolver);
        manifest.addDocument(null, uri, null, digestURI, null, null);
    }

    /**
     * @throws IOException when an attachment's file can't be read
     */
    public void generateManifestDigestValues() throws XMLSecurityException, IOException {
        try {
            manifest.generateDigestValues();
        } catch (XMLSecurityException e) {
            for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
                if (t instanceof IOException) {
                    throw (IOException) t;
                }
            }
            throw e;
        }
    }

    /**
     * The signature element for the certificate's key algorithm, appended to the root, with the Manifest and
     * the signature properties in its Objects, a reference to each and the certificate in its KeyInfo.
     */
    public void prepeareSignature(X509Certificate certificate) throws XMLSecurityException {
        String oid = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded())
                .getAlgorithm().getAlgorithm().getId();
        String signatureURI;
        if (GOST2001_OID.equals(oid)) {
            signatureURI = SignatureGOSTR4310withGOSTR3411EL.URI;
        } else if (EC_OID.equals(oid)) {
            signatureURI = XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256;
        } else {
            signatureURI = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
        }
        logger.debug("signature method [{}] for key [{}]", signatureURI, oid);
        signature = new XMLSignature(document, null, signatureURI, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setId(signatureId());
        document.getDocumentElement().appendChild(signature.getElement());

        ObjectContainer manifestObject = new ObjectContainer(document);
        manifestObject.appendChild(manifest.getElement());
        signature.appendObject(manifestObject);
        ObjectContainer propsObject = new ObjectContainer(document);
        propsObject.appendChild(signatureProps);
        signature.appendObject(propsObject);

        signature.addDocument("#" + manifest.getId(), null, digestURI, null, Reference.MANIFEST_URI);
        signature.addDocument("#" + signatureProps.getAttribute(ID), null, digestURI, null,
                Constants.SignatureSpecNS + "SignatureProperties");
        signature.addKeyInfo(certificate);
    }

    public void generateDigestValues() throws XMLSignatureException, XMLSecurityException {
        signature.getSignedInfo().generateDigestValues();
    }

    public void sign(PrivateKey key) throws XMLSignatureException {
        signature.sign(key);
        signatures.add(signature.getElement());
    }

    /**
     * Reads the signatures of root and the Manifest each of them carries.
     */
    public void initVerify(Element root) throws XMLSecurityException {
        document = root.getOwnerDocument();
        findSignatures(root);
        if (signatures.isEmpty()) {
            throw new XMLSignatureException("empty", new Object[]{"No xmldsig signature found"});
        }
        findMainData(root);
        if (mainData.hasAttribute(ID)) {
            mainData.setIdAttribute(ID, true);
        }
        for (Element s : signatures) {
            XMLSignature sig = new XMLSignature(s, null);
            verifiedSignatures.add(sig);
            for (int i = 0; i < sig.getObjectLength(); i++) {
                Element m = XMLUtils.selectDsNode(sig.getObjectItem(i).getElement().getFirstChild(), "Manifest", 0);
                if (m != null) {
                    manifests.add(new Manifest(m, null));
                }
            }
        }
        if (manifests.isEmpty()) {
            throw new XMLSignatureException("empty", new Object[]{"No Manifest found"});
        }
        manifest = manifests.get(0);
    }

    /**
     * Checks the references of every Manifest; getManifest then gives the first one that failed, or the last.
     */
    public boolean verifyManifest(ResourceResolverSpi resolver) throws XMLSecurityException {
        for (Manifest m : manifests) {
            manifest = m;
            m.addResourceResolver(resolver);
            if (!m.verifyReferences()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the SignatureValue (and the references of SignedInfo) of every signature with the certificate in
     * its KeyInfo.
     */
    public boolean verifySignatureValues() throws XMLSecurityException {
        for (XMLSignature sig : verifiedSignatures) {
            if (!sig.checkSignatureValue(sig.getKeyInfo().getX509Certificate())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The signer of each signature: the certificate in its KeyInfo, its signature method, and the signing
     * time and meaning that prepareSignatureProps wrote.
     */
    public List<X509Signer> getSigners() throws XMLSecurityException {
        List<X509Signer> signers = new ArrayList<>();
        for (XMLSignature sig : verifiedSignatures) {
            X509Signer signer = new X509Signer();
            signer.setCertificate(sig.getKeyInfo().getX509Certificate());
            signer.setSignatureAlgorithm(sig.getSignedInfo().getSignatureMethodURI());
            NodeList props = sig.getElement().getElementsByTagNameNS(Constants.SignatureSpecNS, "SignatureProperty");
            if (props.getLength() != 0) {
                com.taltavia.xml.dsig.XMLSignature.processSignatureProperties((Element) props.item(0), signer);
            }
            signers.add(signer);
        }
        return signers;
    }

    public Manifest getManifest() {
        return manifest;
    }

    private String signatureId() {
        return "Signature-" + signatures.size();
    }

    private void findSignatures(Element root) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isSignature(n)) {
                signatures.add((Element) n);
            }
        }
    }

    private static boolean isSignature(Node n) {
        return Constants.SignatureSpecNS.equals(n.getNamespaceURI()) && Constants._TAG_SIGNATURE.equals(n.getLocalName());
    }
}
