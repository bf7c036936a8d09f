package com.taltavia.xml.dsig;

import org.w3c.dom.Node;

/**
 * The XML data handed to a canonicalizer.
 */
public class Infoset {

    private final Node node;

    public Infoset(Node node) {
        this.node = node;
    }

    public boolean isDOM() {
        return node != null;
    }

    public Node getNode() {
        return node;
    }
}
