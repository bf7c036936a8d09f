package com.taltavia.isd.sksj.api;

/**
 * Result of a batch signature: the number of documents that failed, and one token per document.
 */
public interface ISignedDataList {
   int getStatus();

   ISignedDataToken[] getTokens();
}
