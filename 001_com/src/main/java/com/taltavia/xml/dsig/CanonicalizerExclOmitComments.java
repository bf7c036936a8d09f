/*
 * Exclusive canonical XML without comments, reported under its XML-DSig URI. xmlsec's exclusive
 * engine is plugged into the canonicalize flow inherited from CanonicalizerW3C.
 */
package com.taltavia.xml.dsig;

import org.apache.xml.security.c14n.CanonicalizerSpi;
import org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclOmitComments;

/**
 * Exclusive canonical XML without comments.
 */
public class CanonicalizerExclOmitComments extends CanonicalizerW3C {

    public static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";

    public String getURI() {
        return URI;
    }

    /**
     * CanonicalizerW3C.canonicalize calls this on every run, so each canonicalisation gets a fresh
     * engine.
     */
    protected CanonicalizerSpi newEngine() {
        return new Canonicalizer20010315ExclOmitComments();
    }

    public Canonicalizer createNewInstance() {
        return new CanonicalizerExclOmitComments();
    }
}
