/*
 * Result for one signature: a validity flag, the signing date and algorithm, a meaning code, the
 * certificate's serial, names and dates, an expiry flag, and full details through gerCertInfo.
 */
package com.taltavia.isd.sksj.api;

import java.util.Date;

public interface ISignatureInfo {
   boolean isValid();

   Date getSignatureDate();

   String getSignatureAlgorithm();

   int getMeaning();

   String getCertSerial();

   String getCertSubjectDN();

   String getCertIssuerDN();

   Date getCertDateFrom();

   Date getCertDateTo();

   Date getPrivateKeyDateFrom();

   Date getPrivateKeyDateTo();

   boolean isCertExpired();

   ICertInfo gerCertInfo();
}
