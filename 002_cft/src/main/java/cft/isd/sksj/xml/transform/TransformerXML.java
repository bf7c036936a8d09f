package cft.isd.sksj.xml.transform;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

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
     * @param xslUri a bare file name in SksjXslStorage's folder; anything else is refused
     * @return the transformation's output
     */
    public static String transformByXSL(String doc, String xslUri) throws TransformerException {
        if (xslUri == null || xslUri.isEmpty()) {
            throw new TransformerException("no XSL stylesheet");
        }
        Path dir = SksjXslStorage.getPath().getParent();
        Path xsl = dir.resolve(xslUri);
        if (!dir.equals(xsl.getParent())) {
            throw new TransformerException("XSL stylesheet outside the XSL folder: " + xslUri);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.toFile()));
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(doc)), new StreamResult(out));
        return out.toString();
    }
}
