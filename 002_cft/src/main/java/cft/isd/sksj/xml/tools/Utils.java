package cft.isd.sksj.xml.tools;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

/**
 * Document checks and conversions of the signature formats.
 */
public class Utils {
    private static final String STYLESHEET_PI = "xml-stylesheet";
    private static final String DEFAULT_LANG = "ru";

    /**
     * @return true when the certificate is given and now lies within its validity dates
     */
    public static boolean checkCertificateValidity(X509Certificate cert) {
        if (cert == null) {
            return false;
        }
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /**
     * A document with a display stylesheet is shown to the user for confirmation before signing.
     */
    public static boolean isConfirmRequired(Element root) {
        return getURI(root.getOwnerDocument()) != null;
    }

    /** A document is signed when it holds an XML signature (an element SignedInfo). */
    public static boolean signedDocument(Element root) {
        return root.getElementsByTagNameNS("*", "SignedInfo").getLength() > 0;
    }

    /** The old enveloping format: signed, but without a Manifest. */
    public static boolean oldTypeXMLSigDoc(Element root) {
        return signedDocument(root) && root.getElementsByTagNameNS("*", "Manifest").getLength() == 0;
    }

    /**
     * The display stylesheet: the href of an xml-stylesheet instruction, or else for a signed
     * document the xsl_uri of its signature properties; null when there is none.
     */
    public static String getURI(Document doc) {
        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && STYLESHEET_PI.equals(n.getNodeName())) {
                String href = pseudoAttribute(((ProcessingInstruction) n).getData(), "href");
                if (href != null) {
                    return href;
                }
            }
        }
        NodeList props = doc.getElementsByTagNameNS("*", "SignatureProperty");
        for (int i = 0; i < props.getLength(); i++) {
            NodeList xsl = ((Element) props.item(i)).getElementsByTagNameNS("*", "xsl_uri");
            if (xsl.getLength() > 0) {
                return xsl.item(0).getTextContent().trim();
            }
        }
        return null;
    }

    private static String pseudoAttribute(String data, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "\\s*=\\s*(['\"])(.*?)\\1").matcher(data);
        return m.find() ? m.group(2) : null;
    }

    /**
     * The data a signature covers: for an unsigned document the root itself; for a signed one the
     * first Object content that is neither signature properties nor a Manifest (appmod), else the
     * first element of the root that is no signature (XStandard's wrapper), else the root.
     */
    public static Element getMainData(Element root) {
        if (!signedDocument(root)) {
            return root;
        }
        NodeList objects = root.getElementsByTagNameNS("*", "Object");
        for (int i = 0; i < objects.getLength(); i++) {
            Element content = firstChildElement(objects.item(i));
            if (content != null && !isSignaturePart(content) && !"SignatureProperties".equals(content.getLocalName())) {
                return content;
            }
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && !isSignaturePart((Element) n)) {
                return (Element) n;
            }
        }
        return root;
    }

    private static boolean isSignaturePart(Element e) {
        return "Signature".equals(e.getLocalName()) || "Manifest".equals(e.getLocalName()) || "Object".equals(e.getLocalName());
    }

    private static Element firstChildElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String nodeToString(Node node) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    /**
     * The attachments a signed document names: each manifest reference to an outside URI as
     * {URI, digest algorithm URI, Base64 digest value}.
     */
    public static List<String[]> getUriFromSignedXml(Element root) {
        List<String[]> result = new ArrayList<>();
        NodeList manifests = root.getElementsByTagNameNS("*", "Manifest");
        for (int m = 0; m < manifests.getLength(); m++) {
            NodeList refs = ((Element) manifests.item(m)).getElementsByTagNameNS("*", "Reference");
            for (int i = 0; i < refs.getLength(); i++) {
                Element ref = (Element) refs.item(i);
                String uri = ref.getAttribute("URI");
                if (uri.isEmpty() || uri.startsWith("#")) {
                    continue;
                }
                NodeList method = ref.getElementsByTagNameNS("*", "DigestMethod");
                NodeList value = ref.getElementsByTagNameNS("*", "DigestValue");
                result.add(new String[]{uri,
                        method.getLength() == 0 ? null : ((Element) method.item(0)).getAttribute("Algorithm"),
                        value.getLength() == 0 ? null : value.item(0).getTextContent().replaceAll("\\s", "")});
            }
        }
        return result;
    }

    public static Document stringToDocument(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The stan attribute of a signed document's root: the language of the signature. */
    public static String makeStanValue(String lang) {
        return lang == null || lang.trim().isEmpty() ? DEFAULT_LANG : lang.trim();
    }

    /**
     * Puts the document's root into a new root {@code <Document stan="…">} and returns that
     * wrapper.
     */
    public static Element makeWrapperDoc(Document doc, String lang) {
        Element data = doc.getDocumentElement();
        Element wrapper = doc.createElement("Document");
        wrapper.setAttribute("stan", makeStanValue(lang));
        doc.replaceChild(wrapper, data);
        wrapper.appendChild(data);
        return wrapper;
    }
}
