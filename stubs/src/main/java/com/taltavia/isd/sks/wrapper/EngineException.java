// Stand-in for the SKS crypto engine's unchecked exceptions (com.taltavia.isd.sks.wrapper.EngineException); OperationCanceledException: the user cancelled an engine operation.
package com.taltavia.isd.sks.wrapper;

public class EngineException extends RuntimeException {

    public static class OperationCanceledException extends EngineException {
    }
}
