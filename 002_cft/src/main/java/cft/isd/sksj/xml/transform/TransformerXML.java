package cft.isd.sksj.xml.transform;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Shows a document through an XSL stylesheet.
 */
public class TransformerXML {

    /**
     * @param doc    XML text
     * @param xslUri absolute URI of the stylesheet, or a file name in SksjXslStorage's folder
     * @return the transformation's output
     */
    public static String transformByXSL(String doc, String xslUri) throws TransformerException {
        if (xslUri == null || xslUri.isEmpty()) {
            throw new TransformerException("no XSL stylesheet");
        }
        Source xsl = URI.create(xslUri).isAbsolute()
                ? new StreamSource(xslUri)
                : new StreamSource(SksjXslStorage.getPath().resolveSibling(xslUri).toFile());
        Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(doc)), new StreamResult(out));
        return out.toString();
    }
}
