package com.taltavia.xml.dsig;

import com.taltavia.dom.util.ToXMLVisitor;
import com.taltavia.dom.util.TreeTraversal;
import com.taltavia.xml.dsig.transform.TransformC14NExclusive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of XMLSignature in http://www.w3.org/2000/09/xmldsig#
 */
public class XMLSignature200009 extends XSignature {
  private static final Logger log = LoggerFactory.getLogger(XMLSignature200009.class);
  /**
   * XML digital signature namespace used for the Signature element and references.
   */
  public static final String XMLDSIG_NAMESPACE_200009 =  "http://www.w3." + "org/2000/09/xmldsig#";
  /**
   * Construct an XMLSignature.
   */
  public XMLSignature200009() {
    super(XMLDSIG_NAMESPACE_200009);
  }

  /**
   * Creates a SignedInfo element inside a new Signature element.
   * @return element
   */
  @Override
  protected Element createSignedInfo() {
    Element signedInfoElement = null;
    // Only the returned SignedInfo is used by sign. That method writes its own Signature start
    // tag, so this parent element is never serialized.
    Element elem = factory.createElement("Signature");
    elem.setAttribute("xmlns", XMLDSIG_NAMESPACE_200009);
    signedInfoElement = factory.createElementNS(XMLDSIG_NAMESPACE_200009, "SignedInfo");
    elem.appendChild(signedInfoElement);
    return signedInfoElement;
  }

  /**
   * Default implementation of transforms and digest.
   * @param is data
   * @param signedUrl uri
   * @return object reference
   */
  @Override
  public ObjectReference createObjectReference(byte[] is, String signedUrl) {
    CustomObjectReference objRef = new CustomObjectReference.General(is, signedUrl);
    // Set default parameters
    objRef.setDigestMethod(defaultDigester);
    objRef.setDefaultTransformer(new TransformC14NExclusive());
    objRef.setDefaultXmldsigNamespace(XMLDSIG_NAMESPACE_200009);
    return objRef;
  }

  /**
   * Default implementation of transforms and digest.
   * Support embeded!
   * @param embeded embeded
   * @param node node
   * @param signedUrl if external - url, if embeded - name
   * @return object reference
   */
  @Override
  public ObjectReference createObjectReference(boolean embeded, Node node, String signedUrl) {
    CustomObjectReference objRef = null;
    if (embeded) {
      // Only embedded names are URL-decoded, using the platform default charset. External URLs are
      // passed as given.
      objRef = new CustomObjectReference.EmbededDOMXML(node, URLDecoder.decode(signedUrl));
    } else {
      if (node.getNodeType() == Node.DOCUMENT_NODE) {
        objRef = new CustomObjectReference.ExternalDOMXML((Document) node, signedUrl);
      } else {
        // For a non-document node the whole owner document is referenced, not just the node.
        objRef = new CustomObjectReference.ExternalDOMXML(node.getOwnerDocument(), signedUrl);
      }
    }
    objRef.setDigestMethod(defaultDigester);
    objRef.setDefaultTransformer(new TransformC14NExclusive());
    objRef.setDefaultXmldsigNamespace(XMLDSIG_NAMESPACE_200009);
    return objRef;
  }

  /**
   * Signs the Data objects using xmlsec algorithms and this XMLSignatures
   * CanonicalizationMethod and SignatureMethod.  The resulting signed
   * XMLSignatures data is written to <code>os</code>.
   */
  @Override
  public synchronized void sign(PrivateKey key, Writer os)
           throws IOException, InvalidKeyException, SignatureException, TransformException {
    // Form the SignedInfo object
    Element signedInfoElement = createSignedInfo();
    // These whitespace text nodes are inside SignedInfo when it is canonicalized, so they are part
    // of the signed bytes.
    signedInfoElement.appendChild(factory.createTextNode("\n    "));
    Element cer = factory.createElement("CanonicalizationMethod");
    // The check runs after createSignedInfo, so a missing canonicalizer still throws unchecked
    // before anything is written.
    if (c11r == null) {
      throw new RuntimeException("You must specify a CanonicalizationMethod in this implementation.");
    }
    cer.setAttribute("Algorithm", c11r.getURI());
    signedInfoElement.appendChild(cer);
    signedInfoElement.appendChild(factory.createTextNode("\n    "));
    Element me = factory.createElement("SignatureMethod");
    if (signatureMethod == null) {
      throw new RuntimeException("You must specify a SignatureMethod.");
    }
    me.setAttribute("Algorithm", signatureMethod.getURI());
    signedInfoElement.appendChild(me);
    signedInfoElement.appendChild(factory.createTextNode("\n    "));

    // At least one reference is required; the same list is walked again after signing to write the
    // objects.
    if (objects == null || objects.size() == 0) {
      throw new RuntimeException("No Reference instances");
    }
    for (int i = 0, sz = objects.size(); i < sz; i++) {
      CustomObjectReference objRef = (CustomObjectReference) objects.elementAt(i);
      Element objElement = objRef.createObjectReferenceElement(factory);
      signedInfoElement.appendChild(objElement);
      signedInfoElement.appendChild(i == objects.size() - 1 ?
              factory.createTextNode("\n  ") : factory.createTextNode("\n    "));
    }
    // Canonicalize and sign the SignedInfo element
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Canonicalization and signing finish before any output, so a failure here leaves the Writer
    // untouched.
    c11r.canonicalize(new Infoset(signedInfoElement), baos);
    if (log.isDebugEnabled()) {
      log.debug("sign:Canonical data = [" + baos + "]");
    }

    signatureMethod.initSign(key);
    signatureMethod.update(baos.toByteArray());
    byte[] signatureValue = signatureMethod.sign();

    //<Signature xmlns="http://www.w3.org/2000/09/xmldsig#">
    os.write("<Signature xmlns=\"");
    os.write(XMLDSIG_NAMESPACE_200009);
    os.write("\">\n  ");
    // Write the SignedInfo
    try {
      new TreeTraversal(new ToXMLVisitor(os)).traverse(signedInfoElement);
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    os.write("\n");

    // Write the SignatureValue
    os.write("  <SignatureValue>\n    ");
    Base64.encode(signatureValue, 0, signatureValue.length, os);
    os.write("\n  </SignatureValue>\n");
    // Write the KeyValue
    if (keyGen != null) {
      keyGen.write(os);
    }
    // Write the signed objects
    for (int i = 0; i < objects.size(); i++) {
      CustomObjectReference objRef = (CustomObjectReference) objects.elementAt(i);
      // Write for all nonexternal objects
      if (!objRef.isExternal()) {
        objRef.writeObject(os);
      }
    }
    os.write("</Signature>\n");
  }

}
