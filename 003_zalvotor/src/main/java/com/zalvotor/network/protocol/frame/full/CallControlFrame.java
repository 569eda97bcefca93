/*
 * Builds and reads call control frames, which are only the full header with type 0x04 and a
 * subclass such as HANGUP. serializeBody writes nothing, so an outgoing frame is exactly 12 bytes.
 * The received constructor reads no body either.
 */
package com.zalvotor.network.protocol.frame.full;

import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.util.ByteBuffer;

/**
 * Controls a call (type 0x04); it has no body.
 */
public class CallControlFrame extends FullFrame {

    public static final int TYPE = 0x04;

    public CallControlFrame(short sourceCallNumber, boolean retransmitted, short destinationCallNumber, long timestamp,
                            short oSeqNo, short iSeqNo, CallControlFrameSubclass subclass) {
        super(sourceCallNumber, retransmitted, destinationCallNumber, timestamp, oSeqNo, iSeqNo, TYPE, subclass.getSubclass());
    }

    public CallControlFrame(byte[] data, int length) {
        super(data, length);
    }

    public CallControlFrameSubclass getCallControlSubclass() {
        return CallControlFrameSubclass.fromSubclass(getSubclass());
    }

    @Override
    protected void serializeBody(ByteBuffer out) {
    }
}
