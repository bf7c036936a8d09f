/*
 * Holds one Reference read from a SignedInfo and, once verify has run, whether its recomputed
 * digest matches. The caller fills the public fields and adds transforms in document order. verify
 * then fetches the data by URL or from the map of Object elements keyed by Id, and passes one
 * TransformObject through every transform in turn. It digests the resulting octets and compares
 * them with the expected digest.
 */
package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * One Reference of a SignedInfo and the outcome of checking its digest.
 */
public class ObjectValidity {

    public boolean valid;
    public String error;
    /** 0: an external URI, 1: an Object by Id */
    public int locationType;
    public String location;
    public String type;
    public String digestMethod;
    public byte[] digest;
    private final Vector<Transform> transforms = new Vector<Transform>();

    public ObjectValidity(int locationType, String location, String type) {
        this.locationType = locationType;
        this.location = location;
        this.type = type;
    }

    public void addTransform(Transform transform) {
        transforms.addElement(transform);
    }

    /**
     * Reads the referenced data (the URI through buf, or the Object from objectHash), runs the
     * transforms (the W3C canonicalizer for an element with none) and compares the digest.
     */
    public void verify(byte[] buf, Hashtable<String, Element> objectHash) {
        // valid is cleared first, so every early return and every caught exception leaves the
        // reference invalid, with error saying why.
        valid = false;
        try {
            TransformObject to;
            if (locationType == 0) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = new URL(location).openStream()) {
                    // buf is only the caller's scratch buffer for the copy; the loop ends when
                    // read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        data.write(buf, 0, n);
                    }
                }
                to = new TransformObject(data.toByteArray());
            } else {
                // Hashtable.get throws on a null key, so a null location is reported as not found
                // instead.
                Element object = location == null ? null : objectHash.get(location);
                if (object == null) {
                    error = "Object Id='" + location + "' not found";
                    return;
                }
                to = new TransformObject(object);
            }
            for (Transform t : transforms) {
                t.transform(to);
            }
            // An element whose transforms left no octets, or that has no transforms, still has
            // none here; W3C canonicalization supplies them so there is always something to
            // digest.
            if (to.getOctets() == null) {
                new W3CCanonicalizer().transform(to);
            }
            DigestMethod dm = DigestMethod.getInstance(digestMethod);
            if (dm == null) {
                error = "Unknown digest algorithm " + digestMethod;
                return;
            }
            dm.write(to.getOctets());
            // Arrays.equals compares length and every byte; a null expected digest never equals
            // the computed one.
            valid = Arrays.equals(dm.getDigest(), digest);
            error = valid ? null : "Digest value of " + location + " does not match";
        } catch (IOException | TransformException e) {
            error = "Can't digest " + location + ": " + e.getMessage();
        }
    }
}
