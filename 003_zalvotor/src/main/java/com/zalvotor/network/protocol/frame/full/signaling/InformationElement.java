/*
 * Base of the typed values in a signaling frame. The base writes and reads the 3-byte header, and
 * each subclass handles the value and must set dataLength to its byte count.
 */
package com.zalvotor.network.protocol.frame.full.signaling;

import com.zalvotor.util.ByteBuffer;

/**
 * One typed value of a signaling frame: an 8-bit type, a 16-bit length, then dataLength bytes.
 */
public abstract class InformationElement {

    protected short dataLength;

    protected InformationElement() {
    }

    /**
     * Reads the type and length; the subclass reads the value after them.
     */
    protected InformationElement(ByteBuffer buffer) {
        // The type byte is read past and dropped, since the subclass already knows its type.
        buffer.get8bits();
        dataLength = (short) buffer.get16bits();
    }

    public abstract InformationElementType getType();

    public void serialize(ByteBuffer buffer) {
        buffer.put8bits(getType().getType());
        buffer.put16bits(dataLength);
    }
}
