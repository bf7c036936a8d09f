package cft.isd.ui.view.api;

/** A document as the signature view shows it. */
public interface DocumentInfo {
    String getRawDocument();

    String getXslURI();

    /** The document through its XSL stylesheet. */
    String getTransformedDocument();

    AttachmentInfo[] getAttachmentInfos();

    void resolveAllAttachments();
}
