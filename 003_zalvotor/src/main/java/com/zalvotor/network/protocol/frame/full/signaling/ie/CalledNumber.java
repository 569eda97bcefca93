/*
 * Carries one 64-bit number as an information element. Built from a value, it fixes the data
 * length at 8; built from a buffer, it lets the superclass read the header and then reads 8
 * big-endian bytes. serialize writes the header followed by those 8 bytes.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

/**
 * The number a call is made to, in eight bytes.
 */
public class CalledNumber extends InformationElement {
    public static final byte TYPE = (byte) 1;
    private final long number;

    public CalledNumber(long number) {
        this.number = number;
        dataLength = 8;
    }

    public CalledNumber(ByteBuffer buffer) {
        super(buffer);
        number = buffer.get64bits();
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.CALLED_NUMBER;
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
