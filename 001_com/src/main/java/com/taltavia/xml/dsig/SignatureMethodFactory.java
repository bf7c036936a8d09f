package com.taltavia.xml.dsig;

/**
 * Creates the signature method for a SignatureMethod Algorithm URI.
 */
public interface SignatureMethodFactory {

    SignatureMethod getInstance(String uri);
}
