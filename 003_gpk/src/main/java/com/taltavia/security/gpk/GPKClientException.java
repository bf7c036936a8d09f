package com.taltavia.security.gpk;

/**
 * Error of the GPK device or of the native library provider-ftc, with the code it reported.
 */
public class GPKClientException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    public GPKClientException(String msg, int errCode) {
        super(msg + " (errCode=" + errCode + ")");
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
