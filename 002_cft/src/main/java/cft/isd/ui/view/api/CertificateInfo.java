package cft.isd.ui.view.api;

import java.util.Date;

/** A signer's certificate as the signature view shows it. */
public interface CertificateInfo {
    String getSubjectDN();

    String getIssuerDN();

    String getSerial();

    Date getDateFrom();

    Date getDateTo();

    String getSignatureAlgorithm();

    String getFingerPrint();

    int getStatusId();
}
