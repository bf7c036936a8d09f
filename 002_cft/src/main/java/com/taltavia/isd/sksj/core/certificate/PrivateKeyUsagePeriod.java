package com.taltavia.isd.sksj.core.certificate;

import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * Private key usage period of a certificate (extension 2.5.29.16); either date may be absent.
 */
public class PrivateKeyUsagePeriod {
    private static final String OID = "2.5.29.16";

    private final Date notBefore;
    private final Date notAfter;

    private PrivateKeyUsagePeriod(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * @return the period, or null when the certificate has no such extension or it can't be read
     */
    public static PrivateKeyUsagePeriod getInstance(X509Certificate cert) {
        byte[] ext = cert == null ? null : cert.getExtensionValue(OID);
        if (ext == null) {
            return null;
        }
        try {
            org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod p = org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod
                    .getInstance(ASN1OctetString.getInstance(ext).getOctets());
            return new PrivateKeyUsagePeriod(toDate(p.getNotBefore()), toDate(p.getNotAfter()));
        } catch (IllegalArgumentException | ParseException e) {
            return null;
        }
    }

    private static Date toDate(ASN1GeneralizedTime time) throws ParseException {
        return time == null ? null : time.getDate();
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }
}
