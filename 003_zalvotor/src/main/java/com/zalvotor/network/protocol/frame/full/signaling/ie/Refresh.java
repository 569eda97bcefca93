/*
 * Holds a 16-bit refresh value as a two-byte element, built from an int to send or read from a
 * buffer after the base header. It is written back with put16bits after that header.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

public class Refresh extends InformationElement {
    public static final byte TYPE = (byte) 19;
    private final int refresh;

    public Refresh(int refresh) {
        this.refresh = refresh;
        dataLength = 2;
    }

    /**
     * Only an IndexOutOfBoundsException from the read is rewrapped as an IllegalArgumentException;
     * any other exception passes through unchanged.
     */
    public Refresh(ByteBuffer buffer) throws Exception {
        super(buffer);
        try {
            refresh = buffer.get16bits();
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.REFRESH;
    }

    public int getRefresh() {
        return refresh;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.put16bits(refresh);
    }

    @Override
    public String toString() {
        return String.format("Refresh(refresh=%d)", refresh);
    }
}
