/*
 * Serializes DOM nodes as XML text, parses text namespace-aware, and canonicalizes a node in three
 * steps: write it out with its inherited namespace declarations, parse that text, and run an
 * xmlsec canonicalizer on the parsed root. ObjectReference uses write to output Object elements,
 * and Transform uses parse to re-read octets as XML.
 */
package com.taltavia.xml.dsig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.CanonicalizerSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes DOM nodes as XML text by their names and attributes (namespaces are the xmlns attributes,
 * as DOMUtil reads them), and canonicalizes a node as that text reads back, so a node signed in
 * memory and the same node parsed from the written document give the same canonical octets.
 */
final class XmlText {

    private XmlText() {
    }

    static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The parsed nodes then carry namespace URIs bound from the xmlns attributes, and the
            // canonicalizer works from those.
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("XML parse error: " + e.getMessage(), e);
        }
    }

    /**
     * Canonicalizes the subtree of the node with the xmlsec canonicalizer. Namespaces declared on
     * ancestors of the node (the default one too) are declared on it, so the subtree reads back on
     * its own with the namespaces it has where it stands.
     */
    static byte[] canonicalize(Node node, CanonicalizerSpi spi) throws IOException {
        // A document is replaced by its root element, so comments and processing instructions
        // outside the root do not reach the canonical output.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((Document) node).getDocumentElement();
        }
        Map<String, String> inherited = new LinkedHashMap<String, String>();
        // The walk goes from the nearest parent upward and stops at the document node or any other
        // non-element.
        for (Node p = node.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
            NamedNodeMap attrs = p.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String name = attrs.item(i).getNodeName();
                // The nearest ancestor is visited first and containsKey skips later ones, so the
                // closest declaration of a prefix wins, and a declaration on the node itself beats
                // them all. For example, if the grandparent has xmlns="a" and the parent has
                // xmlns="b", the node is written with xmlns="b".
                if ((name.startsWith("xmlns:") || name.equals("xmlns")) && !inherited.containsKey(name)
                        && !((Element) node).hasAttribute(name)) {
                    inherited.put(name, attrs.item(i).getNodeValue());
                }
            }
        }
        StringWriter w = new StringWriter();
        write(node, w, inherited);
        // The text carries no XML declaration, so the parser reads it as UTF-8, which matches the
        // encoding used here.
        Document doc = parse(new ByteArrayInputStream(w.toString().getBytes(StandardCharsets.UTF_8)));
        try {
            return spi.engineCanonicalizeSubTree(doc.getDocumentElement());
        } catch (CanonicalizationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    static void write(Node node, Writer w) throws IOException {
        write(node, w, null);
    }

    /**
     * extraAttrs are written before the element's own attributes and only on the outermost
     * element; every child is written with null.
     */
    private static void write(Node node, Writer w, Map<String, String> extraAttrs) throws IOException {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            w.write('<');
            w.write(node.getNodeName());
            if (extraAttrs != null) {
                for (Map.Entry<String, String> a : extraAttrs.entrySet()) {
                    writeAttr(w, a.getKey(), a.getValue());
                }
            }
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                writeAttr(w, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            w.write('>');
            for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
                write(ch, w, null);
            }
            w.write("</" + node.getNodeName() + ">");
            break;
        case Node.TEXT_NODE:
        // CDATA is written as escaped text rather than as a CDATA section, which parses back to
        // the same characters.
        case Node.CDATA_SECTION_NODE:
            escape(w, node.getNodeValue(), false);
            break;
        // Comment and processing instruction contents are written as they are, without escaping.
        case Node.COMMENT_NODE:
            w.write("<!--" + node.getNodeValue() + "-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            w.write("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
            break;
        case Node.DOCUMENT_NODE:
        // Entity references are expanded by writing their children; document types and any other
        // node types fall to default and write nothing.
        case Node.ENTITY_REFERENCE_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
                write(ch, w, null);
            }
            break;
        default:
        }
    }

    private static void writeAttr(Writer w, String name, String value) throws IOException {
        w.write(' ');
        w.write(name);
        w.write("=\"");
        escape(w, value, true);
        w.write('"');
    }

    /**
     * In attribute values, tab, newline and quote are written as references, so a parser's
     * attribute normalization does not turn them into spaces. For example, "a\tb" is written as
     * a&#x9;b and reads back with its tab. Carriage returns are escaped everywhere, so line-end
     * normalization does not turn them into newlines.
     */
    private static void escape(Writer w, String s, boolean attr) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': w.write("&amp;"); break;
            case '<': w.write("&lt;"); break;
            case '>': w.write("&gt;"); break;
            case '\r': w.write("&#xD;"); break;
            case '"': w.write(attr ? "&quot;" : "\""); break;
            case '\t': w.write(attr ? "&#x9;" : "\t"); break;
            case '\n': w.write(attr ? "&#xA;" : "\n"); break;
            default: w.write(c);
            }
        }
    }
}
