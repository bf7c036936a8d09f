package com.taltavia.xml.dsig;

import org.w3c.dom.Element;

/**
 * Verification of an XML signature and the validity of its objects.
 */
public interface Verify {

    void verify(Element signature) throws SignatureVerifyException;

    boolean isValid();

    boolean getSignedInfoValidity();

    int getNumberOfObjects();

    boolean getObjectValidity(int objIndex);

    String getObjectMessage(int objIndex);

    int getObjectLocationType(int objIndex);

    String getObjectLocation(int objIndex);

    String getObjectType(int objIndex);
}
