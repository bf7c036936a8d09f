/*
 * Inflates the zlib-compressed octets of a reference so that the digest covers the inflated bytes;
 * the input must already be octets, and the result replaces them in the same transform object.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * zlib transform: the referenced octets are zlib-compressed, the digest covers what they inflate to.
 */
public class Ztransform extends Transform {

    public static final String URI = "http://www.ftc.ru/xmldsig#zlib";

    public String getURI() {
        return URI;
    }

    public void transform(TransformObject to) throws TransformException {
        // Only octet input can be inflated, so null octets fail at once instead of reaching the
        // stream.
        if (to.getOctets() == null) {
            throw new TransformException("zlib transform needs octets, not an element");
        }
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(to.getOctets()))) {
            to.setOctets(in.readAllBytes());
        } catch (IOException e) {
            // Corrupt or truncated zlib data surfaces as an IOException, which is rethrown as a
            // TransformException that keeps its cause.
            throw new TransformException("zlib inflate failed: " + e.getMessage(), e);
        }
    }
}
