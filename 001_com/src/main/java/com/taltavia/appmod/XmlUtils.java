/*
 * Reads and builds small pieces of DOM trees. Elements are located by tag name, and their direct
 * text children are joined into a single string. New child elements are appended, and a node can
 * be serialized to text through DOMUtil. Most readers catch every exception, log it and return
 * null, so callers must treat null as "absent or failed".
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils{

	private static Logger syslog = LoggerFactory.getLogger(XmlUtils.class.getName());
	/**
	 * Searches every descendant of the root element, not the root itself, in document order. An
	 * index past the end yields null because item returns null there.
	 */
	public static Element getElement(Document doc, String tagName,int index) {
	    NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
	    return (Element) rows.item(index);
	  }
	  
		/**
		 * Counts the same descendant set that getElement indexes, so valid indexes run from 0 to
		 * this size minus one.
		 */
		public static int getSize(Document doc, String tagName) {
		    NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
		    return rows.getLength();
		  }
	  
	  /**
		   * Get NMTOKEN value from tags. 
		   * @param e the element containing the Node.
		   * @param tagName the Node's tag.
		   */
		public static String getValue(Element e, String tagName) {

			try {
				// Either argument being null gives null, just as a missing child or a child
				// without text does.
				if ((e == null) || (tagName == null)) return null;

				Node node = null;
				NodeList elements = e.getChildNodes();
				// Only direct children are checked, and the first one wins. The match is on the
				// full node name, so a prefixed tag such as "p:x" must be passed with its prefix.
				for(int i = 0; i < elements.getLength(); i++)
				{  
					if(tagName.equals(elements.item(i).getNodeName())){
						node = elements.item(i);
						break;
					}
				}

				NodeList nodes = null;
				if(node != null) nodes = node.getChildNodes();

				if (nodes == null) return null;
				String s = null;

				// Each child value is trimmed, and empty or lone carriage-return pieces are
				// dropped. Element children have no node value and are skipped. For example, text
				// " ab ", an element, then text "cd\n" gives "abcd".
				for(int i = 0; i < nodes.getLength(); i++)
				{ 
					String tmp;
					if( (tmp = nodes.item(i).getNodeValue()) != null ){

						tmp = tmp.trim(); 
						if(!("".equals(tmp)) && !("\r".equals(tmp)))
							s = (s==null) ? tmp : s + tmp;
					}
				} // nmtokens aggregation
				
				return s;

			} catch (Exception ex) {
				syslog.error("getValue: " + ex, ex);
				return null;
			}
		} // getValue() 

		/**
		 * Uses the same trimming and joining as getValue, but applies it to the element's own
		 * children instead of a named child.
		 */
		public static String getTextValue(
				Element 	e
			) {
				try {
					if (e == null) return null;
					NodeList nodes = e.getChildNodes();
					if (nodes == null) return null;
					String s = null;

					for(int i = 0; i < nodes.getLength(); i++) { 
						String tmp;
						if( (tmp = nodes.item(i).getNodeValue()) != null ){
							
							tmp = tmp.trim();
							if(!("".equals(tmp)) && !("\r".equals(tmp)))
								s = (s==null) ? tmp : s + tmp;
							
						}
						
						
					} // nmtokens aggregation
					
					return s;
				} catch (Exception ex) {
					syslog.error("getTextValue: " + ex, ex);
					return null;
				}
			} // getTextValue() 
		public static void printNodeTypes(NodeList rows) 
		{
			syslog.debug("\tenumerating NodeList (of Elements):");
			syslog.debug("\tClass\tNT\tNV");
			for (int ri=0; ri < rows.getLength(); ri++) 
			{
				Node n = rows.item(ri);
				if (n instanceof Element) 
					syslog.debug("\tElement");
				else 
					syslog.debug("\tNode");
				syslog.debug("\t" + n.getNodeType() + "\t" +n.getNodeValue());
			}
			syslog.debug("\n");
		}

		/**
		 * DOMUtil.toString throws IllegalArgumentException for a null node; that exception is
		 * caught here, so the call returns null.
		 */
		public static String toString(Node node) {
			try {
				return DOMUtil.toString(node);
			} catch (Exception e) {
				syslog.error("XmlUtils::toString:"+e);
			}
			return null;
		}
		
		public static Element getFirstChildElement(Node node) {
			// The DOMUtil stepping functions descend into entity-reference nodes, so elements that
			// appear only inside an expanded entity are found too.
			for (Node ch =	DOMUtil.getFirstChild2(node); ch != null; ch = DOMUtil.getNextSibling2(ch)) {
				if (ch.getNodeType() == Node.ELEMENT_NODE) return (Element) ch;
			}
			return null;
		}
		
		public static Element addElement(Element parent, String name, String value) {
	        // get owner document from element
	        Document document = parent.getOwnerDocument();

	        // create element node and insert value into it
	        Element element = document.createElement(name);
	        // The value becomes a single text node.
	        element.appendChild(document.createTextNode(value));

	        // append new element node to parent element node
	        parent.appendChild(element);

	        // return new element node
	        return element;
	    } // addElement(Element,String,String):Element

		
		
}
