/*
 * Holds the caller's 64-bit number as an information element whose data is always 8 bytes.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

/**
 * The number of the caller, in eight bytes.
 */
public class CallingNumber extends InformationElement {
    public static final byte TYPE = (byte) 2;
    private final long number;

    public CallingNumber(long number) {
        this.number = number;
        // Fixed at 8 to match the bytes that put64bits adds in serialize.
        dataLength = 8;
    }

    public CallingNumber(ByteBuffer buffer) {
        super(buffer);
        // Read only after super(buffer) has taken the header, so the position already sits at the
        // 8 data bytes.
        number = buffer.get64bits();
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.CALLING_NUMBER;
    }

    public long getNumber() {
        return number;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.put64bits(number);
    }
}
