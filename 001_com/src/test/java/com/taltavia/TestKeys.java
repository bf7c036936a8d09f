/*
 * Test fixture that registers BouncyCastle and fixes the order in which GOST providers are set up,
 * makes RSA or GOST 2012 key pairs with one-day self-signed certificates, and parses XML strings
 * namespace-aware.
 */
package com.taltavia;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.taltavia.xml.dsig.SignatureMethod;

/** Key pairs, self-signed certificates and XML parsing shared by the 001_com tests. */
public final class TestKeys {

    static {
        // The provider is added only if it is absent, so a BC already registered elsewhere is left
        // as it is.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // SignatureMethodFactoryImpl adds its GOST aliases to BC on first use; BC fails on them once
        // it has served GOST signatures, so the factory must come first.
        SignatureMethod.getInstance(SignatureMethod.CPROv4_GOST3411_2012_256);
    }

    public final KeyPair keys;
    public final X509Certificate cert;

    private TestKeys(KeyPair keys, X509Certificate cert) {
        this.keys = keys;
        this.cert = cert;
    }

    public static TestKeys rsa(String cn) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Uses 2048-bit RSA, which matches the SHA256withRSA certificate signature below.
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        return new TestKeys(kp, selfSigned(kp, "SHA256withRSA", cn));
    }

    public static TestKeys gost2012(String cn) throws Exception {
        // The GOST 2012 key pair needs BC named explicitly, on the 256-bit paramSetA curve.
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        g.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair kp = g.generateKeyPair();
        return new TestKeys(kp, selfSigned(kp, "GOST3411WITHECGOST3410-2012-256", cn));
    }

    public static X509Certificate selfSigned(KeyPair kp, String sigAlg, String cn) throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        // now serves as the serial number and as the validity base: valid from 60000 ms (one
        // minute) before to 86400000 ms (one day) after, so two certificates made in the same
        // millisecond share a serial.
        long now = System.currentTimeMillis();
        // The converter uses BC, so GOST-signed certificates can be decoded as well as RSA ones.
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                        new Date(now + 86400000L), name, kp.getPublic())
                        .build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(kp.getPrivate())));
    }

    public static Element parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and getNamespaceURI, which the signature
        // and DOMUtil lookups rely on.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
}
