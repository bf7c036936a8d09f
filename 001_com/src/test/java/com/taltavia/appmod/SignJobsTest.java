/*
 * Runs the appmod signing paths end to end: detached signatures wrapped in a Document root,
 * co-signatures added to an already signed document, enveloping signatures made through an EDIMgr
 * subclass, and XML-DSig signatures built directly on XSignature. Each test signs with keys and
 * certificates from TestKeys, parses the output back and verifies it. It then changes the signed
 * text or an external file and expects rejection. In these tests VerifyMS rejects by throwing
 * SignatureVerifyException, while VerifyDOM reports the failure through isValid. The last test
 * recomputes the canonical SignedInfo with Apache Santuario and checks the value with the plain
 * JCA.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.taltavia.TestKeys;
import com.taltavia.xml.dsig.Base64;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.Infoset;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyDOM;
import com.taltavia.xml.dsig.VerifyMS;
import com.taltavia.xml.dsig.XMLSignature200009;
import com.taltavia.xml.dsig.XSignature;
import com.taltavia.xml.dsig.transform.TransformC14NExclusive;

import ru.fentetec.web.xmlsig.attach.FileReference;

/** The signing and verification jobs of the appmod library, each through the callers' entry points. */
class SignJobsTest {

    /**
     * The one document every test signs; tampering is done by replacing its payer or amount text
     * in the signed output.
     */
    static final String DATA = "<Doc><Payer>Ivanov</Payer><Amount>100.00</Amount></Doc>";
    /**
     * Passed to the signers as the XSL URI and expected back unchanged from X509Signer.getXslUri.
     */
    static final String XSL = "http://localhost/view.xsl";

    /**
     * JUnit gives each test a fresh directory, so attachment files and data.xml never collide
     * between tests.
     */
    @TempDir
    Path tmp;

    /** Detached signature wrapped as AppmodSignatureImpl wraps it. */
    static String signDetached(TestKeys k, FileReference[] attaches, List<SignatureProperty> props) throws Exception {
        // The signer writes only its own part, so the caller opens and closes the Document root
        // around it.
        StringWriter w = new StringWriter();
        w.write("<Document stan=\"ru\">");
        new XMLSigner().signDetached(w, TestKeys.parse(DATA), new java.security.PrivateKey[] { k.keys.getPrivate() },
                new Certificate[] { k.cert }, attaches, true, XSL, props, null, null);
        w.write("</Document>");
        return w.toString();
    }

    /**
     * The writer ends up holding the whole co-signed document rather than a fragment, since verify
     * parses its text directly.
     */
    static String coSign(String signed, TestKeys k, List<SignatureProperty> props) throws Exception {
        StringWriter w = new StringWriter();
        new XMLSigner().addSignature(w, TestKeys.parse(signed), k.keys.getPrivate(), k.cert, props, null, null);
        return w.toString();
    }

    /**
     * On a tampered document the exception comes from v.verify itself. A failed assertTrue would
     * throw an assertion error instead, which assertThrows(SignatureVerifyException) in the tests
     * would not accept.
     */
    static VerifyMS verify(String signed) throws Exception {
        VerifyMS v = new VerifyMS();
        v.verify(TestKeys.parse(signed));
        assertTrue(v.isValid());
        return v;
    }

    /**
     * With zlib set, the file on disk holds the deflated bytes and the reference is marked
     * transformed. The manifest URI is the file's own file: URI.
     */
    FileReference attach(String name, byte[] content, boolean zlib) throws Exception {
        File f = tmp.resolve(name).toFile();
        if (zlib) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // Closing the DeflaterOutputStream finishes the deflate stream. Reading z before the
            // block ends would give truncated data.
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(content);
            }
            content = z.toByteArray();
        }
        Files.write(f.toPath(), content);
        FileReference r = new FileReference();
        r.setLocalFile(f);
        r.setManifestUri(f.toURI().toString());
        r.setTransformed(zlib);
        return r;
    }

    @Test
    void detachedSignatureVerifiesWithSignerAndAttachments() throws Exception {
        TestKeys k = TestKeys.rsa("Signer");
        VerifyMS v = verify(signDetached(k, null, null));
        // Without attachments, the extended info is still present and its attachment list is
        // empty.
        assertTrue(v.getExtInf().getAttaches().isEmpty());

        FileReference plain = attach("a.txt", "plain".getBytes(), false);
        FileReference zipped = attach("b.z", "zipped".getBytes(), true);
        String signed = signDetached(k, new FileReference[] { plain, zipped }, null);
        v = verify(signed);
        assertEquals(k.cert, v.getCertificates()[0]);
        X509Signer s = v.getSigners().get(0);
        assertEquals(k.cert, s.getCertificate());
        assertNotNull(s.getSignatureDate());
        assertTrue(s.getMeaning());
        assertEquals(XSL, s.getXslUri());
        assertEquals("Doc", v.getSignedData().getNodeName());
        List<FileReference> att = v.getExtInf().getAttaches();
        assertEquals(2, att.size());
        // Attachments come back in the order they were given: the plain file first, then the
        // deflated one.
        assertEquals(plain.getManifestUri(), att.get(0).getManifestUri());
        assertEquals(plain.getLocalFile(), att.get(0).getLocalFile());
        assertFalse(att.get(0).isTransformed());
        assertTrue(att.get(1).isTransformed());

        // Changing the amount inside the signed data breaks the digest, so the signature no longer
        // checks.
        assertThrows(SignatureVerifyException.class, () -> verify(signed.replace("100.00", "900.00")));
    }

    @Test
    void coSignatureVerifiesBothSigners() throws Exception {
        TestKeys first = TestKeys.rsa("First");
        // The two signers use different key types, so one document carries an RSA signature and a
        // GOST 2012 signature side by side.
        TestKeys second = TestKeys.gost2012("Second");
        String signed = coSign(signDetached(first, null, null), second, null);
        VerifyMS v = verify(signed);
        assertEquals(2, v.getSigners().size());
        assertEquals(first.cert, v.getCertificates()[0]);
        assertEquals(second.cert, v.getCertificates()[1]);
        // The second signer's algorithm follows its GOST key, not the RSA algorithm of the first
        // signature.
        assertEquals(SignatureMethod.CPROv4_GOST3411_2012_256, v.getSigners().get(1).getSignatureAlgorithm());
        assertThrows(SignatureVerifyException.class, () -> verify(signed.replace("Ivanov", "Petrov")));
    }

    @Test
    void safeTouchSignatureAndCoSignature() throws Exception {
        // The same property list goes to both the first signer and the co-signer, so both signers
        // are expected to report isSafeTouch.
        List<SignatureProperty> st = List.of(new AFMSafetouchProperty(null));
        TestKeys first = TestKeys.rsa("First");
        String signed = coSign(signDetached(first, null, st), TestKeys.rsa("Second"), st);
        VerifyMS v = verify(signed);
        assertEquals(2, v.getSigners().size());
        assertTrue(v.getSigners().get(0).isSafeTouch() && v.getSigners().get(1).isSafeTouch());
        assertThrows(SignatureVerifyException.class, () -> verify(signed.replace("Ivanov", "Petrov")));
    }

    /**
     * The subclass calls the inherited EDIMgr.sign and wraps its output in a Document root, the
     * same way the detached helper does.
     */
    static class Mgr extends EDIMgr {
        String envelop(Element e, TestKeys k, List<SignatureProperty> props) throws Exception {
            StringWriter w = new StringWriter();
            w.write("<Document>");
            sign(w, e, k.keys.getPrivate(), k.cert, true, XSL, props);
            w.write("</Document>");
            return w.toString();
        }
    }

    @Test
    void envelopingSignatureReadsBackItsProperties() throws Exception {
        TestKeys k = TestKeys.rsa("Signer");
        AuxAuthProperty aux = new AuxAuthProperty();
        aux.setAuthMode(AuthMode.otp);
        aux.setOtpChannel(AuxAuthProperty.OtpChannel.sms);
        // The anonymous property writes its own element with issuer and subject attributes. The
        // verifier reads the subject back through getOnBehalfOf.
        SignatureProperty onBehalfOf = new SignatureProperty(SignatureProperty.ON_BEHALF_OF, null) {
            public void toDOM(Element parent) {
                Element e = parent.getOwnerDocument().createElement(getName());
                e.setAttribute("issuer", "CN=CA");
                e.setAttribute("subject", "CN=Boss");
                parent.appendChild(e);
            }
        };
        String signed = new Mgr().envelop(TestKeys.parse(DATA), k, List.of(onBehalfOf,
                new SignatureProperty(SignatureProperty.LITE_LOGIN_TYPE, "sms"), aux));
        VerifyMS v = verify(signed);
        assertNull(v.getExtInf(), "verified through VerifyDOM, not the detached form");
        assertEquals(2, v.getNumberOfObjects());
        X509Signer s = v.getSigners().get(0);
        assertEquals(k.cert, s.getCertificate());
        assertTrue(s.getMeaning());
        assertEquals(XSL, s.getXslUri());
        assertEquals("CN=Boss", s.getOnBehalfOf().getSubject());
        assertEquals("sms", s.getLiteLoginType());
        assertEquals(AuthMode.otp, s.getAuxAuthProperty().getAuthMode());
        assertEquals(AuxAuthProperty.OtpChannel.sms, s.getAuxAuthProperty().getOtpChannel());

        VerifyDOM tampered = new VerifyDOM();
        tampered.verify(TestKeys.parse(signed.replace("Ivanov", "Petrov")));
        assertFalse(tampered.isValid());
    }

    static String sign200009(TestKeys k, File data) throws Exception {
        return sign(new XMLSignature200009(), k, data, TransformC14NExclusive.URI, DATA);
    }

    /** Signs data (an external file) and embedded (an Object) with s and the given canonicalization. */
    static String sign(XSignature s, TestKeys k, File data, String c14n, String embedded) throws Exception {
        // Each call rewrites the data file with the original DATA, which undoes any tampering an
        // earlier step made to the file.
        Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // An empty document serves only as the factory for the nodes of the new Signature.
        Document factory = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        s.setNodeFactory(factory);
        s.setCanonicalizer(Canonicalizer.getInstance(c14n));
        s.setSignatureMethod(SignatureMethod.getInstance("http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
        s.setDefaultDigestMethod(DigestMethod.getInstance(DigestMethod.URI_200009SHA1));
        s.setKeyInfoGenerator(new com.taltavia.xml.dsig.KeyInfoGeneratorX509(k.cert));
        // The first reference digests the file's bytes and points at it by file URI, so a verifier
        // later re-reads the file from disk.
        s.addObjectReference(s.createObjectReference(Files.readAllBytes(data.toPath()), data.toURI().toString()));
        // The second reference embeds the parsed document as an Object with id obj1.
        s.addObjectReference(s.createObjectReference(true, TestKeys.parse(embedded), "obj1"));
        StringWriter w = new StringWriter();
        s.sign(k.keys.getPrivate(), w);
        return w.toString();
    }

    @Test
    void signature200009IsAcceptedByVerifyDOM() throws Exception {
        TestKeys k = TestKeys.rsa("Signer");
        File data = tmp.resolve("data.xml").toFile();
        String signed = sign200009(k, data);
        // The output is a bare Signature root in the 2000/09 namespace, with no wrapping element.
        assertTrue(signed.startsWith("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"));

        VerifyDOM v = new VerifyDOM();
        v.verify(TestKeys.parse(signed));
        assertTrue(v.isValid());
        assertEquals(k.cert, v.getCertificate());
        // Only the external file changes; the signature text stays the same, yet the file
        // reference no longer matches.
        Files.write(data.toPath(), DATA.replace("Ivanov", "Petrov").getBytes(StandardCharsets.UTF_8));
        v.verify(TestKeys.parse(signed));
        assertFalse(v.isValid());

        TestKeys second = TestKeys.rsa("Second");
        // The whole first signature is embedded as the Object of a new one made with a second key.
        // The data file is restored to DATA by sign before digesting.
        v.verify(TestKeys.parse(sign(new XMLSignature200009(), second, data, TransformC14NExclusive.URI, signed)));
        assertTrue(v.isValid(), "checked with its own KeyInfo, not the key verified before");
        assertEquals(second.cert, v.getCertificate(), "the outer signature, not the one in its Object");
        // Only the outer signature is counted; the Signature inside its Object is not.
        assertEquals(1, v.getSigners().size());
    }

    /** Canonical XML by its two identifiers; SignedInfo is signed in the namespace its Signature declares. */
    @Test
    void canonicalizersAndSignatureNamespaces() throws Exception {
        String c14n = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
        // Two separate output streams, one for each canonicalizer.
        ByteArrayOutputStream plain = new ByteArrayOutputStream(), comments = new ByteArrayOutputStream();
        Canonicalizer.getInstance(c14n).canonicalize(new Infoset(TestKeys.parse("<a><!--n--><b/></a>")), plain);
        Canonicalizer.getInstance(c14n + "#WithComments").canonicalize(new Infoset(TestKeys.parse("<a><!--n--><b/></a>")), comments);
        // Plain inclusive canonicalization drops the comment and expands the empty element; the
        // #WithComments variant keeps the comment.
        assertEquals("<a><b></b></a>", plain.toString());
        assertEquals("<a><!--n--><b></b></a>", comments.toString());

        TestKeys k = TestKeys.rsa("Signer");
        File data = tmp.resolve("data.xml").toFile();
        VerifyDOM v = new VerifyDOM();
        v.verify(TestKeys.parse(sign(new XMLSignature200009(), k, data, c14n + "#WithComments", DATA)));
        assertTrue(v.isValid());
        v.verify(TestKeys.parse(sign(new XSignature(XMLSignature200009.XMLDSIG_NAMESPACE_200009), k, data, c14n, DATA)));
        assertTrue(v.isValid());
    }

    /** The library signs and checks the canonical form other verifiers compute (Santuario's). */
    @Test
    void signaturesOfTheLibraryCheckWithSantuario() throws Exception {
        // Santuario must be initialised before its canonicalizers or signature classes are used.
        Init.init();
        TestKeys k = TestKeys.rsa("Signer");
        Element detached = TestKeys.parse(signDetached(k, null, null));
        // The first SignedInfo of the detached document is canonicalized inclusively without
        // comments, independently of the library.
        byte[] c14n = org.apache.xml.security.c14n.Canonicalizer.getInstance(
                org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(detached.getElementsByTagName("SignedInfo").item(0));
        // The RSA detached signature checks as SHA1withRSA over those canonical bytes, using the
        // signer's certificate.
        Signature jca = Signature.getInstance("SHA1withRSA");
        jca.initVerify(k.cert);
        jca.update(c14n);
        assertTrue(jca.verify(Base64.decode(detached.getElementsByTagName("SignatureValue").item(0).getTextContent())));

        Element signed = TestKeys.parse(sign200009(k, tmp.resolve("data.xml").toFile()));
        // Santuario parses the 200009 signature with an empty base URI and checks it against the
        // signer's certificate.
        assertTrue(new org.apache.xml.security.signature.XMLSignature(signed, "", false).checkSignatureValue(k.cert));
    }
}
