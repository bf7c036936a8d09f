package com.taltavia.xml.dsig;

/**
 * Signature verification error of the detached (Manifest) form, carrying its cause.
 */
public class SignatureVerifyExceptionEx extends SignatureVerifyException {

    public SignatureVerifyExceptionEx(String mes, Throwable cause) {
        super(mes, cause);
    }
}
