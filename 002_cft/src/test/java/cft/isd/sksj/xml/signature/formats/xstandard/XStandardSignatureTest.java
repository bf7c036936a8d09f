/*
 * Runs signing and verification in the XSTANDARD format and checks the output independently with
 * Apache Santuario. The format choice and the attachment queue are static, so each test switches
 * to XSTANDARD first and the teardown goes back to OLD_SKSB and clears the queue. In these
 * documents SignedInfo references a Manifest, and the Manifest lists the data and any queued
 * attachments. Verification is checked both through XmlSignatureWorker and through Santuario's own
 * signature and reference checks.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cft.isd.sksj.TestKeys;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.XML_FORMAT;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl.SignatureGOSTR4310withGOSTR3411EL;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.isd.sksj.api.ISignatureInfo;
import com.taltavia.isd.sksj.core.SKSJException;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.FileReference;

/**
 * Every signature here uses meaning 1 and no attachments unless one is queued first.
 */
class XStandardSignatureTest {
    private static final String DOC = "<pay><sum>10</sum></pay>";
    private static TestKeys rsa;

    @BeforeAll
    static void keys() throws Exception {
        rsa = TestKeys.valid("Signer");
    }

    @BeforeEach
    void xstandard() {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.XSTANDARD.getId());
    }

    @AfterEach
    void appmod() {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        SKSJAttachHandler.removeAttaches();
    }

    private static String sign(String doc, PrivateKey key, X509Certificate cert) throws Exception {
        SignedDataToken t = XmlSignatureWorker.createSignature(DataToken.create(doc, null), key, cert, false, "ru", 1, null);
        assertEquals(0, t.getError());
        return t.getSignedData();
    }

    /** Santuario checks each signature's value and references, following them into the Manifest. */
    private static List<XMLSignature> verifiedBySantuario(String signed, X509Certificate cert) throws Exception {
        Document doc = Utils.stringToDocument(signed);
        ((Element) doc.getElementsByTagName("pay").item(0)).setIdAttribute("Id", true);
        NodeList list = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
        List<XMLSignature> sigs = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            // A null base URI is enough, since every reference checked here is inside the
            // document.
            XMLSignature sig = new XMLSignature((Element) list.item(i), null);
            sig.setFollowNestedManifests(true);
            // checkSignatureValue verifies the value with the certificate's key and, with nested
            // manifests followed, also the digests of the data they list.
            assertTrue(sig.checkSignatureValue(cert), "signature " + i);
            assertTrue(sig.getSignedInfo().item(0).typeIsReferenceToManifest());
            sigs.add(sig);
        }
        return sigs;
    }

    @Test
    void signsAnUnsignedDocumentAndCoSignsIt() throws Exception {
        String once = sign(DOC, rsa.pair.getPrivate(), rsa.cert);
        assertEquals(1, verifiedBySantuario(once, rsa.cert).size());
        assertEquals("Document", Utils.stringToDocument(once).getDocumentElement().getTagName());

        // Co-signing the already signed document adds a second signature, and Santuario verifies
        // both.
        String twice = sign(once, rsa.pair.getPrivate(), rsa.cert);
        assertEquals(2, verifiedBySantuario(twice, rsa.cert).size());
    }

    @Test
    void queuedAttachmentIsReferencedWithItsDigest(@TempDir Path dir) throws Exception {
        byte[] content = "attached file".getBytes();
        FileReference attach = new FileReference();
        attach.setManifestUri("attach/a.txt");
        attach.setLocalFile(Files.write(dir.resolve("a.txt"), content).toFile());
        SKSJAttachHandler.addAttach(attach);

        String signed = sign(DOC, rsa.pair.getPrivate(), rsa.cert);
        Document doc = Utils.stringToDocument(signed);
        Element manifest = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Manifest").item(0);
        // Reference 1 is the second in the Manifest; the first covers the document data.
        Element ref = (Element) manifest.getElementsByTagNameNS(Constants.SignatureSpecNS, "Reference").item(1);
        assertEquals("attach/a.txt", ref.getAttribute("URI"));
        String digest = ref.getElementsByTagNameNS(Constants.SignatureSpecNS, "DigestValue").item(0).getTextContent();
        // The digest is SHA-256 of the raw file bytes in Base64; trim drops any whitespace around
        // the text.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content)), digest.trim());
        assertEquals(0, SKSJAttachHandler.getNumberOfAttaches());
    }

    @Test
    void attachmentThatCannotBeReadIsASigningError(@TempDir Path dir) throws Exception {
        FileReference gone = new FileReference();
        gone.setManifestUri("attach/gone.txt");
        // The file is never written, so reading it while signing fails and the token carries the
        // SignatureException code.
        gone.setLocalFile(dir.resolve("gone.txt").toFile());
        SKSJAttachHandler.addAttach(gone);
        SignedDataToken t = XmlSignatureWorker.createSignature(DataToken.create(DOC, null), rsa.pair.getPrivate(), rsa.cert, false, "ru", 1, null);
        assertEquals(new SKSJException.SignatureException("").getCode(), t.getError());
    }

    @Test
    void verificationChecksTheManifestedData() throws Exception {
        String signed = sign(DOC, rsa.pair.getPrivate(), rsa.cert);

        SKSJException e = assertThrows(SKSJException.VerifySignatureException.class,
                () -> XmlSignatureWorker.verifySignature(signed.replace("<sum>10<", "<sum>99<"), false));
        assertInstanceOf(SKSJException.ManifestVerifyException.class, e.getCause());
    }

    @Test
    void intactDocumentVerifiesWithItsSigner() throws Exception {
        String signed = sign(DOC, rsa.pair.getPrivate(), rsa.cert);
        assertTrue(XmlSignatureWorker.verifySignature(signed, false));
        ISignatureInfo s = XmlSignatureWorker.getSignedXMLDocument(signed, false).getSignatures().get(0);
        assertEquals("CN=Signer, O=Test, C=RU", s.getCertSubjectDN());
        assertEquals("rsa-sha256", s.getSignatureAlgorithm());
        assertEquals(1, s.getMeaning());

        // indexOf finds the start of "SignatureValue>" (15 characters), so + 20 is the sixth
        // character of the value. Swapping it between A and B makes verification return false
        // instead of throwing.
        int at = signed.indexOf("SignatureValue>") + 20;
        String changed = signed.substring(0, at) + (signed.charAt(at) == 'A' ? 'B' : 'A') + signed.substring(at + 1);
        assertFalse(XmlSignatureWorker.verifySignature(changed, false));
    }

    @Test
    void gost2001KeySignsThroughItsAlgorithm() throws Exception {
        Provider bc = new BouncyCastleProvider();
        // The BouncyCastle provider is passed directly to the generator and the signer rather than
        // looked up by name.
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", bc);
        g.initialize(new ECNamedCurveGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = g.generateKeyPair();
        X500Name name = new X500Name("CN=GOST");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - TestKeys.DAY), new Date(now + TestKeys.DAY), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider(bc).build(pair.getPrivate())));

        XMLSignature sig = verifiedBySantuario(sign(DOC, pair.getPrivate(), cert), cert).get(0);
        // A GOST 2001 key gets the SignatureMethod URI of SignatureGOSTR4310withGOSTR3411EL.
        assertEquals(SignatureGOSTR4310withGOSTR3411EL.URI, sig.getSignedInfo().getSignatureMethodURI());
        // another GOST key does not verify it
        assertTrue(!sig.checkSignatureValue(g.generateKeyPair().getPublic()));
    }
}
