package com.taltavia.dom.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// util
public class DOMUtil {
	private static Logger syslog = LoggerFactory.getLogger(DOMUtil.class.getName());


	private static XPath xPath = XPathFactory.newInstance().newXPath();
	public static final String S_XMLNS = "xmlns";
	public static final String S_XMLNAMESPACEURI = "http://www.w3.org/XML/1998/namespace";
	

	// stringValue of element (precedes element attributes and namespaces).
	public static String getStringValue(Element elem) {
		StringBuilder buf = new StringBuilder();
		getStringValue0(elem, buf);
		return new String(buf);
	}

	// recursive worker function for getStringValue(Element)
	private static void getStringValue0(Node n, StringBuilder buf) {

		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			// aggregate children
			for (Node ch = n.getFirstChild(); ch != null; ch = ch
					.getNextSibling())
				getStringValue0(ch, buf);
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE: // collect CDATA
			// NB: nodeValue of CDATA has start,end markers stripped
			buf.append(n.getNodeValue());
			break;
		// Falls through into the empty default, so no break is needed while default stays last.
		case Node.ENTITY_REFERENCE_NODE:
			// aggregate children of all entity referenced.
			for (Node ch = n.getFirstChild(); ch != null; ch = ch
					.getNextSibling())
				getStringValue0(ch, buf);
		default: // ignore.
		}

	} // end getStringValue0

	/**
	 * An empty prefix means the default namespace. The prefix must not be null, and "xmlns"
	 * returns the string "xmlns" itself. The lookup walks ancestors, passing over entity-reference
	 * parents. Reaching the document or another non-element gives "" for the default namespace and
	 * null for other prefixes.
	 */
	public static String getNamespaceForPrefix(String prefix, Node current) {
		//
		// Resolve the namespace URI of a DOM node by looking up the node tree
		// for xmlns:XXX declarations.
		//

		if ("xml".equals(prefix))
			return S_XMLNAMESPACEURI;
		// else
		if (prefix.equals(S_XMLNS))
			return prefix;

		String attributeName = "";
		if (prefix.length() == 0)
			attributeName = S_XMLNS;
		else
			attributeName = S_XMLNS + ":" + prefix;

		Node element = current;
		do {
			// Assumes current is an Element. getAttributes returns null for most other node types,
			// which would throw here.
			Node attr = element.getAttributes().getLength() == 0 ? null
					: ((Element) element).getAttributeNode(attributeName);
			if (attr != null) {
				return attr.getNodeValue();
			}

			// skip entity references.
			int type;
			do {
				element = element.getParentNode();
				if (element == null)
					return ((attributeName == S_XMLNS) ? "" : null);
				type = element.getNodeType();
			} while (type == Node.ENTITY_REFERENCE_NODE);

			if (type != Node.ELEMENT_NODE)
				return ((attributeName == S_XMLNS) ? "" : null);

		} while (element != null);

		return null;
	} // end getNamespaceForPrefix

	public static String getNamespace(Element el) {
	    String name = el.getNodeName();
	    int    index = name.indexOf(':');
	    // An index of 0 or less, meaning no colon or a leading colon, is treated as no prefix.
	    String prefix = index <= 0 ? "" : name.substring(0, index);
	    String uri = getNamespaceForPrefix(prefix, el);
	    // Maps an empty URI to null, so an undeclared default namespace and xmlns="" give the same
	    // result.
	    if (uri==null || uri.length()==0) uri = null;
	    return uri;
	}

	public static String getLocalPart(Element el) {
    	    String	name  = el.getNodeName();
            int		index = name.indexOf(':');
            // Only the part after the colon is interned. An unprefixed name is returned as
            // getNodeName gives it.
            return index < 0 ? name : name.substring(index + 1).intern();
	}

	public static Node getPreviousSibling2(Node node) {
		// Treats entity references as transparent. It descends into a reference's last child,
		// skips an empty reference, and at the start of a reference's children carries on before
		// that reference. Returns null at the real start.
		Node ret = node.getPreviousSibling();
		if (ret != null) {
			while (ret.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
				Node last = ret.getLastChild();
				if (last != null)
					ret = last;
				else {
					ret = getPreviousSibling2(ret);
					break;
				}
			}
		} else {
			Node parent = node.getParentNode();
			if (parent == null) {
				ret = null;
			} else {
				if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
					ret = getPreviousSibling2(parent);
				} else {
					ret = null;// end-of-sibling
				}
			}
		}
		return ret;
	}

	public static Node getNextSibling2(Node node) {
		// Mirror of getPreviousSibling2, descending into first children and continuing after an
		// exhausted entity reference.
		Node ret = node.getNextSibling();
		if (ret != null) {
			while (ret.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
				Node first = ret.getFirstChild();
				if (first != null)
				ret = first;
				else {
					ret = getNextSibling2(ret);
					break;
				}
			}
		} else {
			Node parent = node.getParentNode();
			if (parent == null) {
				ret = null;
			} else {
				if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
					ret = getNextSibling2(parent);
				} else {
					ret = null;// end-of-sibling
				}
			}
		}
		return ret;
	}

	public static Node getFirstChild2(Node node) {
		// Descends through nested entity references. An empty one is skipped by moving on with
		// getNextSibling2.
		Node ret = node.getFirstChild();
		while (ret != null) {
			if (ret.getNodeType() == org.w3c.dom.Node.ENTITY_REFERENCE_NODE) {
				// A d-n-e go 1 level further down.
				Node first = ret.getFirstChild();
				if (first == null) {
					ret = getNextSibling2(ret);
					break;
				}
				else ret = first;
			}
			else
				break;
		}
		return ret;
	}

	public static Node getLastWithoutReference(Node node) {
		// Mirror of getFirstChild2 from the end, using getPreviousSibling2 to skip an empty
		// reference.
		Node ret = node.getLastChild();
		while (ret != null) {
			short type = ret.getNodeType();
			if (type == Node.ENTITY_REFERENCE_NODE) {
				Node last = ret.getLastChild();
				if (last == null) {
					ret = getPreviousSibling2(ret);
					break;
				}
				ret = last;
			}
			else
				break;
		}

		return ret;
	}

    public static String getLocalPart(Node node) {
    	    String	name  = node.getNodeName();
            int		index = name.indexOf(':');
            return index < 0 ? name : name.substring(index + 1).intern();
	}

	/**
	   * Serializes the given <code>Node</code> and returns a <code>String</code>
	   * containing the serialization.
	   * @param node <code>Node</code> to be serialized.
	   * @return The serialized document in a form of <code>String</code>.
	   * @exception IllegalArgumentException for empty <code>Node</code>.
	   */
	  public static String toString(
	  	Node node
	  ) {
	    String str = null;

	    // A null node throws instead of returning null. Any serialization failure below is logged
	    // and gives null.
	    if (node == null) {
	    	throw new IllegalArgumentException("DOMUtil::toString:Empty node.");
	    }

	    try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    Writer writer = new OutputStreamWriter(baos,"UTF8");
			write(writer, node);
			// Closing flushes the writer's buffer. Reading the bytes before this could lose
			// trailing output.
			writer.close();
			// Decoded with the same charset used for writing, so characters round-trip.
			str = new String(baos.toByteArray(),"UTF8");
	    } catch (Exception e) {
	    	syslog.error("toString:"+e,e);
	    }

		return str;
	  } // toString(Node):String

	  /**
	   * Get NMTOKEN value from tags.
	   * @param  Element   e        - the element containing the Node.
	   * @param  String    tagName  - the Node's tag.
	   */
	  public static String getValue(
	  	Element 	e,
	  	String	tagName
	  ) {
	    // Delegates to getValue(Node) on the first direct child whose node name matches. Returns
	    // null if no child matches.
	    try {
		    if ((e == null) || (tagName == null)) return null;
			
			NodeList elements = e.getChildNodes();
			for(int i = 0; i < elements.getLength(); i++)
			{
				if(tagName.equals(elements.item(i).getNodeName())){
					return (getValue(elements.item(i)));
				}
			}
	    	return (null);
    	} catch (Exception ex) {
	    	syslog.error("getValue:"+ex, ex);
    		return null;
    	}
	  } // getValue(Element,String):String


	  /**
	   * Get NMTOKEN value from tags.
	   * @param  Node	node	- the node containing the value.
	   */
	  public static String getValue(
	  	Node 	node
	  ) {
	    // Each child's value is trimmed and the non-empty ones are joined with no separator. For
	    // example, children " 12 " and "34" give "1234".
	    try {
		    if (node == null) return null;
			NodeList nodes = node.getChildNodes();
			if (nodes == null) return null;
			String s = null;

			for(int i = 0; i < nodes.getLength(); i++)
			{
				String tmp = nodes.item(i).getNodeValue();
				if(tmp != null)
				  	tmp = tmp.trim();
				if(tmp != null && !("".equals(tmp)) && !("\r".equals(tmp))) {
					s = (s==null) ? tmp : s + tmp;
				}
			} //nmtokens aggregation

			return (s);

	    } catch (Exception ex) {
	    	syslog.error("getValue:"+ex, ex);
    		return null;
    	}
	  } // getValue(Node):String


	  /**
	   * Write the serialization of the <CODE>Document</CODE> into the specified
	   * <CODE>java.io.Writer</CODE>.
	   *
	   * @param writer the <CODE>java.io.Writer</CODE>.
	   * @param node a <CODE>Node</CODE> to be serialized.
	   */
	public static void write(Writer writer, Node node)
			throws TransformerException {
		// Get TransformerFactory instance
		TransformerFactory tFactory = TransformerFactory.newInstance();

		// Get Transformer instance
		//
		Transformer transformer = tFactory.newTransformer();
		
		// Create a DOM source
		DOMSource source = new DOMSource(node);
		// Create a stream result
		StreamResult result = new StreamResult(writer);
		// remove XML declaration
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// Transform DOM source to stream result
		transformer.transform(source, result);

	} // write(Writer,Node)
	
	
	
	  public static Element getChildElement(Element  root,String name){
		  
		  if(root != null){
		  
			  
		  // Searches all descendants, not only direct children, and returns the first match in
		  // document order.
		  NodeList nl = root.getElementsByTagName(name);
			  if(nl.getLength() > 0){
				  return (Element) nl.item(0);
			  }
		  
		  
		  }
		  
		  return null;
	  }
	
	
	
	
}
