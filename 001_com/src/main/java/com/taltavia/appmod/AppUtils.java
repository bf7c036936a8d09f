/*
 * Two static helpers: lowercase hex encoding of a byte array, and parsing XML text into a
 * namespace-aware DOM whose document element is returned.
 */
package com.taltavia.appmod;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Each byte gives two digits, high nibble first. Masking with 0xF drops the sign bits
			// that the shift carries in, so the byte 0xA5 (-91) gives "a" then "5".
			sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * Parses the text, namespace aware, and returns its document element.
	 */
	public static Element getDocumentElement(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parsed elements would report no namespace URI or local
		// name.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}
