/*
 * Holds the outcome of checking one XML signature: build() reads the signing date and an optional
 * meaning code from the signature's Object element. It pairs them with the given status, validity
 * flag and a CertInfo made from the signer's certificate. The certificate getters delegate to that
 * CertInfo, and every field is final and set only in the constructor.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.security.CertInfo;

import com.taltavia.appmod.XmlUtils;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISignatureInfo;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Element;

public class SignatureInfo implements ISignatureInfo {

    private final int meaning;
    private final Date dateSignature;
    private final SIGNATURE_STATUS status;
    private final boolean valid;
    private final ICertInfo certInfo;

    public SignatureInfo(int meaning, Date dateSignature, SIGNATURE_STATUS status, boolean valid, ICertInfo certInfo) {
        this.meaning = meaning;
        this.dateSignature = dateSignature;
        this.status = status;
        this.valid = valid;
        this.certInfo = certInfo;
    }

    public static SignatureInfo build(Element signature, SIGNATURE_STATUS status, boolean valid, X509Certificate certificate)
            throws Exception {

        // The first Object of the signature namespace, whatever its prefix. A missing Object ends in
        // a NullPointerException.
        Element e = (Element) signature.getElementsByTagNameNS(Constants.SignatureSpecNS, "Object").item(0);
        // The date comes from the first "date" element anywhere under the Object. It is parsed by
        // the deprecated Date(String) constructor, which throws IllegalArgumentException on
        // unparseable text.
        String date = e.getElementsByTagName("date").item(0).getTextContent();
        // meaning is looked up only under the first child element of the Object.
        e = XmlUtils.getFirstChildElement(e);
        // meaning defaults to 0 when no meaning element exists; otherwise Integer.parseInt takes
        // the raw text, so "2" gives 2 while " 2" or a non-numeric value throws
        // NumberFormatException.
        int meaning = 0;
        if (e.getElementsByTagName("meaning").getLength() > 0) {
            meaning = Integer.parseInt(e.getElementsByTagName("meaning").item(0).getTextContent());
        }

        // Arguments are evaluated left to right, so an unparseable date throws before
        // CertInfo.build is reached.
        return new SignatureInfo(meaning,
                new Date(date),
                status,
                valid,
                CertInfo.build(certificate));
    }

    @Override
    public String getCertSubjectDN() {
        return certInfo.getSubjectDN();
    }

    @Override
    public String getCertIssuerDN() {
        return certInfo.getIssuerDN();
    }

    @Override
    public Date getCertDateFrom() {
        return certInfo.getDateFrom();
    }

    @Override
    public Date getCertDateTo() {
        return certInfo.getDateTo();
    }

    @Override
    public java.util.Date getPrivateKeyDateFrom() {
        return certInfo.getPrivateKeyDateFrom();
    }

    @Override
    public java.util.Date getPrivateKeyDateTo() {
        return certInfo.getPrivateKeyDateTo();
    }

    /**
     * Reports the certificate's public-key algorithm, not an algorithm read from the signature
     * element.
     */
    @Override
    public String getSignatureAlgorithm() {
        return certInfo.getPublicKeyAlgorithm();
    }

    @Override
    public ICertInfo gerCertInfo() {
        return certInfo;
    }

    @Override
    public int getMeaning() {
        return meaning;
    }

    @Override
    public String getCertSerial() {
        return certInfo.getSerial();
    }

    /**
     * Returns a constant false; the certificate dates held in certInfo are not consulted.
     */
    @Override
    public boolean isCertExpired() {
        return false;
    }

    @Override
    public Date getSignatureDate() {
        return dateSignature;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * The state slot prints status.name() and the status slot prints the valid flag; a null status
     * or certInfo throws NullPointerException here.
     */
    @Override
    public String toString() {
        return String.format("SignatureInfo {\n" +
                        "    subject = [%s], \n" +
                        "    issuer = [%s], \n" +
                        "    from = [%s], \n" +
                        "    to = [%s], \n" +
                        "    algorithm = [%s], \n" +
                        "    meaning = [%d], \n" +
                        "    date = [%s], \n" +
                        "    state = [%s], \n" +
                        "    status = [%s]\n" +
                        "}",
                getCertSubjectDN(),
                getCertIssuerDN(),
                getCertDateFrom(),
                getCertDateTo(),
                getSignatureAlgorithm(),
                meaning, dateSignature, status.name(), valid);
    }
}
