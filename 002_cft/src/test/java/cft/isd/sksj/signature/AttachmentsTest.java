/*
 * Exercises the attachment path end to end against a local TrnmodServer. Files are queued through
 * the host's addURI, uploaded, signed into the manifest, then fetched back and checked against
 * their digests. The tests share the server, the home folder, the static attachment queue of
 * SKSJAttachHandler and a log writer. Checks read only the log text written after a mark taken
 * just before the action. The server's status and redirect are set per test and reset in finally
 * blocks, so later tests see normal uploads.
 */
package cft.isd.sksj.signature;

import static org.junit.jupiter.api.Assertions.*;

import cft.isd.sksj.TestKeys;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.trnmod.TrnmodServer;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.signature.XMLSignatureFactory;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.ui.lang.SksLanguage;

import com.taltavia.isd.sksj.api.IAttachmentInfo;
import com.taltavia.isd.sksj.api.ISignedXMLDocumentInfo;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.isd.sksj.core.SKSJObject;
import com.taltavia.xml.dsig.DigestMethod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.web.xmlsig.attach.FileReference;

/** Attachments through the TRNMOD stand-in: upload, manifest, download and digest check, open and save. */
class AttachmentsTest {
    /**
     * Collects every INFO message of the root logger as plain lines; tests record its length as a
     * mark and search only what follows.
     */
    static final StringWriter log = new StringWriter();
    static TestKeys keys;
    static TrnmodServer trnmod;
    @TempDir
    static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        // sksj.home points at the per-class temporary folder, so files written by the code under
        // test stay under it.
        System.setProperty("sksj.home", home.toString());
        keys = TestKeys.valid("Signer");
        trnmod = new TrnmodServer(0);
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // The appender writes through the "%m%n" layout into log, with no filter, and swallows its
        // own exceptions.
        Appender app = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(), null, log,
                "attachments", false, true);
        app.start();
        // Attaching at INFO and lowering the root level both matter, and updateLoggers makes the
        // running loggers pick up the change.
        ctx.getConfiguration().getRootLogger().addAppender(app, Level.INFO, null);
        ctx.getConfiguration().getRootLogger().setLevel(Level.INFO);
        ctx.updateLoggers();
    }

    @AfterAll
    static void tearDown() {
        trnmod.close();
    }

    /**
     * Writes the text to home/src/name, creating the folder if needed, and returns the file for
     * upload or queuing.
     */
    static File file(String name, String text) throws IOException {
        return Files.writeString(Files.createDirectories(home.resolve("src")).resolve(name), text).toFile();
    }

    /**
     * Fetches a URI and decodes the bytes with the platform charset; the tests compare the result
     * with ASCII text.
     */
    static String read(String uri) throws IOException {
        try (InputStream in = new URL(uri).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Digests with the algorithm named in a manifest reference and encodes the result in Base64,
     * the form a DigestValue holds.
     */
    static String digest(String alg, String text) {
        DigestMethod md = DigestMethod.getInstance(alg);
        md.write(text.getBytes());
        return Base64.getEncoder().encodeToString(md.getDigest());
    }

    /**
     * Queues a.txt by its path (posted to TRNMOD) and b.txt, already on the server, by its URI through the host's
     * addURI, then signs as the host does; gives {signed document, URI of a.txt, URI of b.txt}.
     */
    static String[] signWithAttachments(String a, String b) throws Exception {
        // b.txt is uploaded beforehand, so addURI receives a remote URI for it, while a.txt is
        // queued by its local path.
        String uriB = new FileManagerClient().post(file("b.txt", b), trnmod.getUrl(), "b.txt");
        SKSJObject host = new SKSJObject();
        host.setTRNMOD(trnmod.getUrl());
        assertTrue(host.addURI(file("a.txt", a).getPath()));
        assertTrue(host.addURI(uriB));
        // The first queued reference is kept before signing; after signing its remote URI is the
        // address of a.txt on the server.
        FileReference local = SKSJAttachHandler.getAttaches()[0];

        FileReference[] queued = SKSJAttachHandler.getAttaches();
        // Each queued reference is wrapped in an AttachmentToken, in queue order, which is also
        // the order of the manifest references.
        AttachmentToken[] tokens = new AttachmentToken[queued.length];
        for (int i = 0; i < queued.length; i++) {
            tokens[i] = new AttachmentToken(queued[i]);
        }
        SignedDataToken t = XmlSignatureWorker.createSignature(DataToken.create("<pay><sum>10</sum></pay>", tokens),
                keys.pair.getPrivate(), keys.cert, false, "ru", 0, null);
        assertEquals(0, t.getError());
        return new String[]{t.getSignedData(), local.getRemoteUri(), uriB};
    }

    /** The attachments of a verified document, as verifySignature hands them to the view. */
    static AttachmentToken[] verified(String signed) throws Exception {
        // No attachments are given; they come back from the manifest through the format that
        // XMLSignatureFactory picks for the root element.
        DataToken data = DataToken.create(signed, null);
        XMLSignature x = XMLSignatureFactory.getInstance(data.getRootElement());
        assertTrue(x.verify(data, SKSJAttachHandler.getDseFileResolver()));
        return x.getAttachments();
    }

    @Test
    void signsWithAttachmentsOnTheServer() throws Exception {
        String[] s = signWithAttachments("first", "second");
        assertEquals("first", read(s[1]));
        assertEquals("second", read(s[2]));
        // Signing empties the queue, so a later signature does not pick these files up again.
        assertEquals(0, SKSJAttachHandler.getNumberOfAttaches(), "the queue goes into this signature only");
        List<String[]> refs = Utils.getUriFromSignedXml(DataToken.create(s[0], null).getRootElement());
        // The manifest URIs are the two server URIs, in the order the files were queued.
        assertEquals(List.of(s[1], s[2]), refs.stream().map(r -> r[0]).toList());
        assertEquals(digest(refs.get(0)[1], "first"), refs.get(0)[2]);
        assertEquals(digest(refs.get(1)[1], "second"), refs.get(1)[2]);
    }

    @Test
    void verifiesDownloadedAttachmentsAndRefusesAChangedOne() throws Exception {
        String[] s = signWithAttachments("one", "two");
        assertTrue(XmlSignatureWorker.verifySignature(s[0], false));
        ISignedXMLDocumentInfo info = XmlSignatureWorker.getSignedXMLDocument(s[0], false);
        assertTrue(info.isValid());
        List<IAttachmentInfo> listed = info.getAttachments();
        assertEquals(List.of("a.txt", "b.txt"), listed.stream().map(IAttachmentInfo::getName).toList());

        // Log mark: only messages from the resolves below are searched for a hash mismatch.
        int mark = log.getBuffer().length();
        AttachmentToken[] tokens = verified(s[0]);
        String[] texts = {"one", "two"};
        for (int i = 0; i < 2; i++) {
            // resolve downloads the file into a local copy, which must have the signed digest.
            tokens[i].resolve();
            assertEquals(texts[i], Files.readString(tokens[i].getLocalFile().toPath()), "downloaded");
            assertEquals(tokens[i].getRemoteUri(), tokens[i].getManifestUri());
            assertEquals(digest(tokens[i].getDigestAlgorithm(), texts[i]), tokens[i].getDigestValue());
            assertEquals(tokens[i].getDigestValue(), listed.get(i).getDigestValue());
            // The token carries the full algorithm URI, while the document info lists only the
            // part after "#".
            assertTrue(tokens[i].getDigestAlgorithm().endsWith("#" + listed.get(i).getDigestAlgorithm()));
        }
        assertFalse(log.getBuffer().substring(mark).contains("Hash mismatch"));

        // recover overwrites a.txt on the server, so its content no longer matches the signed
        // digest.
        new FileManagerClient().recover(file("forged.txt", "forged"), trnmod.getUrl(), s[1]);
        assertEquals("forged", read(s[1]));
        AttachmentToken changed = verified(s[0])[0];
        Path copy = SKSJMount.getTmpDir().resolve("a.txt");
        // Any copy left by an earlier test is removed, so the existence check below reflects only
        // this open.
        Files.deleteIfExists(copy);
        mark = log.getBuffer().length();
        changed.open();
        changed.save();
        // Both open and save must stop on the digest mismatch: the localized mismatch message is
        // logged, no copy appears in the temp folder and no save message is logged.
        String said = log.getBuffer().substring(mark);
        assertTrue(said.contains(SksLanguage.getBundle().getString("err_hash_mismatch")), said);
        assertFalse(Files.exists(copy));
        assertFalse(said.contains("save attachment"), said);
    }

    @Test
    void uploadErrorsAndRedirects() throws Exception {
        File f = file("c.txt", "c");
        FileManagerClient client = new FileManagerClient();
        // Each HTTP status maps to the SKSJException type that post must put as the cause of its
        // IOException.
        Map<Integer, Class<?>> errors = Map.of(500, SKSJException.InternalTRNMODException.class,
                413, SKSJException.RequestEntityTooLargeTRNMODException.class,
                406, SKSJException.NotAcceptedTRNMODException.class);
        try {
            for (Map.Entry<Integer, Class<?>> e : errors.entrySet()) {
                trnmod.setStatus(e.getKey());
                IOException ex = assertThrows(IOException.class, () -> client.post(f, trnmod.getUrl(), "c.txt"));
                assertInstanceOf(e.getValue(), ex.getCause(), "status " + e.getKey());
            }
            trnmod.setStatus(0);
            // The same port under another scheme and host. A redirect there, or back to the same
            // URL, must be refused with a "Wrong redirect" message.
            String otherHost = trnmod.getUrl().replace("http://127.0.0.1", "https://localhost");
            for (String to : new String[]{otherHost, trnmod.getUrl()}) {
                trnmod.setRedirect(to);
                IOException ex = assertThrows(IOException.class, () -> client.post(f, trnmod.getUrl(), "c.txt"));
                assertTrue(ex.getMessage().startsWith("Wrong redirect"), ex.getMessage());
            }
        } finally {
            // The server is shared by all tests, so status and redirect are cleared even after a
            // failure.
            trnmod.setStatus(0);
            trnmod.setRedirect(null);
        }
    }

    /** A key store or trust store of its own when uploading over https; PKCS12 with the entry of k. */
    static KeyStore store(TestKeys k, boolean withKey) throws Exception {
        // A PKCS12 store loaded from null starts empty. The key entry is protected with "pw",
        // which both the server and the client key managers use.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        if (withKey) {
            ks.setKeyEntry("key", k.pair.getPrivate(), "pw".toCharArray(), new Certificate[]{k.cert});
        } else {
            ks.setCertificateEntry("trusted", k.cert);
        }
        return ks;
    }

    @Test
    void uploadsOverHttpsWithTheConfiguredStores() throws Exception {
        // The server certificate has CN=localhost to match the host used in the URL. The server
        // trusts only the client certificate and requires client authentication.
        TestKeys server = TestKeys.valid("localhost"), client = TestKeys.valid("Client");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store(server, true), "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(store(client, false));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters params = ssl.getDefaultSSLParameters();
                params.setNeedClientAuth(true);
                p.setSSLParameters(params);
            }
        });
        // Reads the whole upload, answers 200 with no body (length -1) and reports the stored URI
        // in the URI-Name header, which post returns.
        https.createContext("/trnmod", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().add("URI-Name", "https://localhost/trnmod/d.txt");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        https.start();
        try {
            FileManagerClient fmc = new FileManagerClient();
            // Without the client key, the server that requires client authentication would refuse
            // the handshake; the trust store holds the server certificate.
            fmc.setKeyStore(store(client, true));
            fmc.setKeyPassword("pw");
            fmc.setTrustStore(store(server, false));
            assertEquals("https://localhost/trnmod/d.txt",
                    fmc.post(file("d.txt", "d"), "https://localhost:" + https.getAddress().getPort() + "/trnmod", "d.txt"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    void opensInTheTempFolderAndSavesThroughADialog() throws Exception {
        // Uses the second attachment, b.txt, with content "why".
        AttachmentToken b = verified(signWithAttachments("x", "why")[0])[1];
        int mark = log.getBuffer().length();
        b.open();
        Path copy = SKSJMount.getTmpDir().resolve("b.txt");
        assertEquals("why", Files.readString(copy));
        b.save();
        String said = log.getBuffer().substring(mark);
        // The expected log line is the "(no desktop)" form of the open message, with the path of
        // the temp copy, followed by a save message naming the downloaded local file.
        assertTrue(said.contains("open attachment [" + copy + "] (no desktop)"), said);
        assertTrue(said.contains("save attachment [" + b.getLocalFile().toPath()), said);
    }
}
