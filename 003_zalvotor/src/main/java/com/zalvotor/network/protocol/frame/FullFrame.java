/*
 * Holds the 12-byte header shared by every full frame and converts it to and from bytes. One
 * constructor builds an outgoing frame from field values and leaves buffer null. The other copies
 * a received datagram, reads the header and leaves buffer positioned at the body for the subclass
 * constructor to finish. serialize writes the header and then calls the subclass's serializeBody.
 * The retransmit fields and the request id are local bookkeeping and never go on the wire.
 */
package com.zalvotor.network.protocol.frame;

import com.zalvotor.network.protocol.Constants;
import com.zalvotor.util.ByteBuffer;

import java.util.Arrays;

/**
 * A frame with the full 12-byte header: the full-frame bit and 15-bit source call number, the
 * retransmitted bit and 15-bit destination call number, a 32-bit timestamp, the 8-bit outbound
 * and inbound sequence numbers, the frame type and its subclass. It also keeps the sender's
 * retransmission bookkeeping.
 */
public abstract class FullFrame extends Frame {

    public static final int HEADER_LENGTH = 12;

    private final short sourceCallNumber;
    /**
     * This is the only mutable header field, changed through setRetransmitted. It becomes the top
     * bit of the destination word.
     */
    private boolean retransmitted;
    private final short destinationCallNumber;
    private final long timestamp;
    private final short oSeqNo;
    private final short iSeqNo;
    private final int frameType;
    private final int subclass;

    /**
     * The body of a received frame, positioned after the header.
     */
    protected final ByteBuffer buffer;

    /**
     * Set when the object is created, so on a received frame it holds the local arrival time in
     * milliseconds, not the sender's timestamp.
     */
    private final long localTimestamp = System.currentTimeMillis();
    private long nextRetransmitTimestamp;
    private int retransmitCount;
    private long requestId;

    protected FullFrame(short sourceCallNumber, boolean retransmitted, short destinationCallNumber, long timestamp,
                        short oSeqNo, short iSeqNo, int frameType, int subclass) {
        this.sourceCallNumber = sourceCallNumber;
        this.retransmitted = retransmitted;
        this.destinationCallNumber = destinationCallNumber;
        this.timestamp = timestamp;
        this.oSeqNo = oSeqNo;
        this.iSeqNo = iSeqNo;
        this.frameType = frameType;
        this.subclass = subclass;
        this.buffer = null;
    }

    protected FullFrame(byte[] data, int length) {
        // Copying only length bytes makes the buffer's capacity equal the datagram size, which
        // subclasses use to find where the body ends.
        buffer = new ByteBuffer(Arrays.copyOf(data, length));
        int source = buffer.get16bits();
        int destination = buffer.get16bits();
        // The top bit of each 16-bit word is a flag, so masking with 0x7FFF leaves the 15-bit call
        // number; for example, 0x8005 gives source 5.
        sourceCallNumber = (short) (source & 0x7FFF);
        retransmitted = (destination & 0x8000) != 0;
        destinationCallNumber = (short) (destination & 0x7FFF);
        timestamp = buffer.get32bits();
        oSeqNo = buffer.get8bits();
        iSeqNo = buffer.get8bits();
        frameType = buffer.get8bits();
        subclass = buffer.get8bits();
    }

    @Override
    public byte[] serialize() {
        ByteBuffer out = new ByteBuffer(HEADER_LENGTH);
        // The full-frame bit is always set on the way out. Source 5 goes out as 0x8005, and
        // destination 3 marked as retransmitted goes out as 0x8003.
        out.put16bits(0x8000 | sourceCallNumber);
        out.put16bits((retransmitted ? 0x8000 : 0) | destinationCallNumber);
        out.put32bits(timestamp);
        out.put8bits(oSeqNo);
        out.put8bits(iSeqNo);
        out.put8bits((short) frameType);
        out.put8bits((short) subclass);
        serializeBody(out);
        // Copying up to the position trims the result to the bytes actually written.
        return Arrays.copyOf(out.getBuffer(), out.getPosition());
    }

    protected abstract void serializeBody(ByteBuffer out);

    public short getSourceCallNumber() {
        return sourceCallNumber;
    }

    public short getDestinationCallNumber() {
        return destinationCallNumber;
    }

    public boolean isRetransmitted() {
        return retransmitted;
    }

    public void setRetransmitted(boolean retransmitted) {
        this.retransmitted = retransmitted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public short getOSeqNo() {
        return oSeqNo;
    }

    public short getISeqNo() {
        return iSeqNo;
    }

    public int getFrameType() {
        return frameType;
    }

    public int getSubclass() {
        return subclass;
    }

    public long getLocalTimestamp() {
        return localTimestamp;
    }

    public long getNextRetransmitTimestamp() {
        return nextRetransmitTimestamp;
    }

    public void updateNextRetransmitTimestamp() {
        // The timeout is counted from the moment of this call, not from the frame's creation.
        nextRetransmitTimestamp = System.currentTimeMillis() + Constants.FRAME_RETRANSMIT_TIMEOUT_IN_MS;
    }

    public int getRetransmitCount() {
        return retransmitCount;
    }

    public void incRetransmitCount() {
        retransmitCount++;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return String.format("%s(src=%d, dst=%d, ts=%d, subclass=%d)", getClass().getSimpleName(), sourceCallNumber,
                destinationCallNumber, timestamp, subclass);
    }
}
