/*
 * Read-only attachment description: a name plus the digest algorithm and digest value, as strings.
 */
package com.taltavia.isd.sksj.api;

public interface IAttachmentInfo {
   String getName();

   String getDigestAlgorithm();

   String getDigestValue();
}
