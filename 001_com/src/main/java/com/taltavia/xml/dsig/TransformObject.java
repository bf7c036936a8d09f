package com.taltavia.xml.dsig;

import org.w3c.dom.Element;

/**
 * The data a Reference's transforms work on: an element, or the octets the last transform produced.
 */
public class TransformObject {

    private final Element element;
    private byte[] octets;

    public TransformObject(Element element) {
        this.element = element;
    }

    public TransformObject(byte[] octets) {
        this.element = null;
        this.octets = octets;
    }

    public Element getElement() {
        return element;
    }

    /**
     * @return the octets, null for an element no transform has run on yet
     */
    public byte[] getOctets() {
        return octets;
    }

    public void setOctets(byte[] octets) {
        this.octets = octets;
    }
}
