/*
 * Wraps an opaque byte payload in a full frame of type 0x05 with subclass 0. The payload is
 * whatever follows the header, written as is.
 */
package com.zalvotor.network.protocol.frame.full;

import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.util.ByteBuffer;

/**
 * Carries the (encrypted) payload of a call (type 0x05): the rest of the datagram.
 */
public class ContainerFrame extends FullFrame {

    public static final int TYPE = 0x05;
    private final byte[] data;

    public ContainerFrame(short sourceCallNumber, boolean retransmitted, short destinationCallNumber, long timestamp,
                          short oSeqNo, short iSeqNo, byte[] data) {
        super(sourceCallNumber, retransmitted, destinationCallNumber, timestamp, oSeqNo, iSeqNo, TYPE, 0);
        this.data = data;
    }

    public ContainerFrame(byte[] data, int length) {
        super(data, length);
        // The body runs to the end of the datagram; for example, a 100-byte datagram leaves 88
        // bytes after the 12-byte header.
        this.data = buffer.getBytes(length - HEADER_LENGTH);
    }

    public byte[] getIncomingData() {
        return data;
    }

    @Override
    protected void serializeBody(ByteBuffer out) {
        out.putBytes(data);
    }
}
