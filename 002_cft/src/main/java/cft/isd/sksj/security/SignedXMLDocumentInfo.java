/*
 * Result of checking a signed XML document: an overall validity flag, the original document text,
 * an error description, and the signatures and attachments found. Setters fill it, and the two
 * lists only ever grow, because the array setters append to them.
 */
package cft.isd.sksj.security;

import com.taltavia.isd.sksj.api.IAttachmentInfo;
import com.taltavia.isd.sksj.api.ISignatureInfo;
import com.taltavia.isd.sksj.api.ISignedXMLDocumentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignedXMLDocumentInfo implements ISignedXMLDocumentInfo {
    private boolean valid;
    private String originalDocument;
    /**
     * Starts empty rather than null, and the setter keeps it that way.
     */
    private String errorDescription = "";
    private final List<ISignatureInfo> signatures = new ArrayList<ISignatureInfo>();
    private final List<IAttachmentInfo> attachments = new ArrayList<IAttachmentInfo>();

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getOriginalDocument() {
        return originalDocument;
    }

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public List<ISignatureInfo> getSignatures() {
        return signatures;
    }

    @Override
    public List<IAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setOriginalDocument(String originalDocument) {
        this.originalDocument = originalDocument;
    }

    public void setErrorDescription(String errorDescription) {
        // A null argument is stored as an empty string.
        this.errorDescription = errorDescription == null ? "" : errorDescription;
    }

    /**
     * Appends rather than replaces: a null or empty array leaves the list untouched, and calling
     * twice with the same array adds every element twice.
     */
    public void setSignatures(ISignatureInfo[] signatures) {
        if ((signatures == null) || (signatures.length == 0)) { return; }
        this.signatures.addAll(Arrays.asList(signatures)) ;
    }

    public void setAttachments(IAttachmentInfo[] attachments) {
        if ((attachments == null) || (attachments.length == 0)) { return; }
        this.attachments.addAll(Arrays.asList(attachments)) ;
    }
}
