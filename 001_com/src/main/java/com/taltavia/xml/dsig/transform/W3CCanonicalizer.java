/*
 * Canonicalization transform whose URI is the W3C canonicalizer's identifier; transform passes the
 * object and that same constant to the inherited canonicalize, so getURI and the work always
 * agree.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

/**
 * Canonicalization transform by the W3C canonicalizer ({@link Canonicalizer#W3C}).
 */
public class W3CCanonicalizer extends Transform {

    public static final String URI = Canonicalizer.W3C;

    public String getURI() {
        return URI;
    }

    public void transform(TransformObject to) throws TransformException {
        canonicalize(to, URI);
    }
}
