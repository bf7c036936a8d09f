/*
 * Drives signing, co-signing, verification, document description and stylesheet display through
 * the static entry points of XmlSignatureWorker and DataToken. All tests share one RSA signer and
 * a temporary sksj.home, under which the XSL storage path is resolved. Signing reports failure
 * through error codes on the returned tokens rather than by throwing, while verification throws
 * typed SKSJException subclasses. The helper sign therefore asserts a zero error before handing
 * back the signed text.
 */
package cft.isd.sksj.xml.signature;

import static org.junit.jupiter.api.Assertions.*;

import cft.isd.sksj.TestKeys;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.transform.SksjXslStorage;

import com.taltavia.isd.sksj.api.ISignatureInfo;
import com.taltavia.isd.sksj.api.ISignedXMLDocumentInfo;
import com.taltavia.isd.sksj.core.SKSJException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The document jobs, through XmlSignatureWorker as the host calls it. */
class XmlSignatureWorkerTest {
    static final String DOC = "<pay><sum>10</sum></pay>";
    /**
     * Prints "Sum: " followed by pay/sum as plain text, so applying it to DOC gives "Sum: 10".
     */
    static final String SHOW_XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:template match=\"/\">Sum: <xsl:value-of select=\"pay/sum\"/></xsl:template>"
            + "</xsl:stylesheet>";
    static TestKeys keys;
    @TempDir
    static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("sksj.home", home.toString());
        keys = TestKeys.valid("Signer");
    }

    /**
     * Signs one document with language "ru" and the given meaning; the fourth argument selects the
     * algorithm whose URI ends in "#safetouch".
     */
    static String sign(String doc, TestKeys k, boolean safeTouch, int meaning) throws Exception {
        SignedDataToken t = XmlSignatureWorker.createSignature(DataToken.create(doc, null), k.pair.getPrivate(), k.cert,
                safeTouch, "ru", meaning, null);
        assertEquals(0, t.getError());
        return t.getSignedData();
    }

    @Test
    void signsUnsignedDocumentsInAllForms() throws Exception {
        String signed = sign(DOC, keys, false, 1);
        // An unsigned document is wrapped in a Document root with the language as its stan
        // attribute. The data goes into Object Id="Res0", and the Manifest precedes the Signature.
        assertTrue(signed.startsWith("<Document stan=\"ru\">"), signed);
        assertTrue(signed.contains("<Object Id=\"Res0\"><pay><sum>10</sum></pay></Object>"));
        assertTrue(signed.indexOf("<Manifest") < signed.indexOf("<Signature"), "detached: data and manifest before the signature");

        assertTrue(sign(DOC, keys, true, 1).contains("Algorithm=\"http://www.ftc.ru/xmldsig#safetouch\""));

        // The stylesheet points at a file that does not exist, so transforming it throws and
        // signing it fails.
        DataToken failed = DataToken.create("<?xml-stylesheet type=\"text/xsl\" href=\"file:/no/such.xsl\"?>" + DOC, null);
        assertThrows(RuntimeException.class, failed::getTransformedDocument);
        // Batch signing goes on past a failed token: status 1, the first token signed with error
        // 0, the second with the SignatureException code and no data.
        SignedDataList list = XmlSignatureWorker.createSignature(new DataToken[]{DataToken.create(DOC, null), failed},
                keys.pair.getPrivate(), keys.cert, false, "ru", 0, null);
        assertEquals(1, list.getStatus());
        assertEquals(0, list.getTokens()[0].getError());
        assertEquals(new SKSJException.SignatureException("").getCode(), list.getTokens()[1].getError());
        assertNull(list.getTokens()[1].getSignedData());

        // An EC private key does not match the RSA certificate, and the result is again the
        // SignatureException code, not a thrown exception.
        SignedDataToken wrongKey = XmlSignatureWorker.createSignature(DataToken.create(DOC, null),
                KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), keys.cert, false, "ru", 0, null);
        assertEquals(new SKSJException.SignatureException("").getCode(), wrongKey.getError(), "a failed signing is an error");
    }

    @Test
    void coSignsAndVerifiesOrRefuses() throws Exception {
        String once = sign(DOC, keys, false, 1);
        String twice = sign(once, new TestKeys("Second", -TestKeys.DAY, TestKeys.DAY, true), false, 0);
        // Counting "<Signature " by splitting: two occurrences give three parts, so length - 1 =
        // 2.
        assertEquals(2, twice.split("<Signature ").length - 1);
        assertTrue(twice.contains("Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256\""));
        assertTrue(XmlSignatureWorker.verifySignature(once, false));
        assertTrue(XmlSignatureWorker.verifySignature(twice, false));

        String changed = twice.replace("<sum>10</sum>", "<sum>99</sum>");
        assertThrows(SKSJException.VerifySignatureException.class, () -> XmlSignatureWorker.verifySignature(changed, false));

        // Signing with an expired certificate still succeeds; only verification rejects it with
        // CertificateExpiredException.
        TestKeys expired = new TestKeys("Old", -10 * TestKeys.DAY, -TestKeys.DAY);
        String byExpired = sign(DOC, expired, false, 0);
        assertThrows(SKSJException.CertificateExpiredException.class, () -> XmlSignatureWorker.verifySignature(byExpired, false));
    }

    @Test
    void describesSignedDocument() throws Exception {
        // Taken one second before signing; the signature date must fall after it and not after the
        // moment of the check.
        long before = System.currentTimeMillis() - 1000;
        String signed = sign(DOC, keys, false, 1);
        ISignedXMLDocumentInfo info = XmlSignatureWorker.getSignedXMLDocument(signed, false);
        assertTrue(info.isValid());
        assertEquals("", info.getErrorDescription());
        assertEquals(DOC, info.getOriginalDocument());
        assertEquals(1, info.getSignatures().size());
        ISignatureInfo s = info.getSignatures().get(0);
        // The serial is compared as upper-case hex, with leading zeros stripped from the value the
        // signature reports.
        assertEquals(keys.cert.getSerialNumber().toString(16).toUpperCase(), s.getCertSerial().replaceFirst("^0+", ""));
        assertEquals("CN=Signer, O=Test, C=RU", s.getCertSubjectDN());
        assertEquals("CN=Signer, O=Test, C=RU", s.getCertIssuerDN());
        assertEquals(keys.cert.getNotBefore(), s.getCertDateFrom());
        assertEquals(keys.cert.getNotAfter(), s.getCertDateTo());
        assertTrue(s.getSignatureDate().after(new Date(before)) && !s.getSignatureDate().after(new Date()));
        assertEquals(1, s.getMeaning());
        // The signature method is the RSA-SHA1 XMLDSig URI, even though the certificate itself is
        // signed with SHA256withRSA.
        assertEquals("http://www.w3.org/2000/01/xmldsig/rsa-sha1", s.getSignatureAlgorithm());
        assertFalse(s.isCertExpired());

        // A tampered document does not throw here; the info reports it as invalid, with the
        // verification error text and an empty signature list.
        ISignedXMLDocumentInfo refused = XmlSignatureWorker.getSignedXMLDocument(signed.replace("10", "11"), false);
        assertFalse(refused.isValid());
        assertTrue(refused.getErrorDescription().startsWith(new SKSJException.VerifySignatureException("").getText()),
                refused.getErrorDescription());
        assertTrue(refused.getSignatures().isEmpty());
    }

    @Test
    void storesOnlyTemplatesOfTheBuiltInSigner() throws Exception {
        Path xsl = Files.writeString(home.resolve("t.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>");
        AttachmentToken attach = new AttachmentToken();
        attach.setLocalFile(xsl.toFile());
        attach.setManifestUri("t.xsl");
        // The template is attached under the manifest URI t.xsl and signed by the test key.
        SignedDataToken t = XmlSignatureWorker.createSignature(DataToken.create("<template/>", new AttachmentToken[]{attach}),
                keys.pair.getPrivate(), keys.cert, false, "ru", 0, null);
        assertTrue(t.getSignedData().contains("URI=\"t.xsl\""), t.getSignedData());

        // Verifying against the template text fails because the test key is not the built-in
        // signer, and nothing is written to the XSL storage path.
        SKSJException e = assertThrows(SKSJException.VerifySignatureException.class,
                () -> XmlSignatureWorker.verifySignature(t.getSignedData(), Files.readString(xsl)));
        assertTrue(e.getText().contains("Шаблон подписан не тем ключом"));
        assertFalse(Files.exists(SksjXslStorage.getPath()));
    }

    @Test
    void readsDocuments() throws Exception {
        assertThrows(SKSJException.NoDocumentException.class, () -> DataToken.create(null, null));
        assertThrows(SKSJException.NoDocumentException.class, () -> DataToken.create("", null));
        assertThrows(SKSJException.XMLParseException.class, () -> DataToken.create("<a>", null));

        // The stylesheet is put in the folder of the XSL storage path, where the relative href
        // "show.xsl" is looked up.
        Files.writeString(SksjXslStorage.getPath().resolveSibling("show.xsl"), SHOW_XSL);
        DataToken token = DataToken.create("<?xml-stylesheet type=\"text/xsl\" href=\"show.xsl\"?>" + DOC, null);
        assertEquals("show.xsl", token.getXslURI());
        assertTrue(token.isDisplayable());
        assertEquals("Sum: 10", token.getTransformedDocument());
        assertEquals("", token.getError());
    }

    @Test
    void refusesStylesheetsOutsideTheXslFolder() throws Exception {
        // An absolute file URI to a stylesheet outside the XSL folder makes the transform throw,
        // and the reason is recorded in the token's error text.
        String uri = Files.writeString(home.resolve("outside.xsl"), SHOW_XSL).toUri().toString();
        DataToken token = DataToken.create("<?xml-stylesheet type=\"text/xsl\" href=\"" + uri + "\"?>" + DOC, null);
        assertThrows(RuntimeException.class, token::getTransformedDocument);
        assertTrue(token.getError().contains("outside the XSL folder"), token.getError());
    }
}
