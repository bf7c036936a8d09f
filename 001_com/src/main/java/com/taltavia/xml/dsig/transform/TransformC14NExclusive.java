/*
 * Exclusive XML canonicalization transform with comments omitted, chosen by the standard exclusive
 * c14n URI; transform passes the object and that URI to the inherited canonicalize.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

/**
 * Exclusive XML canonicalization transform, comments omitted.
 */
public class TransformC14NExclusive extends Transform {

    public static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";

    public String getURI() {
        return URI;
    }

    public void transform(TransformObject to) throws TransformException {
        canonicalize(to, URI);
    }
}
