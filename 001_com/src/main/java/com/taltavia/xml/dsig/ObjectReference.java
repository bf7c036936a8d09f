package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A signed object and the Reference that points at it. Embedded objects (no uri) are written as
 * {@code <Object Id=...>} and referenced by IDREF; external ones (a uri) are referenced by URI and
 * not written. The digest covers what the transforms make of the data; an element with no
 * transform set gets the W3C canonicalizer.
 */
public abstract class ObjectReference {

    protected String id;
    protected String uri;
    protected Vector<Transform> transforms;
    protected DigestMethod digestMethod;
    /** Default namespace of the element an embedded Object is written in, or null. */
    String enclosingNamespace;

    public String getId() {
        return id;
    }

    public void setDigestMethod(DigestMethod digestMethod) {
        this.digestMethod = digestMethod;
    }

    public void addTransform(Transform transform) {
        if (transforms == null) {
            transforms = new Vector<Transform>();
        }
        transforms.addElement(transform);
    }

    public boolean isExternal() {
        return uri != null;
    }

    /**
     * Builds the Reference with its target, Transforms and DigestMethod, without DigestValue.
     */
    protected Element createObjectReferenceElement(Document factory) throws TransformException {
        return referenceElement(factory);
    }

    private Element referenceElement(Document factory) {
        Element ref = factory.createElement("Reference");
        setTarget(ref);
        if (transforms != null && !transforms.isEmpty()) {
            Element ts = factory.createElement("Transforms");
            for (Transform t : transforms) {
                Element te = factory.createElement("Transform");
                te.setAttribute("Algorithm", t.getURI());
                ts.appendChild(te);
            }
            ref.appendChild(ts);
        }
        Element dm = factory.createElement("DigestMethod");
        dm.setAttribute("Algorithm", digestMethod.getURI());
        ref.appendChild(dm);
        return ref;
    }

    protected void setTarget(Element ref) {
        if (uri != null && uri.length() > 0) {
            ref.setAttribute("URI", uri);
        } else {
            ref.setAttribute("IDREF", id);
        }
    }

    /**
     * Digests the octets and appends them to the Reference as DigestValue.
     */
    protected void createDigestValueElement(Document factory, Element ref, byte[] data) {
        digestMethod.reset();
        digestMethod.write(data);
        Element dv = factory.createElement("DigestValue");
        dv.appendChild(factory.createTextNode(Base64.encode(digestMethod.getDigest())));
        ref.appendChild(dv);
    }

    /**
     * Writes the Object element of an embedded reference; external ones write nothing.
     */
    protected void writeObject(Writer writer) throws IOException {
    }

    /**
     * Runs the transforms (the given default when none is set) over the data and returns the
     * Reference with its DigestValue.
     */
    Element digestedReference(Document factory, TransformObject to, Transform dflt) throws TransformException {
        if ((transforms == null || transforms.isEmpty()) && dflt != null) {
            addTransform(dflt);
        }
        if (transforms != null) {
            for (Transform t : transforms) {
                t.transform(to);
            }
        }
        if (to.getOctets() == null) {
            throw new TransformException("Reference " + (uri != null ? uri : id) + " has no octets to digest");
        }
        Element ref = referenceElement(factory);
        createDigestValueElement(factory, ref, to.getOctets());
        return ref;
    }

    /**
     * An Object element holding a copy of the node (a document gives its root element).
     */
    static Element objectElement(Node node, String id, String namespace) {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((Document) node).getDocumentElement();
        }
        Element object = node.getOwnerDocument().createElement("Object");
        if (namespace != null) {
            object.setAttribute("xmlns", namespace);
        }
        object.setAttribute("Id", id);
        object.appendChild(node.cloneNode(true));
        return object;
    }

    static void writeElement(Writer writer, Element element) throws IOException {
        writer.write("  ");
        XmlText.write(element, writer);
        writer.write("\n");
    }

    /** Octets referenced by URI. */
    public static class General extends ObjectReference {
        private final byte[] data;

        public General(byte[] data, String uri) {
            this.data = data;
            this.uri = uri;
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(data), null);
        }
    }

    /** A node embedded in the signature as an Object named by id. */
    public static class EmbededDOMXML extends ObjectReference {
        private final Element object;

        public EmbededDOMXML(Node node, String name) {
            this.id = name;
            this.object = objectElement(node, name, null);
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            if (enclosingNamespace != null && object.getParentNode() == null) {
                // digested where it is written, with the enclosing default namespace in scope
                Element parent = object.getOwnerDocument().createElement("Signature");
                parent.setAttribute("xmlns", enclosingNamespace);
                parent.appendChild(object);
            }
            return digestedReference(factory, new TransformObject(object), new W3CCanonicalizer());
        }

        protected void writeObject(Writer writer) throws IOException {
            writeElement(writer, object);
        }
    }

    /** An XML document referenced by URI. */
    public static class ExternalDOMXML extends ObjectReference {
        private final Document document;

        public ExternalDOMXML(Document document, String uri) {
            this.document = document;
            this.uri = uri;
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(document.getDocumentElement()), new W3CCanonicalizer());
        }
    }

    /** An element already in the document (a co-signed Manifest), referenced by its Id and not written again. */
    public static class EmbededReferenceDOMXML extends ObjectReference {
        private final Element objectElement;

        public EmbededReferenceDOMXML(Node root, Element objectElement) {
            this.objectElement = objectElement;
            this.id = objectElement.getAttribute("Id");
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(objectElement), new W3CCanonicalizer());
        }
    }

    /** A file's content, referenced by URI; its stream is read whole and closed. */
    public static class File extends ObjectReference {
        private final byte[] data;

        public File(InputStream is, String uri, DigestMethod digestMethod) throws TransformException {
            this.uri = uri;
            this.digestMethod = digestMethod;
            try (InputStream in = is) {
                this.data = in.readAllBytes();
            } catch (IOException e) {
                throw new TransformException("Can't read " + uri + ": " + e.getMessage(), e);
            }
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(data), null);
        }
    }
}
