/*
 * Maps Algorithm URIs to new transform instances and gives subclasses a shared canonicalization
 * step. A transform reads a TransformObject and stores its result as octets. Transforms therefore
 * chain: each one after the first works on the octets its predecessor produced.
 */
package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.TransformC14NExclusive;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * A Reference transform, named by its Algorithm URI.
 */
public abstract class Transform {

    /**
     * The map is fixed, so getInstance can only find a transform URI listed here; each supplier
     * builds a fresh instance per lookup, so no transform object is shared between References.
     */
    private static final Map<String, Supplier<Transform>> implementations = Map.of(
            W3CCanonicalizer.URI, W3CCanonicalizer::new,
            TransformC14NExclusive.URI, TransformC14NExclusive::new,
            Ztransform.URI, Ztransform::new);

    /**
     * @return a new transform for the URI, or null if none is registered
     */
    public static Transform getInstance(String uri) {
        // A map from Map.of throws on get with a null key, hence the explicit null check.
        Supplier<Transform> s = uri == null ? null : implementations.get(uri);
        return s == null ? null : s.get();
    }

    public abstract String getURI();

    public abstract void transform(TransformObject to) throws TransformException;

    /**
     * Canonicalizes the element (or the octets, read as XML) with the canonicalizer of the URI.
     */
    protected static void canonicalize(TransformObject to, String canonicalizerUri) throws TransformException {
        Canonicalizer c = Canonicalizer.getInstance(canonicalizerUri);
        if (c == null) {
            throw new TransformException("No canonicalizer for " + canonicalizerUri);
        }
        try {
            // Octets from an earlier transform are parsed back into a new document and its root is
            // canonicalized; with no octets yet, the original element is used where it stands.
            Element el = to.getOctets() != null
                    ? XmlText.parse(new ByteArrayInputStream(to.getOctets())).getDocumentElement()
                    : to.getElement();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            c.canonicalize(new Infoset(el), out);
            to.setOctets(out.toByteArray());
        } catch (IOException e) {
            // Parse and canonicalizer failures both arrive as IOException and leave the transform
            // object's octets unchanged.
            throw new TransformException("Canonicalization " + canonicalizerUri + " failed: " + e.getMessage(), e);
        }
    }
}
