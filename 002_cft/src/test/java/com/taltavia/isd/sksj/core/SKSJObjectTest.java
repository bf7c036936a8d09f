/*
 * Drives one in-process SKSJObject through invoke with JSON requests shaped as a browser sends
 * them, and checks the errCode and result of each answer. Dialog input such as passwords, PINs,
 * PUK and file paths comes from sks.dialog.* system properties, so no window is shown. Keys, logs
 * and exported files live in one shared temporary directory. setUp creates key 0 once, by making a
 * request and having a throwaway CA sign it. Before each test, reset puts carrier, provider,
 * store, attachment list, TRNMOD and strong mode back to defaults.
 */
package com.taltavia.isd.sksj.core;

import static org.junit.jupiter.api.Assertions.*;

import cft.isd.sksj.TestKeys;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.swing.UIManager;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each group of ISKSJObject calls, through invoke as the browser sends them. */
class SKSJObjectTest {
    /**
     * Small XML document used for signing. Changing its <sum> value after signing must break the
     * signature.
     */
    static final String DOC = "<pay><sum>10</sum></pay>";
    /**
     * One shared host for all tests, so settings and the last error carry over between calls;
     * reset exists to undo them.
     */
    static final SKSJObject host = new SKSJObject();
    /**
     * The test CA, created in setUp. issue signs every certificate request with its private key.
     */
    static TestKeys ca;
    /**
     * Static so that setUp and every test share one directory holding home, keys and exported
     * files.
     */
    @TempDir
    static Path dir;

    /**
     * The varargs become the params array, e.g. call("getCert", 0) sends
     * {"method":"getCert","params":[0]}.
     */
    static JsonObject call(String method, Object... params) {
        String request = "{\"method\":\"" + method + "\",\"params\":" + new Gson().toJson(params) + "}";
        return JsonParser.parseString(host.invoke(request)).getAsJsonObject();
    }

    /**
     * Fails the test with the whole answer in the message when errCode is not 0, and otherwise
     * returns result as it is, possibly JsonNull.
     */
    static JsonElement ok(String method, Object... params) {
        JsonObject answer = call(method, params);
        assertEquals(0, answer.get("errCode").getAsInt(), method + ": " + answer);
        return answer.get("result");
    }

    /**
     * Asserts a nonzero errCode and returns it, so callers can check for a specific code such as
     * 2, 3, 9, 10 or 12.
     */
    static int failed(String method, Object... params) {
        JsonObject answer = call(method, params);
        assertNotEquals(0, answer.get("errCode").getAsInt(), method + ": " + answer);
        return answer.get("errCode").getAsInt();
    }

    /** A certificate of the test CA for a PKCS#10 request. */
    static String issue(String request) throws Exception {
        // The request arrives as Base64 DER. The Bouncy Castle provider is selected so
        // getPublicKey can decode the request's key.
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(request)).setProvider("BC");
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, and the validity runs one day either
        // side of now, so the certificate is valid at once.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(ca.cert, BigInteger.valueOf(now), new Date(now - TestKeys.DAY),
                new Date(now + TestKeys.DAY), csr.getSubject(), csr.getPublicKey()).build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.pair.getPrivate()));
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    static X509Certificate cert(String base64) throws Exception {
        // Base64 DER is parsed through Bouncy Castle and converted to a JCA X509Certificate for
        // subject and equality checks.
        return new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(Base64.getDecoder().decode(base64)));
    }

    /** The signer of a CMS, checked against its content. */
    static X509Certificate verifyCms(String cms, byte[] detached) throws Exception {
        // Detached content is passed in alongside the signature; with null, the content must be
        // encapsulated in the CMS itself.
        CMSSignedData data = detached == null ? new CMSSignedData(Base64.getDecoder().decode(cms))
                : new CMSSignedData(new CMSProcessableByteArray(detached), Base64.getDecoder().decode(cms));
        // Only the first signer is checked, and its certificate must be embedded in the CMS, or
        // next() throws.
        SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next();
        // The check covers the signature over the content, not the chain to the test CA.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(holder)));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    @BeforeAll
    static void setUp() throws Exception {
        // The host's home (log, xsl) and key directory are pointed into the temporary directory
        // before init.
        System.setProperty("sksj.home", dir.resolve("home").toString());
        System.setProperty("sks.dialog.keyDir", dir.resolve("keys").toString());
        host.init();
        // Called with no params, so the key directory comes from the sks.dialog.keyDir property
        // set above.
        ok("changeKeyDir");
        ca = TestKeys.valid("CA");
        // The password must be present before key 0 is generated. Every later test expects key 0
        // to open with "secret".
        System.setProperty("sks.dialog.password", "secret");
        // Read inside out: genRequestCert makes key 0 and a request, issue has the CA sign it, and
        // putCert stores the certificate under key 0.
        ok("putCert", 0, issue(ok("genRequestCert", 0, "CN=Signer, O=Test", "challenge").getAsString()));
    }

    @BeforeEach
    void reset() {
        // Restored because providersKeysAndCertificates and signsVerifiesAndQueues clear or change
        // it.
        System.setProperty("sks.dialog.password", "secret");
        ok("setKeyCarrier", 0);
        ok("setProvider", 0);
        ok("useSystemStore", false);
        ok("removeURI");
        ok("setTRNMOD", "");
        ok("disableAttachInfoStrongMode", false);
    }

    @Test
    void errorsStayUntilReadAndBadRequestsGetErrorAnswers() {
        // Null, malformed JSON, a non-object, a missing method, an unknown method and a wrong
        // param type must each give errCode 10 with a null result.
        for (String bad : new String[] {null, "{not json", "[1]", "{\"params\":[]}", "{\"method\":\"nope\"}",
                "{\"method\":\"getCert\",\"params\":[\"zero\"]}"}) {
            JsonObject answer = JsonParser.parseString(host.invoke(bad)).getAsJsonObject();
            assertEquals(10, answer.get("errCode").getAsInt(), bad);
            assertTrue(answer.get("result").isJsonNull());
        }
        // Verifying the unsigned DOC returns false and sets error 14, which getErrCode and
        // getErrText keep reporting until resetError.
        assertFalse(call("verifySignature", DOC).get("result").getAsBoolean());
        assertEquals(14, call("getErrCode").get("result").getAsLong());
        assertEquals("Документ не подписан", call("getErrText").get("result").getAsString());
        ok("resetError");
        assertEquals(0, ok("getErrCode").getAsLong());
        assertEquals("", ok("getErrText").getAsString());
    }

    @Test
    void loggingLanguageGuiAndGeneral() throws Exception {
        ok("setLogLevel4SKS", "DEBUG");
        ok("setLogLevel4FUN", "WARN");
        // The FUN level is visible through the sks.fun.log.level property, and the call itself is
        // traced in sksj.log under home.
        assertEquals("WARN", System.getProperty("sks.fun.log.level"));
        assertTrue(Files.readString(dir.resolve("home/sksj.log")).contains("-> setLogLevel4FUN (WARN)"));

        // The default locale is saved and restored around setLanguage, so later tests keep the
        // original one.
        java.util.Locale locale = java.util.Locale.getDefault();
        ok("setLanguage", "en");
        assertEquals("en", ok("getLanguage").getAsString());
        java.util.Locale.setDefault(locale);
        failed("setLanguage", "");

        // Tests run headless, so showMessageBox fails with code 3.
        assertEquals(3, failed("showMessageBox", "text", "caption", 0), "no display in the tests");
        ok("setViewColor", 0, "#102030");
        // The mask drops the alpha byte of getRGB, so only the 0x102030 color is compared.
        assertEquals(0x102030, UIManager.getColor("Panel.background").getRGB() & 0xFFFFFF);
        // Index 7 is not a colour slot the host accepts, so the call fails.
        failed("setViewColor", 7, "#102030");

        assertTrue(ok("getVersion").getAsString().matches("\\d+\\.\\d+\\.\\d+.*"));
        assertEquals("SKSJ " + ok("getVersion").getAsString(), ok("getProductVersion").getAsString());
        String cert = ok("getCert", 0).getAsString();
        // The pattern "yyyy" makes dateFrom just the four-digit year. An invalid pattern such as
        // "q" is refused, and no argument brings back the default date-time form.
        ok("setDateFormat", "yyyy");
        assertTrue(ok("getCertInfo", cert).getAsJsonObject().get("dateFrom").getAsString().matches("\\d{4}"));
        failed("setDateFormat", "q");
        ok("setDateFormat");
        assertTrue(ok("getCertInfo", cert).getAsJsonObject().get("dateFrom").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*"));
    }

    @Test
    void providersKeysAndCertificates() throws Exception {
        // Provider 0 is named "SKS RSA". After switching to provider 1, its attribute 2 reads
        // ECGOST3410, and index 5 gives false.
        assertEquals("SKS RSA", ok("getProviderAttr", 0, 0).getAsString());
        assertTrue(ok("setProvider", 1).getAsBoolean());
        assertEquals("ECGOST3410", ok("getCurrentProviderAttr", 2).getAsString());
        assertFalse(call("setProvider", 5).get("result").getAsBoolean());
        ok("setProvider", 0);
        ok("clean");

        String cert = ok("getCert", 0).getAsString();
        assertEquals("CN=Signer, O=Test", cert(cert).getSubjectX500Principal().getName("RFC1779"));
        assertTrue(ok("getCertInfo", cert).getAsJsonObject().get("subjectDN").getAsString().contains("Signer"));
        assertTrue(ok("validateCertificate", cert).getAsBoolean());
        // A separate TestKeys certificate with day offsets -9 and -1 must not validate.
        assertFalse(ok("validateCertificate", Base64.getEncoder().encodeToString(new TestKeys("Old", -9 * TestKeys.DAY, -TestKeys.DAY).cert.getEncoded())).getAsBoolean());
        assertTrue(ok("checkKeyDir").getAsBoolean());
        assertEquals(dir.resolve("keys").toString(), ok("getKeyDir").getAsString());

        // exportCert writes to the path given in this property, in PEM form.
        System.setProperty("sks.dialog.exportFile", dir.resolve("signer.pem").toString());
        assertTrue(ok("exportCert").getAsBoolean());
        assertTrue(Files.readString(dir.resolve("signer.pem")).startsWith("-----BEGIN CERTIFICATE-----"));

        // a PKCS#12 file comes in as key 1; a certificate only fits the key it was requested for
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // Loading with nulls gives an empty PKCS#12 store to fill with one key entry.
        p12.load(null, null);
        TestKeys other = TestKeys.valid("Imported");
        p12.setKeyEntry("k", other.pair.getPrivate(), "in".toCharArray(), new Certificate[] {other.cert});
        try (var out = Files.newOutputStream(dir.resolve("in.p12"))) {
            p12.store(out, "in".toCharArray());
        }
        System.setProperty("sks.dialog.importFile", dir.resolve("in.p12").toString());
        System.setProperty("sks.dialog.importPassword", "in");
        assertTrue(ok("importKey", 1).getAsBoolean());
        assertEquals(other.cert, cert(ok("getCert", 1).getAsString()));
        ok("genRequestCert", 1, "CN=Other");
        // Key 1 now waits for a certificate for its own request, so key 0's certificate is refused
        // with false.
        assertFalse(call("putCert", 1, cert).get("result").getAsBoolean());

        // re-registration renews key 0; a new password locks it afterwards
        String renewed = issue(ok("genReRegisterRequestCert", 0).getAsString());
        assertTrue(ok("putReRegisteredCert", 0, renewed).getAsBoolean());
        assertEquals(renewed, ok("getCert", 0).getAsString());
        System.setProperty("sks.dialog.newPassword", "secret2");
        // changeKeyPwd takes the current password from sks.dialog.password and the new one from
        // sks.dialog.newPassword.
        assertTrue(ok("changeKeyPwd", 0).getAsBoolean());
        ok("clean");
        // After clean, createCMS still offers "secret", which no longer opens key 0, so it fails.
        failed("createCMS", 0, "AA==");
        System.setProperty("sks.dialog.password", "secret2");
        System.setProperty("sks.dialog.newPassword", "secret");
        // The two properties are swapped, turning the password back to "secret" for later tests.
        ok("changeKeyPwd", 0);
        System.clearProperty("sks.dialog.password");
        // With no password property, the prompt counts as cancelled and gives code 2.
        assertEquals(2, failed("createCMS", 0, "AA=="), "no password given: cancelled");
    }

    @Test
    void signsVerifiesAndQueues() throws Exception {
        String signed = ok("createSignature", DOC).getAsString();
        assertTrue(ok("verifySignature", signed).getAsBoolean());
        // Changing <sum> after signing must make verification return false.
        assertFalse(call("verifySignature", signed.replace("<sum>10</sum>", "<sum>99</sum>"), false).get("result").getAsBoolean());
        JsonObject info = ok("getSignedXMLDocument", signed, false).getAsJsonObject();
        assertTrue(info.get("valid").getAsBoolean());
        assertTrue(info.getAsJsonArray("signatures").get(0).getAsJsonObject().get("certSubjectDN").getAsString().contains("Signer"));
        // Standard XMLDSig mode 1 adds a <ds:Signature element that the default form lacks. The
        // finally block resets it so later tests sign in the default form.
        ok("setStandardXMLDSig", 1);
        try {
            assertEquals(1, ok("getStandardXMLDSig").getAsInt());
            String xstandard = ok("createSignature", DOC, true).getAsString();
            assertTrue(xstandard.contains("<ds:Signature") && !signed.contains("<ds:Signature"), xstandard);
        } finally {
            ok("setStandardXMLDSig", 0);
        }

        String ex = ok("createSignatureEx", DOC, "true", 0).getAsString();
        assertTrue(ok("verifySignature", ex).getAsBoolean());
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        String b64 = Base64.getEncoder().encodeToString(data);
        // With the "1" and "CMS" arguments, the Base64 input is signed as a detached CMS, checked
        // here against the original bytes.
        assertEquals("CN=Signer, O=Test", verifyCms(ok("createSignatureEx", b64, "1", "CMS").getAsString(), data).getSubjectX500Principal().getName("RFC1779"));
        // createCMS embeds the content, so verifyCms gets null.
        verifyCms(ok("createCMS", 0, b64).getAsString(), null);
        // "PDF" is not an accepted format for createSignatureEx.
        failed("createSignatureEx", DOC, "", "PDF");

        ok("addToSignatureQuery", DOC);
        ok("addToSignatureQuery", "<b>2</b>");
        // signQuery signs both queued documents in one go. Token 1 is the second document, and
        // status 0 reports success.
        JsonObject list = ok("signQuery").getAsJsonObject();
        assertEquals(0, list.get("status").getAsInt());
        assertTrue(ok("verifySignature", list.getAsJsonArray("tokens").get(1).getAsJsonObject().get("signedData").getAsString()).getAsBoolean());
        ok("stopSignQuery");
        // After stopSignQuery, one-by-one signing fails until startSignQuery is called again.
        failed("signQueryByOne", 0);
        assertTrue(ok("startSignQuery").getAsBoolean());
        System.clearProperty("sks.dialog.password");
        // The password is cleared, yet signing item 1 succeeds, so startSignQuery already opened
        // the key.
        String one = ok("signQueryByOne", 1).getAsJsonObject().get("signedData").getAsString();
        assertTrue(one.contains("<b>2</b>"));
        ok("stopSignQuery");
        ok("clearSignatureQuery");
        // The call fails with the queue cleared, strong mode on and no TRNMOD set.
        failed("addURIToSignatureQuery", "http://127.0.0.1/a", 0);
    }

    @Test
    void attachmentsAndXslStorage() throws Exception {
        Path file = Files.writeString(dir.resolve("t.xsl"), "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\"/>");
        failed("addURI", file.toString()); // strong mode needs the attachment server
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array so the handler lambda can read a status that the test changes midway.
        int[] status = {200};
        server.createContext("/up", x -> {
            x.getRequestBody().readAllBytes();
            // The upload answer names the stored file in a URI-Name header, and getURIElement then
            // returns that name.
            x.getResponseHeaders().add("URI-Name", "http://127.0.0.1/files/t.xsl");
            x.sendResponseHeaders(status[0], -1);
            x.close();
        });
        server.start();
        try {
            // The server listens on port 0, so the OS picks a free port, read back here.
            ok("setTRNMOD", "http://127.0.0.1:" + server.getAddress().getPort() + "/up");
            assertTrue(ok("getTRNMOD").getAsString().endsWith("/up"));
            assertTrue(ok("addURI", file.toUri().toString()).getAsBoolean());
            assertEquals("http://127.0.0.1/files/t.xsl", ok("getURIElement", 0).getAsString());
            status[0] = 413;
            // Status 413 from the server makes the upload fail with code 12, and the list keeps
            // only the first entry.
            assertEquals(12, failed("addURI", file.toString()));
        } finally {
            server.stop(0);
        }
        assertEquals(1, ok("getURIListSize").getAsInt());
        failed("getURIElement", 1);
        ok("removeURI");
        ok("setTRNMOD", "");
        // With strong mode off and no TRNMOD, addURI keeps the local file's URI instead of
        // uploading it.
        ok("disableAttachInfoStrongMode", true);
        ok("addURI", file.toString());
        assertEquals(file.toUri().toString(), ok("getURIElement", 0).getAsString());
        ok("removeURI");

        // a template signed by any key but the built-in one is refused
        ok("addLocalAndRemoteURI", file.toString(), "http://127.0.0.1/files/t.xsl");
        String signed = ok("createSignature", "<xsl-doc/>").getAsString();
        // Signing takes the attachment list into the signature and leaves it empty.
        assertEquals(0, ok("getURIListSize").getAsInt(), "signing takes the queue");
        assertTrue(signed.contains("http://127.0.0.1/files/t.xsl"));
        // storeXsl rejects the template with code 9 and writes nothing to home/xsl/template.xsl.
        assertEquals(9, failed("storeXsl", signed, Files.readString(file)));
        assertTrue(call("getErrText").get("result").getAsString().contains("Шаблон подписан не тем ключом"));
        assertFalse(Files.exists(dir.resolve("home/xsl/template.xsl")));
        // "no digest" is not a usable digest, so checkXsl answers with code 10.
        assertEquals(10, failed("checkXsl", signed, "no digest"));
    }

    @Test
    void cardsSystemStoreCryptoProAndSystemInfo() throws Exception {
        ok("setKeyCarrier", 1);
        assertEquals(1, ok("getKeyCarrier").getAsInt());
        // Carrier 1 is the card, and the first card listed is named "SKS-1".
        assertEquals("SKS-1", ok("getCardsInfo").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
        ok("acceptCard");
        ok("setCardByHandle", 1, "SKS-1");
        // Handle 2 with an empty name is refused.
        failed("setCardByHandle", 2, "");
        ok("setCardContainer", "gost");
        ok("setProvider", 1);
        System.setProperty("sks.dialog.pin", "1234");
        // With carrier 1, provider 1 and PIN 1234, the request and certificate go into key slot 2
        // of the card container "gost".
        ok("putCert", 2, issue(ok("genRequestCert", 2, "CN=Card").getAsString()));
        JsonObject container = ok("getCardContainers").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("gost", container.get("name").getAsString());
        // The container's keys array marks slot 2 as filled.
        assertTrue(container.get("keys").getAsJsonArray().get(2).getAsBoolean());
        ok("setCardContainer", 0);
        // Selecting container 0 signs with the card key, so the CMS signer is CN=Card.
        assertEquals("CN=Card", verifyCms(ok("createCMS", 0, "AQID").getAsString(), null).getSubjectX500Principal().getName());

        System.setProperty("sks.dialog.pin", "0000");
        System.setProperty("sks.dialog.newPin", "4321");
        // The wrong PIN 0000 fails and uses up one of the three tries.
        failed("changePIN", 0);
        assertEquals(2, ok("getCardInfo").getAsJsonObject().get("pinTriesLeft").getAsInt());
        System.setProperty("sks.dialog.puk", "12345678");
        // unblockPIN with the PUK brings the tries back to 3. Afterwards the PIN is the newPin
        // value 4321, which the next steps use.
        ok("unblockPIN");
        assertEquals(3, ok("getCardInfo").getAsJsonObject().get("pinTriesLeft").getAsInt());
        System.setProperty("sks.dialog.pin", "4321");
        // Deleting slot 2 of container 0 removes its only key and leaves no containers.
        ok("deleteCardContainer", 0, 2);
        assertEquals(0, ok("getCardContainers").getAsJsonArray().size());

        // the system store: a key chosen by its certificate's SHA-1
        ok("setKeyCarrier", 0);
        ok("setProvider", 0);
        Files.createDirectories(dir.resolve("keys/system"));
        for (String ext : new String[] {".p12", ".cer"}) {
            // Key 0's .p12 and .cer files are copied into keys/system, so the system store holds
            // the same key.
            Files.copy(dir.resolve("keys/key0" + ext), dir.resolve("keys/system/mine" + ext));
        }
        X509Certificate signer = cert(ok("getCert", 0).getAsString());
        // The key is matched by the lowercase hex SHA-1 of its certificate's DER encoding.
        ok("useSystemStoreByCertHash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(signer.getEncoded())));
        assertEquals(signer, verifyCms(ok("createCMS", 0, "AQID").getAsString(), null));
        // "00" matches no certificate, so signing fails.
        ok("useSystemStoreByCertHash", "00");
        failed("createCMS", 0, "AQID");

        // getCryptoProInfo counts the directories under keys/cryptopro; creating c1 raises it from
        // 0 to 1.
        assertEquals(0, ok("getCryptoProInfo").getAsInt());
        Files.createDirectories(dir.resolve("keys/cryptopro/c1"));
        assertEquals(1, ok("getCryptoProInfo").getAsInt());
        assertEquals("c1", ok("getCryptoProContainers").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
        // Index 3 returns the JVM's java.version, and index 9 is refused.
        assertEquals(System.getProperty("java.version"), ok("getSystemInfo", 3).getAsString());
        failed("getSystemInfo", 9);
    }
}
