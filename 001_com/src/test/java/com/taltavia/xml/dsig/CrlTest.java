/*
 * Checks how VerifyMS uses certificate revocation lists. A throwaway CA issues signer certificates
 * whose CRL distribution points name URLs on a loopback HTTP server. Detached documents are signed
 * and verified with them. A revoked serial must fail verification. A CRL that can't be fetched,
 * through connection refusal, an error status or a silent host, leaves the signature valid. A
 * failed fetch is retried at the next check, and the next URL in the list is tried after a failing
 * one. The crl.timeoutSeconds system property bounds how long a silent host can hold verification.
 */
package com.taltavia.xml.dsig;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.TestKeys;
import com.taltavia.appmod.XMLSigner;

/** VerifyMS checks each signer against the CRL its certificate names (served here over HTTP). */
class CrlTest {

	/**
	 * One day in milliseconds, used for the validity windows of the certificates and the CRL.
	 */
	private static final long DAY = 86_400_000L;

	/**
	 * Issues a certificate valid from one day before to one day after now, with the subject
	 * "CN=Signer <serial>". All given URLs go into a single non-critical distribution point, in
	 * order.
	 */
	private static X509Certificate issue(KeyPair ca, String caName, long serial, KeyPair kp, String... urls) throws Exception {
		Date now = new Date();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(caName), BigInteger.valueOf(serial),
				new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), new X500Name("CN=Signer " + serial),
				kp.getPublic());
		GeneralName[] names = new GeneralName[urls.length];
		for (int i = 0; i < urls.length; i++) {
			names[i] = new GeneralName(GeneralName.uniformResourceIdentifier, urls[i]);
		}
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
				new DistributionPoint[] { new DistributionPoint(new DistributionPointName(new GeneralNames(names)), null, null) }));
		return new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	/** Signs a document detached with kp/cert and verifies it through VerifyMS. */
	private static VerifyMS signAndVerify(KeyPair kp, X509Certificate cert) throws Exception {
		StringWriter w = new StringWriter();
		w.write("<Document stan=\"ru\">");
		new XMLSigner().signDetached(w, TestKeys.parse("<pay><sum>10</sum></pay>"), new PrivateKey[] { kp.getPrivate() },
				new Certificate[] { cert }, null, false, null, null, null, null);
		w.write("</Document>");
		// The verifier is given a function that answers null for every URI.
		VerifyMS v = new VerifyMS(uri -> null);
		v.verify(TestKeys.parse(w.toString()));
		return v;
	}

	/** A CRL of caName that revokes serial 2. */
	private static byte[] crl(KeyPair ca, String caName) throws Exception {
		// The CRL's thisUpdate is now and its nextUpdate is one day later. The keyCompromise entry
		// marks serial 2 as revoked.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name(caName), new Date());
		crl.addCRLEntry(BigInteger.valueOf(2), new Date(), CRLReason.keyCompromise);
		crl.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		return crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
	}

	@Test
	void crlDecidesSigner() throws Exception {
		KeyPair ca = TestKeys.rsa("ca").keys, good = TestKeys.rsa("good").keys, bad = TestKeys.rsa("bad").keys;
		// The issuer name is made unique with nanoTime, so no CRL loaded elsewhere under another
		// test's name shares it.
		String caName = "CN=CRL Test CA " + System.nanoTime();
		byte[] crlDer = crl(ca, caName);

		// Port 0 binds a free loopback port; the real port is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ca.crl", ex -> {
			ex.sendResponseHeaders(200, crlDer.length);
			ex.getResponseBody().write(crlDer);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
			X509Certificate goodCert = issue(ca, caName, 1, good, url);
			// Serial 1 is not on the CRL, so the signer passes.
			assertTrue(signAndVerify(good, goodCert).isValid());

			SignatureVerifyException e = assertThrows(SignatureVerifyException.class,
					() -> signAndVerify(bad, issue(ca, caName, 2, bad, url)));
			// Serial 2 is on the CRL, so verification throws, and the message names the CRL.
			assertTrue(e.getMessage().contains("Certificate is found in CRL"), e.getMessage());
		} finally {
			server.stop(0);
		}

		// A socket is bound and closed at once to get a port with nothing listening on it, so the
		// CRL fetch is refused.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		X509Certificate offline = issue(ca, "CN=Offline CA " + System.nanoTime(), 3, good,
				"http://127.0.0.1:" + closedPort + "/none.crl");
		// A CRL that can't be reached doesn't fail the signature.
		assertTrue(signAndVerify(good, offline).isValid());
	}

	/** A CRL that could not be had is fetched at the next check, a failing URL gives way to the next, a silent host times out. */
	@Test
	void crlLoadFailures() throws Exception {
		KeyPair ca = TestKeys.rsa("ca").keys, bad = TestKeys.rsa("bad").keys;
		String flakyCa = "CN=Flaky CA " + System.nanoTime(), secondCa = "CN=Second URL CA " + System.nanoTime();
		byte[] flakyCrl = crl(ca, flakyCa), secondCrl = crl(ca, secondCa);
		// A one-element array lets the test change the status the handler answers with.
		int[] status = { 503 };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/flaky.crl", ex -> {
			// A length of -1 tells HttpServer to send no body, which fits the 503 answer.
			ex.sendResponseHeaders(status[0], status[0] == 200 ? flakyCrl.length : -1);
			ex.getResponseBody().write(status[0] == 200 ? flakyCrl : new byte[0]);
			ex.close();
		});
		server.createContext("/second.crl", ex -> {
			ex.sendResponseHeaders(200, secondCrl.length);
			ex.getResponseBody().write(secondCrl);
			ex.close();
		});
		server.start();
		// The socket accepts connections into its backlog but never answers, so a fetch from it
		// can only end by timeout.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			X509Certificate flaky = issue(ca, flakyCa, 2, bad, url + "/flaky.crl");
			// The 503 leaves no CRL, so even the revoked serial 2 passes.
			assertTrue(signAndVerify(bad, flaky).isValid(), "no CRL to be had");
			status[0] = 200;
			// The same certificate now fails, so the earlier failed fetch was not kept as a
			// result.
			assertThrows(SignatureVerifyException.class, () -> signAndVerify(bad, flaky));
			// No context is registered for /missing.crl, so that URL fails and the CRL from the
			// second URL decides.
			assertThrows(SignatureVerifyException.class,
					() -> signAndVerify(bad, issue(ca, secondCa, 2, bad, url + "/missing.crl", url + "/second.crl")));

			System.setProperty("crl.timeoutSeconds", "1");
			X509Certificate unanswered = issue(ca, "CN=Silent CA " + System.nanoTime(), 2, bad,
					"http://127.0.0.1:" + silent.getLocalPort() + "/none.crl");
			// With a one-second timeout, verification must finish well inside 20 seconds, and the
			// missing CRL leaves the signature valid.
			assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> signAndVerify(bad, unanswered)).isValid());
		} finally {
			// The property is cleared even on failure, so the one-second timeout doesn't carry
			// into other tests.
			System.clearProperty("crl.timeoutSeconds");
			server.stop(0);
		}
	}
}
