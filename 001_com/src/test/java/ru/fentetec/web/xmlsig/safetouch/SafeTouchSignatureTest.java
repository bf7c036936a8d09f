/*
 * Runs a Signature engine, obtained by algorithm identifier from a JCA provider that Config sets
 * up, through a full sign and verify cycle. Signing is started with a null key instead of a
 * software private key. Verifying takes a SafeTouchPublicKey built around a self-signed
 * certificate. The test checks that a changed message, a certificate with the wrong subject, and
 * ordinary EC keys are all rejected. The provider is registered only for the duration of the test.
 */
package ru.fentetec.web.xmlsig.safetouch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.jupiter.api.Test;

import com.taltavia.security.gpk.Config;

/** MsgPro sign and verify through SafeTouchSignature as a JCA engine, on the provider-ftc stand-in. */
class SafeTouchSignatureTest {

    /**
     * A single EC pair both signs the test certificates and serves as the ordinary keys the engine
     * must refuse.
     */
    private static final KeyPair KEYS = keyPair();

    /**
     * Static initialisation can't throw checked exceptions, so a failure is rethrown unchecked.
     */
    private static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed certificate with subject CN=cn. */
    private static X509Certificate certificate(String cn) throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(1));
        g.setIssuer(name);
        g.setSubject(name);
        g.setStartDate(new Time(new Date()));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        g.setSignature(alg);
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(KEYS.getPublic().getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(KEYS.getPrivate());
        s.update(tbs.getEncoded());
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void signsAndVerifiesThroughRegisteredProvider() throws Exception {
        // Provider's constructors are protected, hence the empty anonymous subclass.
        Provider provider = new Provider("SafeTouchTest", "1.0", "SafeTouch over GPK") {};
        // The provider entry takes its value from Config under the same key.
        provider.put(Config.SIGNPROPPREFIX + "SafeTouch", Config.getString(Config.SIGNPROPPREFIX + "SafeTouch"));
        Config.initProvider("SafeTouch", provider);
        Security.addProvider(provider);
        try {
            Signature signature = Signature.getInstance("1.2.643.7.1.1.3.2", "SafeTouchTest");
            assertEquals(Config.getString(Config.CP2_HOST), signature.getParameter("svc4java:host"));
            byte[] data = "<doc>платёж</doc>".getBytes(UTF_8);

            // A software private key is refused at initSign; only a null key starts device
            // signing.
            assertThrows(InvalidKeyException.class, () -> signature.initSign(KEYS.getPrivate()));
            signature.initSign(null);
            signature.update(data);
            byte[] value = signature.sign();

            // the stand-in device signs with its key "sign" unless another is selected
            signature.initVerify(new SafeTouchPublicKey(certificate("sign")));
            signature.update(data);
            assertTrue(signature.verify(value));
            // Flipping a bit in the message must fail verification. No initVerify is needed first,
            // because verify resets the engine for the same key.
            data[6] ^= 1;
            signature.update(data);
            assertFalse(signature.verify(value));

            // The bit is restored so that only the certificate differs in the next check.
            data[6] ^= 1;
            signature.initVerify(new SafeTouchPublicKey(certificate("other")));
            signature.update(data);
            assertFalse(signature.verify(value));

            // A plain public key, not wrapped in SafeTouchPublicKey, is refused.
            assertThrows(InvalidKeyException.class, () -> signature.initVerify(KEYS.getPublic()));
        } finally {
            // Removing the provider in finally keeps it out of the global provider list for later
            // tests.
            Security.removeProvider("SafeTouchTest");
        }
    }
}
