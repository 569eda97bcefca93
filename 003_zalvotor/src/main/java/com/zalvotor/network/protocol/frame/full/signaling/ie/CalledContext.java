/*
 * Carries a text as an information element. The string constructor records the text's UTF-8 byte
 * count as the data length. The buffer constructor lets the superclass read the header and then
 * takes exactly that many bytes. serialize writes the header first and then the same bytes, so the
 * length and the payload agree.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * The context a call asks for ("m" for a message call), as UTF-8 text.
 */
public class CalledContext extends InformationElement {
    public static final byte TYPE = (byte) 5;
    private final String text;

    public CalledContext(String text) {
        this.text = text;
        // Counted in UTF-8 bytes, not in characters.
        dataLength = (short) text.getBytes(StandardCharsets.UTF_8).length;
    }

    public CalledContext(ByteBuffer buffer) {
        super(buffer);
        text = new String(buffer.getBytes(dataLength), StandardCharsets.UTF_8);
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.CALLED_CONTEXT;
    }

    public String getContext() {
        return text;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.putBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
