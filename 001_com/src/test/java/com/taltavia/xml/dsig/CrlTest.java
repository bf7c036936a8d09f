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

/** Job 5: VerifyMS checks each signer against the CRL its certificate names (served here over HTTP). */
class CrlTest {

	private static final long DAY = 86_400_000L;

	private static X509Certificate issue(KeyPair ca, String caName, long serial, KeyPair kp, String url) throws Exception {
		Date now = new Date();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(caName), BigInteger.valueOf(serial),
				new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), new X500Name("CN=Signer " + serial),
				kp.getPublic());
		GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url));
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
				new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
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
		VerifyMS v = new VerifyMS(uri -> null);
		v.verify(TestKeys.parse(w.toString()));
		return v;
	}

	@Test
	void crlDecidesSigner() throws Exception {
		KeyPair ca = TestKeys.rsa("ca").keys, good = TestKeys.rsa("good").keys, bad = TestKeys.rsa("bad").keys;
		String caName = "CN=CRL Test CA " + System.nanoTime();

		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name(caName), new Date());
		crl.addCRLEntry(BigInteger.valueOf(2), new Date(), CRLReason.keyCompromise);
		crl.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		byte[] crlDer = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();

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
			assertTrue(signAndVerify(good, goodCert).isValid());

			SignatureVerifyException e = assertThrows(SignatureVerifyException.class,
					() -> signAndVerify(bad, issue(ca, caName, 2, bad, url)));
			assertTrue(e.getMessage().contains("Certificate is found in CRL"), e.getMessage());
		} finally {
			server.stop(0);
		}

		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		X509Certificate offline = issue(ca, "CN=Offline CA " + System.nanoTime(), 3, good,
				"http://127.0.0.1:" + closedPort + "/none.crl");
		assertTrue(signAndVerify(good, offline).isValid());
	}
}
