/*
 * Holds a 64-bit username as an eight-byte element. The long constructor sets the data length to 8
 * for sending, the buffer constructor reads the value after the base header, and serialize writes
 * the header and then the value.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

public class Username extends InformationElement {
    public static final byte TYPE = (byte) 6;
    private final long username;

    public Username(long username) {
        this.username = username;
        dataLength = 8;
    }

    /**
     * Any exception from the eight-byte read is rethrown as an IllegalArgumentException that wraps
     * it.
     */
    public Username(ByteBuffer buffer) throws Exception {
        super(buffer);
        try {
            username = buffer.get64bits();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.USERNAME;
    }

    public long getUsername() {
        return username;
    }


    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.put64bits(username);
    }

    @Override
    public String toString() {
        return String.format("Username(username=%d)", username);
    }
}
