/*
 * Read-only certificate description. The validity dates of the certificate and of its private key
 * are Date values, and every other field, including public key length, is a String.
 */
package com.taltavia.isd.sksj.api;

import java.util.Date;

public interface ICertInfo {
   String getSubjectDN();

   String getIssuerDN();

   Date getDateFrom();

   Date getDateTo();

   Date getPrivateKeyDateFrom();

   Date getPrivateKeyDateTo();

   String getVersion();

   String getSerial();

   String getSignatureAlgorithm();

   String getPublicKey();

   String getPublicKeyAlgorithm();

   String getPublicKeyLength();

   String getSubjectKeyId();

   String getFingerPrintAlgorithm();

   String getFingerPrint();

   String getCftCAStamp();

   String getCert();
}
