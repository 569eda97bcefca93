/*
 * Represents signaling frames as a full header followed by information elements, kept in an
 * EnumMap keyed by type. The received constructor walks the body up to the buffer's capacity,
 * parsing known elements through InformationElementType and skipping unknown ones. The outgoing
 * side collects elements with addInformationElement and writes them in serializeBody. The map
 * holds one element per type, so a second element of a type replaces the first. Output follows the
 * enum's declaration order, not insertion order.
 */
package com.zalvotor.network.protocol.frame.full.signaling;

import com.zalvotor.network.protocol.exception.InformationElementNotFoundException;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Cause;
import com.zalvotor.util.ByteBuffer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Registration and call signaling (type 0x06); the body is a sequence of information elements,
 * at most one of each type. Elements of an unknown type are skipped by their length.
 */
public class SignalingFrame extends FullFrame {

    public static final int TYPE = 0x06;
    private final Map<InformationElementType, InformationElement> elements = new EnumMap<>(InformationElementType.class);

    public SignalingFrame(short sourceCallNumber, boolean retransmitted, short destinationCallNumber, long timestamp,
                          short oSeqNo, short iSeqNo, SignalingFrameSubclass subclass) {
        super(sourceCallNumber, retransmitted, destinationCallNumber, timestamp, oSeqNo, iSeqNo, TYPE, subclass.getSubclass());
    }

    public SignalingFrame(byte[] data, int length) throws Exception {
        super(data, length);
        while (buffer.getPosition() < buffer.getCapacity()) {
            InformationElementType type = InformationElementType.fromType(buffer.get8bits());
            // The type is only peeked. Stepping back one byte leaves the buffer on the type byte,
            // which both the element constructor and the skip path read again.
            buffer.setPosition(buffer.getPosition() - 1);
            if (type != null) {
                addInformationElement(type.parse(buffer));
            } else {
                // An unknown element is skipped as its type byte, its 16-bit length and that many
                // bytes; for example, a length of 4 consumes 7 bytes in all.
                buffer.get8bits();
                buffer.getBytes(buffer.get16bits());
            }
        }
    }

    public SignalingFrameSubclass getSignalingSubclass() {
        // Null when the subclass code is not one that SignalingFrameSubclass lists.
        return SignalingFrameSubclass.fromSubclass(getSubclass());
    }

    public void addInformationElement(InformationElement element) {
        elements.put(element.getType(), element);
    }

    public boolean hasInformationElement(InformationElementType type) {
        return elements.containsKey(type);
    }

    public InformationElement getInformationElement(InformationElementType type)
            throws InformationElementNotFoundException {
        InformationElement element = elements.get(type);
        if (element == null) {
            throw new InformationElementNotFoundException(type + " not found in " + this);
        }
        return element;
    }

    /**
     * The text of the CAUSE element, or null without one.
     */
    public String getCause() {
        Cause cause = (Cause) elements.get(InformationElementType.CAUSE);
        return cause != null ? cause.getCause() : null;
    }

    @Override
    protected void serializeBody(ByteBuffer out) {
        elements.values().forEach(element -> element.serialize(out));
    }
}
