package com.taltavia.xml.dsig;

/**
 * Raised when a Reference transform or canonicalization cannot be applied.
 */
public class TransformException extends Exception {

    public TransformException(String message) {
        super(message);
    }

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
