/*
 * Carries a string in a full frame of type 0x07 with subclass 0. It is encoded as UTF-8 with no
 * length prefix or terminator, so the text always takes up the whole body.
 */
package com.zalvotor.network.protocol.frame.full;

import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.util.ByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * A text notification within a call (type 0x07), UTF-8 to the end of the datagram.
 */
public class TextFrame extends FullFrame {

    public static final int TYPE = 0x07;
    private final String text;

    public TextFrame(short sourceCallNumber, boolean retransmitted, short destinationCallNumber, long timestamp,
                     short oSeqNo, short iSeqNo, String text) {
        super(sourceCallNumber, retransmitted, destinationCallNumber, timestamp, oSeqNo, iSeqNo, TYPE, 0);
        this.text = text;
    }

    public TextFrame(byte[] data, int length) {
        super(data, length);
        // All bytes after the header are text; for example, a 20-byte datagram yields 8 bytes to
        // decode.
        this.text = new String(buffer.getBytes(length - HEADER_LENGTH), StandardCharsets.UTF_8);
    }

    public String getText() {
        return text;
    }

    @Override
    protected void serializeBody(ByteBuffer out) {
        out.putBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
