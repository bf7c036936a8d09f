/*
 * Builds a fresh key pair and a self-signed X.509 certificate whose validity window is set in
 * milliseconds relative to the moment of creation. The tests use it for signer, expired, future
 * and TLS certificates. By default the key is RSA 2048; with the gost flag it is a GOST 2012
 * 256-bit EC key from BouncyCastle, signed with the matching GOST digest.
 */
package cft.isd.sksj;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A key pair and a self-signed certificate for the tests. */
public final class TestKeys {
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000; the tests pass multiples of it as offsets.
     */
    public static final long DAY = 86_400_000L;

    public final KeyPair pair;
    public final X509Certificate cert;

    /**
     * RSA form; offsets are added to the current time, so a negative fromOffset starts the window
     * in the past.
     */
    public TestKeys(String cn, long fromOffset, long toOffset) throws Exception {
        this(cn, fromOffset, toOffset, false);
    }

    /** gost: a GOST R 34.10-2012 (256) key of BouncyCastle instead of RSA. */
    public TestKeys(String cn, long fromOffset, long toOffset, boolean gost) throws Exception {
        // BouncyCastle is added to the JVM-wide provider list only when it is absent; the GOST
        // generator and signer ask for it by the name "BC".
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // RSA keys are asked for from SunRsaSign, and GOST keys from BC.
        KeyPairGenerator g = KeyPairGenerator.getInstance(gost ? "ECGOST3410-2012" : "RSA", gost ? "BC" : "SunRsaSign");
        if (gost) {
            g.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        } else {
            g.initialize(2048);
        }
        pair = g.generateKeyPair();
        // The same now is used for the serial and for both dates, so certificates created in
        // different milliseconds get different serials.
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("C=RU, O=Test, CN=" + cn);
        // Subject and issuer are the same name, and the certificate is signed with its own private
        // key.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now + fromOffset), new Date(now + toOffset), name, pair.getPublic())
                .build(new JcaContentSignerBuilder(gost ? "GOST3411-2012-256WITHECGOST3410-2012-256" : "SHA256withRSA").build(pair.getPrivate())));
    }

    /**
     * Valid from one day ago to 365 days ahead, so it is current for any test run.
     */
    public static TestKeys valid(String cn) throws Exception {
        return new TestKeys(cn, -DAY, 365 * DAY);
    }
}
