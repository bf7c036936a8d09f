/*
 * Registers canonical XML 1.1 without comments under its own URI, reusing CanonicalizerW3C's
 * canonicalize with xmlsec's 1.1 engine.
 */
package com.taltavia.xml.dsig;

import org.apache.xml.security.c14n.CanonicalizerSpi;
import org.apache.xml.security.c14n.implementations.Canonicalizer11_OmitComments;

/**
 * Canonicalizer of SPED documents: canonical XML 1.1 without comments.
 */
public class CanonicalizerSPED extends CanonicalizerW3C {

    public static final String URI = "http://www.ftc.ru/xmldsig#c14n-sped";

    public String getURI() {
        return URI;
    }

    protected CanonicalizerSpi newEngine() {
        return new Canonicalizer11_OmitComments();
    }

    /**
     * Overridden so that a new instance keeps this URI and the 1.1 engine; the inherited method
     * would give a plain CanonicalizerW3C.
     */
    public Canonicalizer createNewInstance() {
        return new CanonicalizerSPED();
    }
}
