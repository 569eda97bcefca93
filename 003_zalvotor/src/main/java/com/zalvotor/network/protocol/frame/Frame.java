/*
 * Base of all protocol frames; serialize yields the bytes of one datagram.
 */
package com.zalvotor.network.protocol.frame;

/**
 * A unit of the protocol as it goes into one datagram.
 */
public abstract class Frame {

    public abstract byte[] serialize();
}
