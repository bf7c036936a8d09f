package com.taltavia.xml.dsig;

/**
 * Canonical XML 1.0 without comments, registered under the 2001 recommendation's URI; the
 * "#WithComments" fragment names {@link Canonicalizer20010315WithComments}.
 */
public class Canonicalizer20010315OmitComments extends CanonicalizerW3C {

    public static final String URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    public String getURI() {
        return URI;
    }

    public Canonicalizer createNewInstance() {
        return new Canonicalizer20010315OmitComments();
    }
}
