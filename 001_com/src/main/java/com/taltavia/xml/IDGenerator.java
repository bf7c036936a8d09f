package com.taltavia.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates Object Ids: the prefix followed by a counter, skipping Ids already taken by an element
 * of the document the element belongs to.
 */
public class IDGenerator {

	private final String prefix;
	private int next;

	public IDGenerator(String prefix, int start) {
		this.prefix = prefix;
		this.next = start;
	}

	public String generate(Element e) {
		Document doc = e.getOwnerDocument();
		String id;
		do {
			id = prefix + next++;
		} while (doc != null && isTaken(doc, id));
		return id;
	}

	private static boolean isTaken(Document doc, String id) {
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (id.equals(((Element) all.item(i)).getAttribute("Id"))) {
				return true;
			}
		}
		return false;
	}
}
