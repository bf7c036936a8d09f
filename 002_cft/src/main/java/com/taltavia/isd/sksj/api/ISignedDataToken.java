package com.taltavia.isd.sksj.api;

/**
 * One signed document: its error code (0 on success), whether it was displayable, and the signed
 * XML (null on error).
 */
public interface ISignedDataToken {
   int getError();

   boolean isDisplayable();

   String getSignedData();
}
