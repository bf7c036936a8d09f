/*
 * Wraps the first X509TrustManager made by the default TrustManagerFactory, initialised with a
 * null KeyStore so the JVM's default trust material is used. Every check and getAcceptedIssuers
 * call is passed straight to that delegate. Construction fails with IllegalStateException when the
 * factory yields no X509TrustManager.
 */
package cft.isd.sksj.xml.signature;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust of the TRNMOD server's certificate: the JVM's default trust store decides.
 */
public class SKSJX509TrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public SKSJX509TrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager found = null;
        // Only the first X509TrustManager found is used; any later ones are ignored.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            throw new IllegalStateException("no X509TrustManager");
        }
        delegate = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
