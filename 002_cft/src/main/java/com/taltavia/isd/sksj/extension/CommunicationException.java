package com.taltavia.isd.sksj.extension;

/**
 * A message that the native-messaging framing can't carry.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }
}
