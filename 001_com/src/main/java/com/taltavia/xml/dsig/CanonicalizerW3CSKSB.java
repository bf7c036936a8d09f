package com.taltavia.xml.dsig;

/**
 * The W3C canonicalizer registered under the URI SKSB-compatible signatures name.
 */
public class CanonicalizerW3CSKSB extends CanonicalizerW3C {

    public static final String URI = "http://www.ftc.ru/xmldsig#c14n-sksb";

    public String getURI() {
        return URI;
    }

    public Canonicalizer createNewInstance() {
        return new CanonicalizerW3CSKSB();
    }
}
