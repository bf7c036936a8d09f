package cft.isd.sksj.xml.signature;

import cft.isd.sksj.xml.signature.formats.appmod.AppmodSignatureImpl;
import cft.isd.sksj.xml.signature.formats.xstandard.XStandardSignatureImpl;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.isd.sksj.core.SKSJException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The signature format for new signatures (by id) and for a signed document (by its root).
 */
public class XMLSignatureFactory {

    public static XMLSignature getInstance(int id) throws SKSJException {
        if (id == XML_FORMAT.OLD_SKSB.getId()) {
            return AppmodSignatureImpl.newInstance();
        }
        if (id == XML_FORMAT.XSTANDARD.getId()) {
            return XStandardSignatureImpl.newInstance();
        }
        throw new SKSJException.IllegalArgumentException("signature format " + id + " is not supported");
    }

    /**
     * The appmod format owns documents whose root holds the Manifest, documents of the old
     * enveloping format and unsigned ones (it reports those as unsigned); any other signed
     * document is of the XStandard format.
     */
    public static XMLSignature getInstance(Element root) throws SKSJException {
        if (hasManifestChild(root) || Utils.oldTypeXMLSigDoc(root) || !Utils.signedDocument(root)) {
            return AppmodSignatureImpl.newInstance();
        }
        return getInstance(XML_FORMAT.XSTANDARD.getId());
    }

    private static boolean hasManifestChild(Element root) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "Manifest".equals(n.getLocalName())) {
                return true;
            }
        }
        return false;
    }
}
