/*
 * Holds a one-byte version number. The constructor for sending sets the data length to 1, the
 * buffer constructor reads one byte after the base header, and serialize writes the header and
 * then that byte.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

public class Version extends InformationElement {
    public static final byte TYPE = (byte) 11;
    private final short version;

    public Version(short version) {
        this.version = version;
        dataLength = 1;
    }

    public Version(ByteBuffer buffer) throws Exception {
        super(buffer);
        try {
            version = buffer.get8bits();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.VERSION;
    }

    /**
     * Stored as a short but returned as an int; serialize still writes it through put8bits as the
     * single byte that dataLength 1 declares.
     */
    public int getVersion() {
        return version;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.put8bits(version);
    }

    @Override
    public String toString() {
        return String.format("Version(version=%d)", version);
    }
}
