package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Object reference of the 2000/09 flavour: the target is always a URI ("#Id" for embedded
 * objects), the default transform is set by the signature, and an embedded Object declares the
 * xmldsig namespace itself.
 */
public abstract class CustomObjectReference extends ObjectReference {

    protected Transform defaultTransformer;
    protected String defaultXmldsigNamespace;

    public void setDefaultTransformer(Transform transform) {
        defaultTransformer = transform;
    }

    public void setDefaultXmldsigNamespace(String namespace) {
        defaultXmldsigNamespace = namespace;
    }

    protected void setTarget(Element ref) {
        ref.setAttribute("URI", isExternal() ? uri : "#" + id);
    }

    /** Octets (read as XML by a canonicalizing transform) referenced by URI. */
    public static class General extends CustomObjectReference {
        private final byte[] data;

        public General(byte[] data, String uri) {
            this.data = data;
            this.uri = uri;
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(data), defaultTransformer);
        }
    }

    /** A node embedded as an Object named by id. */
    public static class EmbededDOMXML extends CustomObjectReference {
        private final Node node;
        private Element object;

        public EmbededDOMXML(Node node, String name) {
            this.node = node;
            this.id = name;
        }

        private Element object() {
            if (object == null) {
                object = objectElement(node, id, defaultXmldsigNamespace);
            }
            return object;
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(object()), defaultTransformer);
        }

        protected void writeObject(Writer writer) throws IOException {
            writeElement(writer, object());
        }
    }

    /** An XML document referenced by URI. */
    public static class ExternalDOMXML extends CustomObjectReference {
        private final Document document;

        public ExternalDOMXML(Document document, String uri) {
            this.document = document;
            this.uri = uri;
        }

        protected Element createObjectReferenceElement(Document factory) throws TransformException {
            return digestedReference(factory, new TransformObject(document.getDocumentElement()), defaultTransformer);
        }
    }
}
