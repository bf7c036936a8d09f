/*
 * Produces XML digital signatures over DOM elements and writes the signature markup to a Writer.
 * Each signing method picks a signature method from the certificate's public-key algorithm, or
 * from an explicit URI, and then pairs a digest method with it. It builds the signature-properties
 * block (random stamp, timestamp, optional flags and caller properties) and hands references to
 * the signer. sign produces a signature over the element and its properties, addSig appends a
 * signature to an element that already contains a Manifest, and signDetached1 writes a Manifest of
 * the element plus attached files before signing. The algorithm lookup table is static and shared
 * by all instances, and the RSA fallback adds entries to it at run time.
 */
package com.taltavia.appmod;

import com.taltavia.base.Handler;
import com.taltavia.base.InEvent;
import com.taltavia.base.OutEvent;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.gss.SKSCertificate;
import com.taltavia.xml.IDGenerator;
import com.taltavia.xml.dsig.Base64;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.KeyInfoGenerator;
import com.taltavia.xml.dsig.KeyInfoGeneratorSKS;
import com.taltavia.xml.dsig.KeyInfoGeneratorX509;
import com.taltavia.xml.dsig.Manifest;
import com.taltavia.xml.dsig.ObjectReference;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.XMLSignature;
import com.taltavia.xml.dsig.XSignature;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchXslResolveException;

@SuppressWarnings("deprecation")
public class EDIMgr extends Handler implements AppConstants {

    private final Logger syslog = LoggerFactory.getLogger(EDIMgr.class);

    public OutEvent processEvent(InEvent request) {

        throw new java.lang.UnsupportedOperationException();
    }

    public void setup() {
    }

    /**
     * Each shorter sign overload passes null for the missing arguments, so the full overload falls
     * back to selecting methods from the certificate and adds no XSL or extra properties.
     */
    protected void sign(Writer out, Element e, PrivateKey pk, Certificate cert, boolean isMeaning) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
        this.sign(out, e, pk, cert, isMeaning, null);
    }

    protected void sign(Writer out, Element e, PrivateKey pk, Certificate cert, boolean isMeaning, String xsl) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
        this.sign(out, e, pk, cert, isMeaning, xsl, null);
    }

    protected void sign(Writer out, Element e, PrivateKey pk, Certificate cert, boolean isMeaning, String xsl, List<SignatureProperty> props) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
        this.sign(out, e, pk, cert, isMeaning, xsl, props, null, null);
    }

    /**
     * The element and its freshly built SignatureProperties both become references of one
     * XSignature, so the signature covers the content and the timestamp and random stamp together.
     * A null or unsupported certificate type throws SignatureException before anything is written.
     */
    protected void sign(Writer out, Element e, PrivateKey pk, Certificate cert, boolean isMeaning,
                        String xsl, List<SignatureProperty> props, String digestMethodUri, String signatureMethodUri)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, UnrecoverableKeyException, TransformException {
        if (syslog.isDebugEnabled()) syslog.debug("sign: <- " + XmlUtils.toString(e) + ":");
        final SignatureMethod sm;
        final DigestMethod dm;
        final KeyInfoGenerator kig;
        final PrivateKey privateKey;

        // X.509 certificates choose the algorithm from their public key and use the caller's
        // private key.
        if (cert instanceof X509Certificate) {
            sm = selectSignatureMethod((X509Certificate) cert, signatureMethodUri);
            dm = selectDigestMethod(digestMethodUri, sm);
            privateKey = pk;
            kig = new KeyInfoGeneratorX509((X509Certificate)cert);
        } else if (cert instanceof SKSCertificate) {
            sm = SignatureMethod.getInstance(SignatureMethod.SKS);
            dm = selectDigestMethod(digestMethodUri, sm);
            // the SKS certificate carries the key handle used for signing
            privateKey = (PrivateKey) cert.getPublicKey();
            kig = new KeyInfoGeneratorSKS((SKSCertificate)cert);
        } else {
            syslog.error("sign:Invalid certificate:"+cert);
            throw new SignatureException("Invalid certificate");
        }

        // Signature nodes are built in a new empty document, while the properties element is
        // created in the signed element's own document.
        XSignature s = new XSignature();
        DocumentBuilder db = newDocumentBuilder();
        Document doc = e.getOwnerDocument();
        // The generator starts at 0 with prefix "Res", so the element and the properties get
        // distinct ids in call order.
        IDGenerator idg = new IDGenerator("Res", 0);
        Element signProps = createSignatureProperties(doc, isMeaning, xsl, props);
        s.setNodeFactory(db.newDocument());
        s.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.W3C));
        s.setSignatureMethod(sm);
        s.setKeyInfoGenerator(kig);
        s.setDefaultDigestMethod(dm);
        s.addObjectReference(s.createObjectReference(true, e, idg.generate(e)));
        s.addObjectReference(s.createObjectReference(true, signProps, idg.generate(signProps)));
        s.sign(privateKey, out);
    }

    /**
     * One shared SecureRandom supplies every random stamp.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns 16 random bytes as Base64 text; it is used as the randomstamp value so that two
     * signatures over identical content still differ.
     */
    protected static String random() {
        byte ba[] = new byte[16];
        RANDOM.nextBytes(ba);
        return Base64.encode(ba);
    }

    /**
     * The map is synchronized because selectSignatureMethod writes RSA fallbacks into it while
     * other threads may be reading it.
     */
    private static final Map<String, String> signatureMethodUriMap = Collections.synchronizedMap(getSignatureMethodUriMap());

    /**
     * Keys are public-key algorithm OIDs or JCA algorithm names, and values are signature method
     * URIs. The extra codes from system properties are read once, when the class loads.
     */
    private static HashMap<String, String> getSignatureMethodUriMap() {
        HashMap<String, String> m = new HashMap<String, String>();


        for(String code : getGost2012_256SignatureAlgorithmCodes()) {
            m.put(code, SignatureMethod.CPROv4_GOST3411_2012_256);
        }

        for(String code : getGost2012_512SignatureAlgorithmCodes()) {
            m.put(code, SignatureMethod.CPROv4_GOST3411_2012_512);
        }

        // These two codes map straight to their signature methods without extra codes from system
        // properties.
        m.put("1.2.643.2.2.20", SignatureMethod.CPROv10);
        m.put("1.3.643.3.3.19", SignatureMethod.bicrypt);

        for(String code : getCryptoPro2SignatureAlgorithmCodes()) {
            m.put(code, SignatureMethod.CPROv2);
        }

        return m;
    }

    /**
     * The first two codes are built in, and the rest come from a comma-separated system property.
     * For example, the value "a,b" adds "a" and "b".
     */
    private static List<String> getGost2012_256SignatureAlgorithmCodes(){
        ArrayList<String> algorithms = new ArrayList<String>();
        algorithms.add("1.2.643.7.1.1.1.1");
        algorithms.add("GOST3410_2012_256");
        // An unset property yields an array with one entry, because split on the default always
        // returns at least one element.
        final String[] props = System.getProperty("appmod.signature_algorithm.gost2012-256", "").split(",");
        algorithms.addAll(Arrays.asList(props));
        return algorithms;
    }

    /**
     * Same scheme as the 256-bit list, with its own property name.
     */
    private static List<String> getGost2012_512SignatureAlgorithmCodes(){
        ArrayList<String> algorithms = new ArrayList<String>();
        algorithms.add("1.2.643.7.1.1.1.2");
        algorithms.add("GOST3410_2012_512");
        final String[] props = System.getProperty("appmod.signature_algorithm.gost2012-512", "").split(",");
        algorithms.addAll(Arrays.asList(props));
        return algorithms;
    }

    /**
     * Same scheme, with five built-in codes and its own property name.
     */
    private static List<String> getCryptoPro2SignatureAlgorithmCodes(){
        ArrayList<String> algorithms = new ArrayList<String>();
        algorithms.add("1.2.643.2.2.19");
        algorithms.add("ECGOST3410");
        algorithms.add("GOST3410");
        algorithms.add("1.2.643.2.3");
        algorithms.add("GOST3410EL");
        final String[] props = System.getProperty("appmod.signature_algorithm.cryptopro2", "").split(",");
        algorithms.addAll(Arrays.asList(props));
        return algorithms;
    }

    /**
     * Lookup order is: the explicit URI, then the key's algorithm OID, then the key's JCA
     * algorithm name, then RSA.
     */
    SignatureMethod selectSignatureMethod(X509Certificate cert, String signatureMethodUri) {
        if(signatureMethodUri != null) {
            syslog.debug("selectSignatureMethod: created by specified uri: {}", signatureMethodUri);

            return SignatureMethod.getInstance(signatureMethodUri);
        }

        // The OID is read by parsing the encoded SubjectPublicKeyInfo, because the JCA name alone
        // may not tell key variants apart.
        final SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
        final String oid = spki.getAlgorithm().getAlgorithm().toString();
        final String alg = cert.getPublicKey().getAlgorithm();

        syslog.debug("selectSignatureMethod: Alg = {} ({})", alg, oid);

        signatureMethodUri = signatureMethodUriMap.get(oid);
        if (signatureMethodUri != null) {
            syslog.debug("selectSignatureMethod: selected {}", signatureMethodUri);

            return SignatureMethod.getInstance(signatureMethodUri);
        }

        // The name lookup catches providers whose OID is not in the table but whose algorithm name
        // is, such as "ECGOST3410".
        signatureMethodUri = signatureMethodUriMap.get(alg);
        if (signatureMethodUri != null) {
            syslog.debug("selectSignatureMethod: selected {}", signatureMethodUri);

            return SignatureMethod.getInstance(signatureMethodUri);
        }

        // For an unknown key, both its OID and its name are cached as RSA, so later calls for the
        // same key type stop at the OID lookup.
        signatureMethodUri = SignatureMethod.RSA;

        signatureMethodUriMap.put(oid, signatureMethodUri);
        signatureMethodUriMap.put(alg, signatureMethodUri);

        syslog.debug("selectSignatureMethod: selected default - RSA.");

        return SignatureMethod.getInstance(signatureMethodUri);
    }

    /**
     * An explicit digest URI always wins. Otherwise each GOST signature method is paired with the
     * matching GOST digest, and every other method, including RSA and SKS, gets the configured
     * default digest.
     */
    private DigestMethod selectDigestMethod(String digestMethodUri, SignatureMethod sm) {
        if(digestMethodUri != null) {
            syslog.debug("selectDigestMethod: created by specified uri: " + digestMethodUri);
            return DigestMethod.getInstance(digestMethodUri);
        }

        if (SignatureMethod.CPROv2.equals(sm.getURI())) {
            syslog.debug("selectDigestMethod: selected GOST3411.");
            return DigestMethod.getInstance(DigestMethod.URI_GOST3411);
        }

        if (SignatureMethod.CPROv4_GOST3411_2012_256.equals(sm.getURI())) {
            syslog.debug("selectDigestMethod: selected GOST3411_2012_256.");
            return DigestMethod.getInstance(DigestMethod.URI_GOST3411_2012_256);
        }

        if (SignatureMethod.CPROv4_GOST3411_2012_512.equals(sm.getURI())) {
            syslog.debug("selectDigestMethod: selected GOST3411_2012_512.");
            return DigestMethod.getInstance(DigestMethod.URI_GOST3411_2012_512);
        }

        syslog.debug("selectDigestMethod: selected default - SHA-1.");

        // The default digest can be changed through a system property and falls back to the SHA-1
        // URI when the property is unset.
        final String defaultMessageDigestUri = System.getProperty("com.taltavia.appmod.digest-method.default.uri",
                DigestMethod.URI_200009SHA1);
        return DigestMethod.getInstance(defaultMessageDigestUri);
    }

    /**
     * Passes null for both URIs, so methods are chosen from the certificate.
     */
    protected void addSig(Writer out, Element e, PrivateKey pk, Certificate cert, List<SignatureProperty> props) throws IOException, InvalidKeyException, SignatureException, TransformException {
        addSig(out, e, pk, cert, props, null, null);
    }

    /**
     * Adds one more signature to a document that has already been signed in detached form. The
     * output is the element's start tag, its existing children, the new signature, and then the
     * closing tag. The certificate must be X.509; any other type fails the cast.
     */
    protected void addSig(Writer out, Element e, PrivateKey pk, Certificate cert, List<SignatureProperty> props, String digestMethodUri, String signatureMethodUri) throws IOException, InvalidKeyException, SignatureException, TransformException {
        if (syslog.isDebugEnabled()) syslog.debug("addSignature: <- " + XmlUtils.toString(e));

        KeyInfoGenerator kig = new KeyInfoGeneratorX509((X509Certificate) cert);
        SignatureMethod sm = selectSignatureMethod((X509Certificate) cert, signatureMethodUri);
        DigestMethod dm = selectDigestMethod(digestMethodUri, sm);

        XMLSignature s = new XMLSignature();
        Document doc = e.getOwnerDocument();

        // Only the first Manifest element in the whole document is used. The new signature
        // references it, so it also covers the attachments that the Manifest lists.
        Element manifest = XmlUtils.getElement(doc, "Manifest", 0);
        if (manifest == null) {
            throw new SignatureException("input Element must be signed in detached format in this implementation");
        }
        // Nodes are created in the signed document itself, unlike sign and signDetached1, which
        // use a fresh document.
        s.setNodeFactory(doc);
        s.setSignatureMethod(sm);
        s.setKeyInfoGenerator(kig);
        s.setDefaultDigestMethod(dm);
        s.setCanonicalizer(getCanonicalizer(props));
        IDGenerator idg = new IDGenerator("SIG", 0);
        // Added signatures never carry the meaning flag or an XSL URI, only the caller's
        // properties plus the timestamp.
        Element signProps = createSignatureProperties(doc, false, null, props);
        s.addObjectReference(s.createObjectReference(true, signProps, idg.generate(signProps)));
        s.addObjectReference(s.createObjectReference(e, manifest));

        // The root element is rewritten by hand with only its local name and its stan attribute,
        // escaping &, < and ". Other attributes and namespace declarations on the root are not
        // written.
        final String rootTagName = DOMUtil.getLocalPart(e);
        if (e.getAttribute("stan").length() != 0) {
            out.write("<" + rootTagName + " stan=\"" + e.getAttribute("stan").replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\">\n");
        } else {
            out.write("<" + rootTagName + ">\n");
        }

        // Children are copied as serialized text so that the new signature appears after all
        // existing content.
        final NodeList childs = e.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
            out.write(DOMUtil.toString(childs.item(i)));
        }
        // When a SafeTouch property is present, the signature is computed over the main data
        // element found among the Object elements rather than over the whole element.
        final AFMSafetouchProperty afm = findAFMSafetouchProperty(props);
        if(afm != null) {
            Element mainData = null;
            // Unprefixed Object elements are searched first, and dsig:Object only if none are
            // found, because getElementsByTagName matches the qualified name exactly.
            NodeList objects = e.getElementsByTagName("Object");
            if (objects.getLength() == 0) {
                objects = e.getElementsByTagName("dsig:Object");
            }

            if (objects.getLength() > 0) {
                ArrayList<Element> objectAr = new ArrayList<Element>(objects.getLength());
                for (int z = 0; z < objects.getLength(); z++)
                    objectAr.add((Element) objects.item(z));
                mainData = XMLSignature.findMainDataElement(objectAr);
            }

            // A SafeTouch signature without main data fails with the unchecked SecurityException,
            // after the start tag and the children have already been written to out.
            if(mainData == null) {
                throw new SecurityException("No main data element found (addSignature)");
            }
            s.sign(mainData, pk, out);
        } else {
            s.sign(pk, out);
        }
        out.write("</" + rootTagName + ">\n");
    }

    /**
     * Both shorter overloads end in signDetached1 with meaning false, no XSL and no extra
     * properties.
     */
    protected void signDetached(Writer out, Element e, PrivateKey pk[], Certificate cert[], FileReference[] attaches) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
        signDetached(out, e, pk, cert, attaches, null, null);
    }

    protected void signDetached(Writer out, Element e, PrivateKey pk[], Certificate cert[], FileReference[] attaches, String digestMethodUri, String signatureMethodUri) throws IOException, InvalidKeyException, SignatureException, TransformException {
        signDetached1(out, e, pk, cert, attaches, false, null, null, digestMethodUri, signatureMethodUri);
    }

    protected void signDetached1(Writer out, Element e, PrivateKey pk[], Certificate cert[], FileReference[] attaches, boolean isMeaning, String xsl, List<SignatureProperty> props) throws IOException, InvalidKeyException, SignatureException, TransformException {
        signDetached1(out, e, pk, cert, attaches, isMeaning, xsl, props, null, null);
    }

    /**
     * Only the first certificate and the first private key are used. The Manifest is written to
     * out before the signature, so the output holds the metaData Manifest followed by the
     * signature that references it.
     */
    protected void signDetached1(Writer out, Element e, PrivateKey pk[], Certificate cert[], FileReference[] attaches,
                                 boolean isMeaning, String xsl, List<SignatureProperty> props,
                                 String digestMethodUri, String signatureMethodUri)
            throws IOException, InvalidKeyException, SignatureException, TransformException {
        if (syslog.isDebugEnabled()) syslog.debug("signDetached: <- " + XmlUtils.toString(e));

        final X509Certificate pcert = (X509Certificate) cert[0];

        KeyInfoGenerator kig = new KeyInfoGeneratorX509(pcert);
        SignatureMethod sm = selectSignatureMethod(pcert, signatureMethodUri);
        DigestMethod dm = selectDigestMethod(digestMethodUri, sm);

        final XMLSignature s = new XMLSignature();
        DocumentBuilder db = newDocumentBuilder();
        s.setNodeFactory(db.newDocument());
        s.setSignatureMethod(sm);
        s.setKeyInfoGenerator(kig);
        s.setDefaultDigestMethod(dm);
        s.setCanonicalizer(getCanonicalizer(props));
        IDGenerator idg = new IDGenerator("Res", 0);
        // The Manifest gathers the element and every attachment under one digest method, and the
        // signature then covers the Manifest as a single reference.
        Manifest md = new Manifest("metaData");
        md.setDigestMethod(dm);
        md.setNodeFactory(db.newDocument());
        md.addObjectReference(s.createObjectReference(true, e, idg.generate(e)));
        // A null attachments array signs the element alone. Each file is read from its local path
        // but referenced by its manifest URI.
        if (attaches != null) {
            for (FileReference attach : attaches) {
                FileInputStream is = new FileInputStream(attach.getLocalFile());
                ObjectReference r = s.createObjectReference(is, attach.getManifestUri());
                // Files marked as transformed get the Ztransform before digesting, so a verifier
                // must apply the same transform.
                if (attach.isTransformed()) {
                    r.addTransform(new Ztransform());
                }
                md.addObjectReference(r);
            }
        }
        // The Manifest is both added as a reference and set as the signature's manifest.
        s.addObjectReference(md);
        s.setManifest(md);
        Document doc = e.getOwnerDocument();
        Element signProps = createSignatureProperties(doc, isMeaning, xsl, props);
        s.addObjectReference(s.createObjectReference(true, signProps, idg.generate(signProps)));
        // Writing the Manifest first matters because the signature is appended after it in the
        // same stream.
        md.write(out);
        s.sign(e, pk[0], out);
    }

    /**
     * Builds a SignatureProperties element holding one SignatureProperty with Target "TimeStamp".
     * Its children are a random stamp, then date, time and time zone, then optional meaning and
     * XSL entries, then each caller property, in that order.
     */
    Element createSignatureProperties(Document doc, boolean isMeaning, String xsl, List<SignatureProperty> props) {
        Element signProp = doc.createElement("SignatureProperty");
        signProp.setAttribute("Target", "TimeStamp");
        Date d = new Date();
        // The date and time are run together without a separator so that fixed offsets can split
        // them. Characters 0–9 are yyyy-MM-dd, characters 10–21 are HH:mm:ss:SSS (12 characters),
        // and the remainder is the zone offset such as +0300.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss:SSSZ");
        String sdate = f.format(d);
        XmlUtils.addElement(signProp, "randomstamp", random());
        XmlUtils.addElement(signProp, "date", sdate.substring(0, 10));
        XmlUtils.addElement(signProp, "time", sdate.substring(10, 22));
        XmlUtils.addElement(signProp, "tz", sdate.substring(22));
        if (isMeaning) {
            XmlUtils.addElement(signProp, SignatureProperty.MEANING_CODE, "1");
        }
        if (xsl != null) {
            XmlUtils.addElement(signProp, SignatureProperty.XSL_URI, xsl);
        }
        // Each caller property appends its own child elements to the same SignatureProperty.
        if (props != null && props.size() > 0) {
            for (SignatureProperty p : props) {
                p.toDOM(signProp);
            }
        }
        Element signProps = doc.createElement("SignatureProperties");
        signProps.appendChild(signProp);
        return signProps;
    }

    /**
     * Returns the first SafeTouch property in the list, or null for a null list or when none is
     * present.
     */
    private AFMSafetouchProperty findAFMSafetouchProperty(List<SignatureProperty> props) {
        if (props != null) {
            for (SignatureProperty sp : props) {
                if (sp instanceof AFMSafetouchProperty) {
                    return (AFMSafetouchProperty) sp;
                }
            }
        }
        return null;
    }

    /**
     * Parser configuration failures are rethrown as SignatureException so that callers deal with
     * one checked signing failure type.
     */
    private DocumentBuilder newDocumentBuilder() throws SignatureException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            syslog.error("signDetached:"+e);
            throw new SignatureException(e.getMessage());
        }
    }

    /**
     * The canonicalizer is the W3C one unless a SafeTouch property is present, in which case
     * SafeTouch canonicalization is used with that property's XSL URL when one is set.
     */
    private Canonicalizer getCanonicalizer(List<SignatureProperty> props) throws TransformException {
        final AFMSafetouchProperty afm = findAFMSafetouchProperty(props);
        if (afm == null) {
            return Canonicalizer.getInstance(Canonicalizer.W3C);
        } else {
            final SafeTouchCanonicalizer canonicalizer = new SafeTouchCanonicalizer();
            try {
                if (afm.getXslUrl() != null) {
                    canonicalizer.setXslUrlForSign(afm.getXslUrl());
                }
            } catch (SafeTouchXslResolveException e) {
                throw new TransformException("Setup SafeTouch canonicalizer error", e);
            }
            return canonicalizer;
        }
    }

}
