/*
 * Turns an X.509 certificate into a flat set of display strings and dates. The two static build
 * methods do all the work: each private static helper derives one value from the certificate, and
 * the results go once into the private constructor, so a built instance has no way to change
 * afterwards. Hex text comes from UIUtils.encodeHex, names from FakturaDnUtil, and algorithm names
 * pass through OID_GOST. The public no-arg constructor leaves every instance field null, and
 * getStatusId is the only member that reads the kept certificate object, which it rechecks on each
 * call.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.consts.OID_GOST;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.utils.UIUtils;

import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.core.certificate.PrivateKeyUsagePeriod;
import com.taltavia.security.util.FakturaDnUtil;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class CertInfo implements ICertInfo, CertificateInfo {
    private String version;
    private String serial;
    private String signatureAlgorithm;
    private String subjectDN;
    private String issuerDN;
    private String publicKey;
    private String publicKeyAlgorithm;
    private String publicKeyLength;
    private String subjectKeyId;
    private String fingerPrintAlgorithm;
    private String fingerPrint;
    private String cftCAStamp;
    private String cert;
    private Date dateFrom;
    private Date dateTo;
    private Date privateKeyDateFrom;
    private Date privateKeyDateTo;
    /**
     * One constant drives both getCertFingerPrint and the fingerPrintAlgorithm field, so the
     * reported algorithm always matches the digest actually computed.
     */
    final static String FINGER_PRINT_ALG = "SHA-1";
    /**
     * Only getStatusId reads this; it is null for the no-arg constructor and, being transient,
     * after Java deserialization.
     */
    private transient X509Certificate x509Certificate;

    public CertInfo() {
    }

    /**
     * Version and key size are stored as decimal strings, so an X.509 v3 certificate with a
     * 2048-bit RSA key gives version "3" and publicKeyLength "2048"; the fingerprint algorithm is
     * always set from the constant.
     */
    private CertInfo(String subjectDn, String issuerDn, Date dateFrom, Date dateTo, Date privateKeyDateFrom, Date privateKeyDateTo, int version, String serial, String signatureAlgorithm, String publicKeyAlgorithm, int bits, String key, String subjectKeyId, String fingerPrint, String cftCAStamp, X509Certificate cert, String certInBase64) {
        this.version = "" + version;
        this.serial = serial;
        this.signatureAlgorithm = signatureAlgorithm;
        this.issuerDN = issuerDn;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.privateKeyDateFrom = privateKeyDateFrom;
        this.privateKeyDateTo = privateKeyDateTo;
        this.subjectDN = subjectDn;
        this.publicKey = key;
        this.publicKeyAlgorithm = publicKeyAlgorithm;
        this.publicKeyLength = "" + bits;
        this.subjectKeyId = subjectKeyId;
        this.fingerPrintAlgorithm = FINGER_PRINT_ALG;
        this.fingerPrint = fingerPrint;
        this.cftCAStamp = cftCAStamp;
        this.x509Certificate = cert;
        this.cert = certInBase64;
    }

    /**
     * Each helper reads the certificate independently, and any exception from one of them ends the
     * whole build, so no partly filled instance is returned.
     */
    public static CertInfo build(X509Certificate crt) throws Exception {
        return new CertInfo(CertInfo.toFakturaX500Style(crt.getSubjectDN().getName()), CertInfo.toFakturaX500Style(crt.getIssuerDN().getName()), crt.getNotBefore(), crt.getNotAfter(), CertInfo.getPrivateKeyValidityNotBefore(crt), CertInfo.getPrivateKeyValidityNotAfter(crt), crt.getVersion(), CertInfo.getCertSerial(crt), CertInfo.getSigAlgName(crt), CertInfo.getPublicKeyAlgorithm(crt), CertInfo.getPublicKeyLength(crt), CertInfo.getPublicKey(crt), CertInfo.getSubjectKeyId(crt), CertInfo.getCertFingerPrint(crt), CertInfo.getCftCAStamp(crt), crt, CertificateParser.getBase64(crt));
    }

    /**
     * The text is turned into bytes with the platform default charset and parsed by
     * CertificateParser, then routed through the certificate overload so both entry points fill
     * fields identically.
     */
    public static CertInfo build(String crt) throws Exception {
        X509Certificate cert = CertificateParser.parseCertificate(crt.getBytes());
        return build(cert);
    }

    /**
     * The DN string from getName is reparsed as an X500Principal before FakturaDnUtil formats it,
     * so subject and issuer share one layout.
     */
    private static String toFakturaX500Style(String dn) throws Exception {
        return FakturaDnUtil.formatToFakturaBDStyle(new javax.security.auth.x500.X500Principal(dn));
    }

    private static String getCertSerial(X509Certificate cert) throws Exception {
        // toByteArray is two's complement, so a positive serial whose top bit is set gains a
        // leading zero byte: serial 0x80 becomes the bytes 00 80 before hex encoding.
        return UIUtils.encodeHex(cert.getSerialNumber().toByteArray());
    }

    private static String getSigAlgName(X509Certificate cert) {
        // The provider's algorithm name is mapped through OID_GOST.getAlgorithm;
        // getPublicKeyAlgorithm applies the same mapping to the key algorithm.
        return OID_GOST.getAlgorithm(cert.getSigAlgName());
    }

    private static String getPublicKeyAlgorithm(X509Certificate cert) {
        return OID_GOST.getAlgorithm(cert.getPublicKey().getAlgorithm());
    }

    private static int getPublicKeyLength(X509Certificate cert) throws Exception {
        int length = 0;
        try {
            // RSA keys report the modulus bit length, e.g. 2048 for a 2048-bit modulus.
            RSAPublicKey rsaPK = (RSAPublicKey) cert.getPublicKey();
            length = rsaPK.getModulus().bitLength();
        } catch (java.lang.ClassCastException ex) {
            // Any key that is not RSA makes the cast fail, and the value becomes the character
            // count of the hex text of the whole encoded key rather than a bit count.
            length = UIUtils.encodeHex(cert.getPublicKey().getEncoded()).length();
        }
        return length;
    }

    private static String getPublicKey(X509Certificate cert) throws Exception {
        return UIUtils.encodeHex(cert.getPublicKey().getEncoded());
    }

    private static String getSubjectKeyId(X509Certificate cert) throws Exception {
        // Subject Key Identifier extension
        byte[] extension = cert.getExtensionValue("2.5.29.14");
        byte[] extVal = null;
        if (extension != null) {
            // getExtensionValue returns the value wrapped in an outer OCTET STRING, and the key id
            // sits in an inner one; skipping four bytes drops both tag-and-length pairs, which
            // holds only when both lengths fit the one-byte short form, e.g. a 20-byte id arrives
            // as 24 bytes. With no extension, null is handed to encodeHex.
            extVal = new byte[extension.length - 4];
            System.arraycopy(extension, 4, extVal, 0, extVal.length);
        }
        return UIUtils.encodeHex(extVal);
    }

    private static String getCertFingerPrint(X509Certificate cert) throws Exception {
        // SHA-1 over the full DER encoding, the same bytes getCert carries in Base64.
        MessageDigest md = MessageDigest.getInstance(FINGER_PRINT_ALG);
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        return UIUtils.encodeHex(digest);
    }

    private static String getCftCAStamp(X509Certificate cert) {
        String cftId = null;
        // CA stamp extension 2.16.840.1.113730.1.13
        byte[] extension = cert.getExtensionValue("2.16.840.1.113730.1.13");
        if (extension != null) {
            // The same four leading bytes are dropped as for the key id, and the rest is decoded
            // with the platform default charset.
            byte[] extVal = new byte[extension.length - 4];
            System.arraycopy(extension, 4, extVal, 0, extVal.length);
            cftId = new String(extVal);
        } else {
            // An absent extension yields an empty string, never null, so callers can print it
            // directly.
            cftId = "";
        }
        return cftId;
    }

    private static Date getPrivateKeyValidityNotBefore(X509Certificate crt) {
        // Each of the two date helpers parses the extension separately; a certificate without it
        // gives null for both private key dates.
        PrivateKeyUsagePeriod period = PrivateKeyUsagePeriod.getInstance(crt);
        return period == null ? null : period.getNotBefore();
    }

    private static Date getPrivateKeyValidityNotAfter(X509Certificate crt) {
        PrivateKeyUsagePeriod period = PrivateKeyUsagePeriod.getInstance(crt);
        return period == null ? null : period.getNotAfter();
    }

    /**
     * Requires a non-null dn; it splits on comma plus space and returns the first part starting
     * with CN=, so "CN=Test User, O=Org" gives "Test User", and a DN with no CN part is returned
     * whole.
     */
    private String getSubjectCN(String dn) {
        String[] arr = dn.split(", ");
        for (String part : arr) {
            if (part.startsWith("CN=")) {
                return part.substring(3);
            }
        }
        return dn;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public String getSubjectCN() {
        return getSubjectCN(subjectDN);
    }

    public String getIssuerCN() {
        return getSubjectCN(issuerDN);
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public Date getPrivateKeyDateFrom() {
        return privateKeyDateFrom;
    }

    public Date getPrivateKeyDateTo() {
        return privateKeyDateTo;
    }

    public String getVersion() {
        return version;
    }

    public String getSerial() {
        return serial;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }

    public String getPublicKeyLength() {
        return publicKeyLength;
    }

    public String getSubjectKeyId() {
        return subjectKeyId;
    }

    public String getFingerPrintAlgorithm() {
        return fingerPrintAlgorithm;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getCftCAStamp() {
        return cftCAStamp;
    }

    public int getStatusId() {
        // Maps the validity check to a status code: 0 when Utils.checkCertificateValidity returns
        // true, otherwise 1.
        return Utils.checkCertificateValidity(x509Certificate) ? 0 : 1;
    }

    public String getCert() {
        return cert;
    }

}
