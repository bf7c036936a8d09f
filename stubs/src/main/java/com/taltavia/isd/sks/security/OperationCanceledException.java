// Stand-in for the SKS crypto subsystem's exception (com.taltavia.isd.sks.security.OperationCanceledException): the user cancelled an operation.
package com.taltavia.isd.sks.security;

public class OperationCanceledException extends Exception {
}
