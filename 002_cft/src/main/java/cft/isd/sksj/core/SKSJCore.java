package cft.isd.sksj.core;

import com.taltavia.isd.sksj.core.SKSJException;

/**
 * The last error of the host, read by getErrCode/getErrText; after a reset it is a "no error"
 * value with code 0 and an empty text.
 */
public class SKSJCore {
    private static final SKSJException NO_ERROR = new SKSJException(0, "") {
    };

    private static volatile SKSJException lastError = NO_ERROR;

    public static void setLastError(SKSJException error) {
        lastError = error == null ? NO_ERROR : error;
    }

    public static void resetLastError() {
        lastError = NO_ERROR;
    }

    public static SKSJException getLastError() {
        return lastError;
    }
}
