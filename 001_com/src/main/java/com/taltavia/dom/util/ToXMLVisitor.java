/*
 * Serialises a DOM subtree to a writer while TreeTraversal walks it. visitStart writes an
 * element's start tag with its attributes, or the text, CDATA, comment or processing instruction,
 * and visitEnd writes end tags for elements only. Text and attribute values are escaped, while
 * CDATA, comment and processing instruction content is written raw.
 */
package com.taltavia.dom.util;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the visited nodes as XML text. Entity references and documents write only their children.
 */
public class ToXMLVisitor implements TreeTraversal.Visitor {

	private final Writer writer;

	public ToXMLVisitor(Writer writer) {
		this.writer = writer;
	}

	@Override
	public void visitStart(Node node) throws IOException {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			writer.write('<');
			writer.write(node.getNodeName());
			// Attributes are written in the map's order under their qualified names. In a
			// namespace-aware DOM, xmlns declarations are attributes too, so they come out like
			// any other attribute.
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				writer.write(' ');
				writer.write(a.getName());
				writer.write("=\"");
				escape(a.getValue(), true);
				writer.write('"');
			}
			// Every element gets a separate end tag in visitEnd, even an empty one, so the output
			// is <a></a> and never <a/>.
			writer.write('>');
			break;
		case Node.TEXT_NODE:
			escape(node.getNodeValue(), false);
			break;
		case Node.CDATA_SECTION_NODE:
			writer.write("<![CDATA[" + node.getNodeValue() + "]]>");
			break;
		case Node.COMMENT_NODE:
			writer.write("<!--" + node.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			writer.write("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
			break;
		default:
		}
	}

	@Override
	public void visitEnd(Node node) throws IOException {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			writer.write("</" + node.getNodeName() + ">");
		}
	}

	/**
	 * <, >, & and CR always become references. The quote, tab and newline are escaped only inside
	 * attribute values, where a parser would otherwise end the value or turn the whitespace into
	 * spaces. For example, the attribute value a"b is written a&quot;b, but the same text outside
	 * an attribute stays a"b.
	 */
	private void escape(String s, boolean attr) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': writer.write("&lt;"); break;
			case '>': writer.write("&gt;"); break;
			case '&': writer.write("&amp;"); break;
			case '\r': writer.write("&#xD;"); break;
			case '"': writer.write(attr ? "&quot;" : "\""); break;
			case '\t': writer.write(attr ? "&#x9;" : "\t"); break;
			case '\n': writer.write(attr ? "&#xA;" : "\n"); break;
			default: writer.write(ch);
			}
		}
	}
}
