/*
 * Signals that a call could not be started, with a message.
 */
package com.zalvotor.network.protocol.exception;

/**
 * A call could not be started.
 */
public class CallException extends Exception {

    public CallException(String message) {
        super(message);
    }
}
