package com.taltavia.xml.dsig;

/**
 * Canonical XML 1.0 without comments. Registered under the 2001 recommendation's URI with the
 * "#OmitComments" fragment, since the bare URI belongs to {@link Canonicalizer20010315WithComments}.
 */
public class Canonicalizer20010315OmitComments extends CanonicalizerW3C {

    public static final String URI = Canonicalizer20010315WithComments.URI + "#OmitComments";

    public String getURI() {
        return URI;
    }

    public Canonicalizer createNewInstance() {
        return new Canonicalizer20010315OmitComments();
    }
}
