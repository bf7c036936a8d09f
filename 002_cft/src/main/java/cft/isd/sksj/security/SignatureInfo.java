/*
 * Describes one signature found during verification. The constructor takes the signer's
 * certificate, builds a CertInfo from it and copies the certificate details into final fields,
 * while the verification outcome (validity, signing date, algorithm, meaning) arrives afterwards
 * through setters. gerCertInfo exposes the same CertInfo that the copies came from.
 */
package cft.isd.sksj.security;

import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISignatureInfo;

import java.security.cert.X509Certificate;
import java.util.Date;

public class SignatureInfo implements ISignatureInfo {
    private boolean valid;
    private Date signatureDate;
    private String signatureAlgorithm;
    /**
     * Transient, so Java serialization drops it and a restored instance reads 0.
     */
    private transient int meaning;
    private final String certSerial;
    private final String certSubjectDN;
    private final String certIssuerDN;
    private final Date certDateFrom;
    private final Date certDateTo;
    private final Date privateKeyDateFrom;
    private final Date privateKeyDateTo;
    private final boolean certExpired;
    private CertInfo certInfo;


    public SignatureInfo(X509Certificate certificate) {
        try {
            // A build failure is swallowed and an empty CertInfo is used instead.
            certInfo = CertInfo.build(certificate);
        } catch (Exception ex) {
            certInfo = new CertInfo();
        }
        // All spaces are removed from the hex serial kept here, while gerCertInfo still returns it
        // as CertInfo built it.
        this.certSerial = certInfo.getSerial().replaceAll(" ", "");
        this.certSubjectDN = certInfo.getSubjectDN();
        this.certIssuerDN = certInfo.getIssuerDN();
        this.certDateFrom = certInfo.getDateFrom();
        this.certDateTo = certInfo.getDateTo();
        this.privateKeyDateFrom = certInfo.getPrivateKeyDateFrom();
        this.privateKeyDateTo = certInfo.getPrivateKeyDateTo();
        // Computed once from the raw certificate at construction, so later getter calls never
        // re-evaluate it, unlike CertInfo.getStatusId.
        certExpired = !Utils.checkCertificateValidity(certificate);
    }

    public boolean isValid() {
        return valid;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public int getMeaning() {
        return meaning;
    }

    public String getCertSerial() {
        return certSerial;
    }

    public String getCertSubjectDN() {
        return certSubjectDN;
    }

    public String getCertIssuerDN() {
        return certIssuerDN;
    }

    public Date getCertDateFrom() {
        return certDateFrom;
    }

    public Date getCertDateTo() {
        return certDateTo;
    }

    public Date getPrivateKeyDateFrom() {
        return privateKeyDateFrom;
    }

    public Date getPrivateKeyDateTo() {
        return privateKeyDateTo;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public ICertInfo gerCertInfo() {
        return certInfo;
    }

    public boolean isCertExpired() {
        return certExpired;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    public void setMeaning(boolean meaning) {
        // The boolean flag is stored as 1 for true and 0 for false, which getMeaning returns.
        this.meaning = meaning ? 1 : 0;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
