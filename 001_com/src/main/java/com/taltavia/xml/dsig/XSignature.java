/*
 * Builds an XML signature as text. The caller first sets a canonicalizer, a signature method, an
 * optional key-info generator, a DOM document used as node factory and at least one object
 * reference, and then calls sign. Signing builds a SignedInfo element under a Signature element
 * made by the factory, canonicalizes it and signs those bytes with the SignatureMethod. It then
 * writes a Signature element holding a new serialization of SignedInfo, the Base64 signature
 * value, key info and each non-external object. Any namespace set on any instance goes into a
 * static map shared by all instances, which isXmldsig checks.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.ToXMLVisitor;
import com.taltavia.dom.util.TreeTraversal;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;

public class XSignature {

    private static final Logger log = LoggerFactory.getLogger(XSignature.class);

    /**
	 * The xmldsig namespace
	 */
	public static final String XMLDSIG_NAMESPACE =
		"http://www.w3.org/2000/01/xmldsig/";
    /** KPK patch **/
    public static final String XMLDSIG_NAMESPACE_KPK_PATCH =
        "http://www.w3.org/2000/01/xmldsig";
    public static final String XMLDSIG_BASE64 =
        "http://www.w3.org/2000/01/xmldsig/base64";

    public static final String XMLDSIG_NAMESPACE_200104 =
        "http://www.w3.org/2001/04/";


	private String nameSpace;
	
    /**
     * Used as a set: only keys are read, and every value stored is null. Because it is static, a
     * namespace set by any instance stays accepted by isXmldsig for the life of the class, since
     * nothing here removes entries.
     */
    protected static Map<String,Object> registeredNameSpaces =
        Collections.synchronizedMap(new HashMap<String,Object>(4));

    
	/**
	 * The createObjectReference factories copy this onto each new reference at creation time, so
	 * changing it later leaves references already made unchanged; it may be null if never set.
	 */
	protected DigestMethod defaultDigester;
	protected Canonicalizer c11r;
	protected SignatureMethod signatureMethod;
	protected KeyInfoGenerator keyGen;
	/**
	 * Used only to create nodes: the Signature and SignedInfo elements are built from it but never
	 * appended into it here.
	 */
	protected Document factory;
	/**
	 * Created lazily by addObjectReference; every access shown here holds the instance lock.
	 */
	protected Vector<ObjectReference> objects;
    
    
	public XSignature() {
		this(XMLDSIG_NAMESPACE);
	}

	/**
	 * Registers the namespace so that isXmldsig accepts it. For example, new XSignature()
	 * registers the default URI with its trailing slash, and the step below adds the same URI
	 * without it.
	 */
	public XSignature(String xmldsigNamespace) {
		if (xmldsigNamespace == null || xmldsigNamespace.length() == 0) {
            log.warn("::XSignature: xmldsig namespace can't be null or empty");
			throw new IllegalArgumentException(
				"XSignature:"
					+ "xmldsig namespace can't be null or empty");
		}
		nameSpace = xmldsigNamespace;
        if (!registeredNameSpaces.containsKey(xmldsigNamespace)) {
            registeredNameSpaces.put(xmldsigNamespace, null);
        }
        // the namespace without the trailing slash is always accepted as well
        if (!registeredNameSpaces.containsKey(XMLDSIG_NAMESPACE_KPK_PATCH)) {
            registeredNameSpaces.put(XMLDSIG_NAMESPACE_KPK_PATCH, null);
        }
    }

	/**
	 * Get the XML Signature xmlns namespace.
	 * @return the xmlns namespace of the XML Signature element:
	 *         Default value is "http://www.w3.org/2000/01/xmldsig/"
	 */
	public String getNameSpace() {
		return nameSpace;
	}

	/**
	 * Unlike the constructor, this does not register the slash-less variant, and the old namespace
	 * stays registered.
	 */
	public void setNameSpace(String ns) {
		if (ns == null || ns.length() == 0) {
            log.warn("::XSignature: xmldsig namespace can't be null or empty");
			throw new IllegalArgumentException(
				"XSignature:"
					+ "xmldsig namespace can't be null or empty");
		}
		nameSpace = ns;
        if (!registeredNameSpaces.containsKey(ns)) {
            registeredNameSpaces.put(ns, null);
        }
	}

    /**
     * Check if nsuri is xmldsig URI.
     */
    public static boolean isXmldsig(String nsuri) {
        // Matching is exact, so a URI that differs only by case or a trailing slash matches only
        // if that exact string was registered.
        return (nsuri != null) && registeredNameSpaces.containsKey(nsuri);
    }
    
	/**
	 * Escapes only <, & and > and writes \r as &#xD;, so a parser will not turn it into \n. Quotes
	 * are left as they are, so the output fits character data but not attribute values.
	 */
	static void writeEscapedCharData(Writer writer, String string)
		throws IOException {

		char ch;
		for (int i = 0; i < string.length(); i++) {
			ch = string.charAt(i);
			if ('<' == ch) {
				writer.write("&lt;");
			} else if ('&' == ch) {
				writer.write("&amp;");
			} else if ('>' == ch) {
				writer.write("&gt;");
			} else if ('\r' == ch) {
				writer.write("&#xD;");
			} else {
				writer.write(ch);
			}
		}
	}

	public void setDefaultDigestMethod(DigestMethod digester) {
		defaultDigester = digester;
	}

	public ObjectReference createObjectReference(byte[] data, String uri) {
		ObjectReference or = new ObjectReference.General(data, uri);
		or.setDigestMethod(defaultDigester);
		return or;
	}

	public ObjectReference createObjectReference(
		boolean embeded,
		Node node,
		String name) {

		ObjectReference or;
		// Embedded names are URL-decoded with the one-argument decode, which uses the platform
		// default charset: "a%20b" and "a+b" both become "a b". External names are kept as given,
		// and the node must be a Document or the cast throws ClassCastException.
		if (embeded) {
			or =
				new ObjectReference.EmbededDOMXML(node, URLDecoder.decode(name));
		} else {
			or = new ObjectReference.ExternalDOMXML((Document) node, name);
		}
		or.setDigestMethod(defaultDigester);
		return or;
	}

	public ObjectReference createObjectReference(
		Node node,
		Element objectElement) {

		ObjectReference or =
			new ObjectReference.EmbededReferenceDOMXML(node, objectElement);
		or.setDigestMethod(defaultDigester);
		return or;
	}

	/**
	 * Null is rejected at once; duplicates are allowed and each becomes its own Reference.
	 */
	public synchronized void addObjectReference(ObjectReference obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		if (objects == null) {
			objects = new Vector<ObjectReference>();
		}
		objects.addElement(obj);
	}

	public synchronized void removeAllObjectReferences() {
		if (objects != null) {
			objects.removeAllElements();
		}
	}

	public void setCanonicalizer(Canonicalizer c11r) {
		this.c11r = c11r;
	}

	public void setSignatureMethod(SignatureMethod sigMethod) {
		this.signatureMethod = sigMethod;
	}

	public void setKeyInfoGenerator(KeyInfoGenerator keyGen) {
		this.keyGen = keyGen;
	}

	public void removeKeyInfoGenerator() {
		this.keyGen = null;
	}

	public void setNodeFactory(Document doc) {
		factory = doc;
	}

	/**
	 * Returns the SignedInfo child, not the Signature parent. The namespace is set as a plain
	 * xmlns attribute on the parent.
	 */
	protected Element createSignedInfo() {

		Element signature = factory.createElement("Signature");
		signature.setAttribute("xmlns", nameSpace);

	    Element signedInfo = factory.createElement("SignedInfo");
	    signature.appendChild(signedInfo);
	    
	    return signedInfo;
	}
	
    /**
     * Children come in a fixed order: CanonicalizationMethod, SignatureMethod, then one element
     * per object in insertion order, separated by whitespace text nodes. Those text nodes are
     * canonicalized with the rest, so changing them changes the signed bytes.
     */
    private Element createSignedInfoElement() throws TransformException { 
	    Element signedInfo = createSignedInfo();
	    
        signedInfo.appendChild(factory.createTextNode("\n    "));

	    Element c14nMethod = factory.createElement("CanonicalizationMethod");
	    if (c11r == null) {
	    	throw new RuntimeException(
	    		"You must specify a CanonicalizationMethod in this implementation.");
	    }
	    c14nMethod.setAttribute("Algorithm", c11r.getURI());
	    
        // Extra canonicalizer parameters become further attributes on CanonicalizationMethod, in
        // whatever order the map yields them.
        Map<String, String> auxParameters = c11r.getAuxParameters();
        if (auxParameters != null) {
        	for (String name: auxParameters.keySet()) {
        		c14nMethod.setAttribute(name, auxParameters.get(name));
        	}
        }

	    signedInfo.appendChild(c14nMethod);

        signedInfo.appendChild(factory.createTextNode("\n    "));

	    Element signatureMethodElement = factory.createElement("SignatureMethod");
	    if (signatureMethod == null) {
	    	throw new RuntimeException("You must specify a SignatureMethod.");
	    }
	    signatureMethodElement.setAttribute("Algorithm", signatureMethod.getURI());
	    signedInfo.appendChild(signatureMethodElement);

        signedInfo.appendChild(factory.createTextNode("\n    "));

		synchronized (this) {
		    if (objects == null || objects.size() == 0) {
		    	throw new RuntimeException("No Reference instances");
		    }

	        for (int i = 0; i < objects.size(); i++) {
	        	ObjectReference ref = objects.elementAt(i);
	            // The current namespace is handed to each reference just before it builds its
	            // element, so a namespace change between sign calls takes effect.
	            ref.enclosingNamespace = nameSpace;
	            Element refElement = ref.createObjectReferenceElement(factory);
	            signedInfo.appendChild(refElement);

	            // After the last reference a two-space indent is added so that the closing
	            // SignedInfo tag lines up under Signature; otherwise four spaces indent the next
	            // sibling.
	            signedInfo.appendChild((i == objects.size() - 1)
	                ? factory.createTextNode("\n  ") 
	                : factory.createTextNode("\n    "));
	        }
		}
		return signedInfo;
    }
	
    /**
     * The signature value covers canonicSignedInfo, but the text written is a new serialization of
     * signedInfo, so both must come from the same element.
     */
    private void writeSignatureXml(PrivateKey pkey, Writer writer,
			byte[] canonicSignedInfo, Element signedInfo)
			throws InvalidKeyException, SignatureException, IOException {
		if (log.isDebugEnabled()) {
	        log.debug("sign:Canonical data = [" + new String(canonicSignedInfo) +"]");
		}
        // Calls must run in this order, init then update then sign; the key passes to the
        // signature method unchanged.
        signatureMethod.initSign(pkey);
        signatureMethod.update(canonicSignedInfo);
        
        byte[] signatureValue = signatureMethod.sign();

        if (log.isTraceEnabled()) {
            log.trace("createSignature:\nCanonic signed info (document) = "
                     + AppUtils.toHexString(canonicSignedInfo).toUpperCase()
                     + "\nSignature value (calculated)   = "
                     + AppUtils.toHexString(signatureValue).toUpperCase());
        }
	    writer.write("<Signature xmlns=\"");
	    writer.write(nameSpace);
	    writer.write("\">\n  ");
	    // I/O errors from serialization propagate. Any other exception is only printed, and
	    // writing continues with SignatureValue.
	    try {
	    	new TreeTraversal(new ToXMLVisitor(writer)).
            traverse(signedInfo);
        } catch (IOException ioe) {
	    	throw ioe;
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
	    writer.write("\n");
	
	    writer.write("  <SignatureValue>\n    ");
	    Base64.encode(signatureValue, 0, signatureValue.length, writer);
	    writer.write("\n  </SignatureValue>\n");
	
	    if (keyGen != null) {
	    	keyGen.write(writer);
	    }
	
	    synchronized (this) {
	        for (int i = 0; i < objects.size(); i++) {
	        	ObjectReference ref = objects.elementAt(i);
	            // External references appear only through their digest in SignedInfo; the content
	            // of the others is written here, after KeyInfo and inside Signature.
	            if (!ref.isExternal()) {
	                ref.writeObject(writer);
            } 
	        }
	   }
	   writer.write("</Signature>\n");
	}

	/**
	 * The whole call holds the instance lock, and the nested synchronized blocks re-enter it. A
	 * SafeTouchCanonicalizer is rejected only after SignedInfo has been built; callers using one
	 * need the overload that takes a data element.
	 */
	public synchronized void sign(PrivateKey pkey, Writer writer)
        throws IOException, InvalidKeyException, SignatureException, TransformException {

        Element signedInfo = createSignedInfoElement();

        if (c11r instanceof SafeTouchCanonicalizer) {
            throw new SignatureException("sign() method version incompatible with SafeTouch");
        }

        // all other canonicalizations, do the following
        byte[] canonicSignedInfo = CanonicalizeUtil.getCanonic(signedInfo,c11r);
        writeSignatureXml(pkey, writer, canonicSignedInfo, signedInfo);
    }
	
    /**
     * With a SafeTouchCanonicalizer, the canonical SignedInfo bytes are replaced by what buildTLV
     * makes from mainDataElement and those bytes, so the signature covers that result. With any
     * other canonicalizer, mainDataElement is not used.
     */
    public synchronized void sign(Element mainDataElement, PrivateKey pkey, Writer writer)
		throws IOException, InvalidKeyException, SignatureException, TransformException {

        Element signedInfo = createSignedInfoElement();

		//we treat SafeTouch as special
	    byte[] canonicSignedInfo = CanonicalizeUtil.getCanonic(signedInfo, c11r);
        if (c11r instanceof SafeTouchCanonicalizer) {
	        SafeTouchCanonicalizer safeTouch = (SafeTouchCanonicalizer) c11r;
	        canonicSignedInfo = safeTouch.buildTLV(mainDataElement,canonicSignedInfo);

		}            
        writeSignatureXml(pkey, writer, canonicSignedInfo, signedInfo);
	}

}
