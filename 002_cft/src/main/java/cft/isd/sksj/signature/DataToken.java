package cft.isd.sksj.signature;

import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.TransformerXML;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.DocumentInfo;

import com.taltavia.isd.sksj.core.SKSJException;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parsed signed or unsigned document with its display flags and attachments; instances are built
 * through create.
 */
public class DataToken implements DocumentInfo {
    private static final Logger logger = LoggerFactory.getLogger(DataToken.class);

    private String rawDocument;

    /**
     * create never sets this, so it stays false unless setDetached is called.
     */
    private boolean detached = false;
    private Document document;
    private Element root;
    private boolean displayable;
    private boolean signed;
    private boolean oldTypeXMLSigDoc;
    private String xslURI;
    private AttachmentToken[] attachmentTokens;
    /**
     * Holds only the last transformation failure; a later successful transform does not clear it.
     */
    private String error = "";

    /**
     * Returns the document as a string.
     *
     * @return the document
     */
    public String getRawDocument() {
        return rawDocument;
    }

    /**
     * Sets whether the signature is detached.
     *
     * @param detached <b>true</b> if the signature is detached, otherwise <b>false</b>
     */
    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /**
     * Returns whether the signature is detached.
     *
     * @return <b>true</b> if the signature is detached, otherwise <b>false</b>
     */
    public boolean isDetached() {
        return detached;
    }

    /**
     * Returns the document as XML.
     *
     * @return DOM document
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Returns the root element of the document.
     *
     * @return the root element of the document
     */
    public Element getRootElement() {
        return root;
    }

    /**
     * Returns whether the document requires confirmation.
     *
     * @return <b>true</b> if the document requires confirmation, otherwise <b>false</b>
     */
    public boolean isDisplayable() {
        return displayable;
    }

    /**
     * Returns whether the document is signed.
     *
     * @return <b>true</b> if the document is signed, otherwise <b>false</b>
     */
    public boolean isSigned() {
        return signed;
    }

    /**
     * Returns whether the document has an old XMLSig format.
     *
     * @return <b>true</b> if the document has an old XMLSig format, otherwise <b>false</b>
     */
    public boolean isOldTypeXMLSigDoc() {
        return oldTypeXMLSigDoc;
    }

    /**
     * Returns the XSLT transformation file used to display the document.
     *
     * @return the XSLT transformation file used to display the document
     */
    public String getXslURI() {
        return xslURI;
    }

    /**
     * Returns the attachments.
     *
     * @return the attachments
     */
    public AttachmentToken[] getAttaches() {
        return attachmentTokens;
    }

    /**
     * Sets the attachments.
     *
     * @param attaches the attachments
     */
    public void setAttaches(AttachmentToken[] attaches) {
        this.attachmentTokens = attaches;
    }

    /**
     * Returns the error description.
     *
     * @return the error description
     */
    public String getError() {
        return error;
    }

    /**
     * Returns the transformed document.
     *
     * @return the transformed document
     */
    public String getTransformedDocument() {
        try {
            return TransformerXML.transformByXSL(rawDocument, xslURI);
        } catch (Exception ex) {
            // The message is kept in error for the caller, and the exception is rethrown
            // unchecked.
            error = "Failed to transform document - " + ex.getMessage();
            logger.error(error);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public AttachmentInfo[] getAttachmentInfos() {
        // Returns the same array as getAttaches, which is null when create found no attachments
        // and none were supplied.
        return attachmentTokens;
    }

    @Override
    public void resolveAllAttachments() {
        if (attachmentTokens == null || attachmentTokens.length == 0) {
            return;
        }

        for (AttachmentToken token : attachmentTokens) {
            // Each token fetches and verifies its own file; failures are kept in the token, not
            // thrown.
            token.resolve();
        }
    }

    /**
     * Constructs the document information.
     *
     * @param doc XML documentElement as a string
     * @return the document information
     */
    public static DataToken create(String doc, AttachmentToken[] attaches) throws SKSJException {
        DataToken dataToken = new DataToken();

        // A null or empty string yields NoDocumentException. Any parse failure, including errors,
        // becomes XMLParseException.
        Document document = getDocumentFromString(doc);
        Element root = document.getDocumentElement();

        boolean isDisplayable = Utils.isConfirmRequired(root);
        boolean isSigned = Utils.signedDocument(root);
        boolean isOldTypeXMLSigDoc = Utils.oldTypeXMLSigDoc(root);
        String xslURI = Utils.getURI(document);

        try {
            // rawDocument holds only the main data node. If serializing it fails, the whole input
            // string is kept instead.
            dataToken.rawDocument = Utils.nodeToString(Utils.getMainData(root));
        } catch (TransformerException e) {
            dataToken.rawDocument = doc;
        }
        dataToken.document = document;
        dataToken.root = root;
        dataToken.displayable = isDisplayable;
        dataToken.signed = isSigned;
        dataToken.oldTypeXMLSigDoc = isOldTypeXMLSigDoc;
        dataToken.xslURI = xslURI;

        /* Извлечение информации о подписанных вложениях */
        if (isSigned) {
            // Each entry is read as {URI, digest algorithm, digest value} and must hold at least
            // three elements.
            List<String[]> attachInfos = Utils.getUriFromSignedXml(root);
            if (attachInfos.size() > 0) {
                // For a signed document, the attachments come only from the signature references,
                // and the attaches argument is ignored. With no references, the array stays null.
                dataToken.attachmentTokens = new AttachmentToken[attachInfos.size()];
                for (int i = 0; i < attachInfos.size(); i++) {
                    String[] attachInfo = attachInfos.get(i);

                    AttachmentToken attachmentToken = new AttachmentToken();
                    attachmentToken.setRemoteUri(attachInfo[0]);

                    attachmentToken.setDigestAlgorithm(attachInfo[1]);
                    attachmentToken.setDigestValue(attachInfo[2]);

                    dataToken.attachmentTokens[i] = attachmentToken;
                }
            }
        } else {
            // An unsigned document takes the caller's array as is, possibly null.
            dataToken.attachmentTokens = attaches;
        }

        return dataToken;
    }

    private static Document getDocumentFromString(String doc) throws SKSJException {
        if (doc != null && doc.length() != 0) {
            try {
                return Utils.stringToDocument(doc);
            } catch (Throwable e) {
                throw new SKSJException.XMLParseException(e);
            }
        } else {
            throw new SKSJException.NoDocumentException();
        }
    }
}
