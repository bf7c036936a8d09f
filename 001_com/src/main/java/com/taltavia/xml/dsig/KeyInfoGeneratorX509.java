/*
 * Writes a signature's KeyInfo with a single X509Certificate element holding the certificate's DER
 * in Base64. The block is indented by two spaces and ends with a newline.
 */
package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Writes KeyInfo/X509Data/X509Certificate with the certificate's DER in Base64, as
 * X509DataResolver reads it.
 */
public class KeyInfoGeneratorX509 implements KeyInfoGenerator {

    private final X509Certificate certificate;

    public KeyInfoGeneratorX509(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void write(Writer writer) throws IOException {
        byte[] der;
        try {
            // An encoding failure is rethrown as IOException with the cause kept, so write
            // declares only one checked exception.
            der = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IOException("Can't encode certificate: " + e.getMessage(), e);
        }
        writer.write("  <KeyInfo>\n    <X509Data>\n      <X509Certificate>");
        // The Base64 goes out as one unbroken, padded run. For example, 3 DER bytes give 4
        // characters and 4 bytes give 8.
        Base64.encode(der, 0, der.length, writer);
        writer.write("</X509Certificate>\n    </X509Data>\n  </KeyInfo>\n");
    }
}
