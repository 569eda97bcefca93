/*
 * Thrown by SignalingFrame.getInformationElement when the frame holds no element of the requested
 * type.
 */
package com.zalvotor.network.protocol.exception;

/**
 * A signaling frame has no information element of the asked type.
 */
public class InformationElementNotFoundException extends Exception {

    public InformationElementNotFoundException(String message) {
        super(message);
    }
}
