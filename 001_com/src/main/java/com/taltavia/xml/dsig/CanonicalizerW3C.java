package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizerSpi;
import org.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments;

/**
 * The W3C canonicalizer ({@link Canonicalizer#W3C}): inclusive canonical XML without comments,
 * done by xmlsec. The other xmlsec-backed canonicalizers extend it with their URI and xmlsec engine.
 */
public class CanonicalizerW3C extends Canonicalizer {

    public String getURI() {
        return W3C;
    }

    public void canonicalize(Infoset info, OutputStream stream) throws IOException {
        if (!info.isDOM()) {
            throw new IOException("Infoset is not supported SAX for " + getURI());
        }
        stream.write(XmlText.canonicalize(info.getNode(), newEngine()));
        stream.flush();
    }

    protected CanonicalizerSpi newEngine() {
        return new Canonicalizer20010315OmitComments();
    }

    public Canonicalizer createNewInstance() {
        return new CanonicalizerW3C();
    }
}
