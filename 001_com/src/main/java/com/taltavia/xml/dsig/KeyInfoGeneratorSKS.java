package com.taltavia.xml.dsig;

import com.taltavia.gss.SKSCertificate;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the KeyInfo of an SKS signature: KeyName "SKS", for which the verifier takes the
 * certificate from the "SKS" certificate factory.
 */
public class KeyInfoGeneratorSKS implements KeyInfoGenerator {

    public KeyInfoGeneratorSKS(SKSCertificate certificate) {
    }

    public void write(Writer writer) throws IOException {
        writer.write("  <KeyInfo>\n    <KeyName>SKS</KeyName>\n  </KeyInfo>\n");
    }
}
