/*
 * Checks the low-level rules that document signing and reading depend on. One test feeds small XML
 * documents to the Utils helpers that tell signed from plain documents and find their data,
 * references and stylesheet. Another test takes the fields of certificates apart with CertInfo.
 * Two more cover the log shortening of SecureLog and the store flag of PropertyObject. Nothing is
 * shared between tests except the static maximum size of SecureLog, which is restored before its
 * test ends.
 */
package cft.isd.sksj;

import static org.junit.jupiter.api.Assertions.*;

import cft.isd.sksj.security.CertInfo;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.ui.view.utils.UIUtils;

import com.taltavia.isd.sksj.core.PropertyObject;
import com.taltavia.isd.sksj.logging.SecureLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The rules the document jobs rest on. */
class RulesTest {

    /**
     * Parses the text with Utils.stringToDocument and hands back its root element, so each check
     * can start from a literal string.
     */
    static Element root(String xml) throws Exception {
        return Utils.stringToDocument(xml).getDocumentElement();
    }

    @Test
    void documentChecks() throws Exception {
        // A signed document in the form the checks below expect: the data sits in Object
        // Id="Res0", a Manifest carries one IDREF reference and one URI reference, and xsl_uri
        // lies inside a SignatureProperty of the Signature. The DigestValue has a line break in it
        // on purpose.
        String signed = "<Document><Object Id=\"Res0\"><pay/></Object><Manifest Id=\"m\"><Reference IDREF=\"Res0\"/>"
                + "<Reference URI=\"http://h/f?localURI=a.txt\"><DigestMethod Algorithm=\"A\"/><DigestValue>QU\nJD</DigestValue>"
                + "</Reference></Manifest><Signature><SignedInfo/><Object><SignatureProperties><SignatureProperty>"
                + "<xsl_uri>show.xsl</xsl_uri></SignatureProperty></SignatureProperties></Object></Signature></Document>";
        Element s = root(signed);
        assertTrue(Utils.signedDocument(s));
        // The root is Document rather than Signature, so this is not the old form of signed
        // document.
        assertFalse(Utils.oldTypeXMLSigDoc(s));
        // The main data is the child of the Res0 Object, not the Document root.
        assertEquals("pay", Utils.getMainData(s).getNodeName());
        // With a prefixed ds:Signature and no Res0 Object, the test expects the sibling element
        // outside the signature to be taken as the data.
        assertEquals("data", Utils.getMainData(root("<Document><data/><ds:Signature xmlns:ds=\"urn:x\"><ds:SignedInfo/>"
                + "<ds:Object><ds:Manifest/></ds:Object></ds:Signature></Document>")).getNodeName());
        // Only the URI reference is listed, not the IDREF one. Each entry is {URI, digest
        // algorithm, digest value}, and the line break inside the digest value is dropped, so
        // "QU\nJD" comes back as "QUJD".
        List<String[]> uris = Utils.getUriFromSignedXml(s);
        assertEquals(1, uris.size());
        assertArrayEquals(new String[]{"http://h/f?localURI=a.txt", "A", "QUJD"}, uris.get(0));
        assertEquals("show.xsl", Utils.getURI(s.getOwnerDocument()));

        // A Signature element without SignedInfo under an unsigned root does not make the document
        // signed, and an xsl_uri that is not inside a SignatureProperty is not found.
        Element plain = root("<pay><xsl_uri>x</xsl_uri><Signature/></pay>");
        assertFalse(Utils.signedDocument(plain));
        assertSame(plain, Utils.getMainData(plain));
        assertNull(Utils.getURI(plain.getOwnerDocument()));
        assertFalse(Utils.isConfirmRequired(plain));
        // The old form has Signature as the root, with the data inside its Object.
        assertTrue(Utils.oldTypeXMLSigDoc(root("<Signature><SignedInfo/><Object><pay/></Object></Signature>")));

        // Validity needs a non-null certificate whose window contains the current time. A window
        // from two days ago to one day ago fails, and so does one from one day ahead to two days
        // ahead.
        assertFalse(Utils.checkCertificateValidity(null));
        assertFalse(Utils.checkCertificateValidity(new TestKeys("Old", -2 * TestKeys.DAY, -TestKeys.DAY).cert));
        assertFalse(Utils.checkCertificateValidity(new TestKeys("Later", TestKeys.DAY, 2 * TestKeys.DAY).cert));
        assertTrue(Utils.checkCertificateValidity(TestKeys.valid("Now").cert));
    }

    @Test
    void certInfoFields() throws Exception {
        TestKeys k = TestKeys.valid("Rules");
        long now = System.currentTimeMillis();
        // Both dates are cut to whole seconds, so that a Date read back from the extension can
        // equal them exactly; for example 1234567 ms becomes 1234000 ms.
        Date keyFrom = new Date(now / 1000 * 1000), keyTo = new Date(now / 1000 * 1000 + 30 * TestKeys.DAY);
        X500Name name = new X500Name("C=RU, O=Test, CN=Rules");
        // Serial 0x80 has its high bit set, so BigInteger encodes it as the two bytes 00 80.
        // CertInfo shows those bytes as hex with spaces, which gives "00 80".
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(0x80), k.cert.getNotBefore(),
                k.cert.getNotAfter(), name, k.pair.getPublic());
        b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(k.pair.getPublic()));
        // Private key usage period with implicitly tagged [0] notBefore and [1] notAfter as
        // GeneralizedTime. CertInfo must turn these back into the two Date values.
        b.addExtension(Extension.privateKeyUsagePeriod, false, PrivateKeyUsagePeriod.getInstance(new DERSequence(new DERTaggedObject[]{
                new DERTaggedObject(false, 0, new ASN1GeneralizedTime(keyFrom)), new DERTaggedObject(false, 1, new ASN1GeneralizedTime(keyTo))})));
        // Self-signed with the RSA key of k, so the key length and algorithm asserted below come
        // from TestKeys.
        var cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.pair.getPrivate())));

        CertInfo info = CertInfo.build(cert);
        assertEquals("3", info.getVersion());
        assertEquals("00 80", info.getSerial());
        // The expected DN lists the RDNs in the reverse of the order given to X500Name above, as
        // RFC 2253 output does.
        assertEquals("CN=Rules, O=Test, C=RU", info.getSubjectDN());
        assertEquals("Rules", info.getSubjectCN());
        assertEquals("SHA256withRSA", info.getSignatureAlgorithm());
        assertEquals("RSA", info.getPublicKeyAlgorithm());
        assertEquals("2048", info.getPublicKeyLength());
        // The fingerprint is the SHA-1 of the DER encoding, written as hex by UIUtils.encodeHex.
        assertEquals(UIUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())), info.getFingerPrint());
        assertEquals(UIUtils.encodeHex(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(k.pair.getPublic()).getKeyIdentifier()),
                info.getSubjectKeyId());
        assertEquals(keyFrom, info.getPrivateKeyDateFrom());
        assertEquals(keyTo, info.getPrivateKeyDateTo());
        assertEquals("", info.getCftCAStamp());
        // Status 0 for a certificate within its validity; an expired one gives 1, as checked at
        // the end of this test.
        assertEquals(0, info.getStatusId());
        // getCert is the Base64 of the DER encoding, and building a CertInfo again from that
        // string must give the same fingerprint.
        assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), info.getCert());
        assertEquals(info.getFingerPrint(), CertInfo.build(info.getCert()).getFingerPrint());

        // A certificate from TestKeys has no extensions: the private key dates come back null and
        // the key identifier as an empty string.
        CertInfo plain = CertInfo.build(k.cert);
        assertNull(plain.getPrivateKeyDateFrom());
        assertEquals("", plain.getSubjectKeyId());
        assertEquals(1, CertInfo.build(new TestKeys("Old", -2 * TestKeys.DAY, -TestKeys.DAY).cert).getStatusId());
    }

    @Test
    void secureLogShortensLongText() {
        assertNull(SecureLog.parse(null));
        String shortText = "x".repeat(1024);
        // A text of exactly 1024 characters is returned as the same instance, so the default limit
        // is 1024 and text up to it is not copied.
        assertSame(shortText, SecureLog.parse(shortText));
        String longText = "a".repeat(1000) + "b".repeat(1000);
        String parsed = SecureLog.parse(longText);
        assertEquals(1024, parsed.length());
        // Longer text keeps a head and a tail of (max - 6) / 2 characters each, around the
        // six-character marker "]....[". With the default, (1024 - 6) / 2 = 509, and 509 + 6 + 509
        // = 1024.
        assertEquals("a".repeat(509) + "]....[" + "b".repeat(509), parsed);
        try {
            // A limit of 6 leaves no room around the marker; the output stays at the default 1024
            // length.
            SecureLog.setMaxSize(6);
            assertEquals(1024, SecureLog.parse(longText).length());
            SecureLog.setMaxSize(21);
            // With 21, (21 - 6) / 2 = 7 after integer division, so the result is 7 + 6 + 7 = 20
            // characters, one short of the limit.
            assertEquals("a".repeat(7) + "]....[" + "b".repeat(7), SecureLog.parse(longText));
        } finally {
            // The maximum size is static and shared by every caller, so it is put back even if an
            // assertion fails.
            SecureLog.setDefMaxSize();
        }
        assertEquals(parsed, SecureLog.parse(longText));
    }

    @Test
    void propertyObjectSystemStoreFollowsCertHash() {
        PropertyObject p = new PropertyObject();
        // Setting a non-empty hash turns system store on; an empty or null hash turns it off, even
        // after setSystemStore(true).
        p.setCertHash("ab12");
        assertTrue(p.isSystemStore());
        assertTrue(p.isValidCertHash());
        p.setCertHash("");
        assertFalse(p.isSystemStore());
        assertFalse(p.isValidCertHash());
        p.setSystemStore(true);
        assertTrue(p.isSystemStore());
        p.setCertHash(null);
        assertFalse(p.isSystemStore());
    }
}
