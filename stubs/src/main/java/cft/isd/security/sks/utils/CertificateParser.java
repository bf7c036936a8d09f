// Small working replacement of the SKS utility cft.isd.security.sks.utils.CertificateParser: X.509 certificates from DER, PEM or Base64 text, and back to Base64.
package cft.isd.security.sks.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class CertificateParser {

    public static X509Certificate parseCertificate(byte[] data) throws CertificateException {
        String text = new String(data, StandardCharsets.ISO_8859_1).trim();
        if (!text.isEmpty() && !text.startsWith("-----") && text.matches("[A-Za-z0-9+/=\\s]+")) {
            data = Base64.getMimeDecoder().decode(text);
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    public static String getBase64(X509Certificate cert) throws CertificateEncodingException {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }
}
