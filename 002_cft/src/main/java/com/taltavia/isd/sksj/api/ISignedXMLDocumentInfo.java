/*
 * Signed XML document result: validity, the original document, an error description, and lists of
 * signatures and attachments.
 */
package com.taltavia.isd.sksj.api;

import java.util.List;

public interface ISignedXMLDocumentInfo {
   boolean isValid();

   String getOriginalDocument();

   String getErrorDescription();

   List<ISignatureInfo> getSignatures();

   List<IAttachmentInfo> getAttachments();
}
