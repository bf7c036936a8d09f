/*
 * Contract for checking an X.509 certificate against its issuer's revocation list and for starting
 * an asynchronous CRL load per issuer.
 */
package com.taltavia.xml.dsig;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Future;

import javax.security.auth.x500.X500Principal;

public interface X509CertService {

    void verifyCertificate(X509Certificate cert) throws Exception;

    Future<X509CRL> loadCRL(X500Principal issuer, List<String> crlUrls);

}
