/*
 * Holds a refusal reason as UTF-8 text. Its data length is the text's byte count, set from the
 * string or read from the header by the superclass, and serialize writes the header and then those
 * bytes.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Why a registration or call was refused, as UTF-8 text.
 */
public class Cause extends InformationElement {
    public static final byte TYPE = (byte) 22;
    private final String text;

    public Cause(String text) {
        this.text = text;
        dataLength = (short) text.getBytes(StandardCharsets.UTF_8).length;
    }

    public Cause(ByteBuffer buffer) {
        super(buffer);
        // Takes exactly dataLength bytes, so a header whose length exceeds the rest of the buffer
        // makes getBytes throw.
        text = new String(buffer.getBytes(dataLength), StandardCharsets.UTF_8);
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.CAUSE;
    }

    public String getCause() {
        return text;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.putBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
