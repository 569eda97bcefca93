/*
 * Carries one 64-bit long value as a DTO of type TIMESTAMP. serialize writes the inherited header
 * first, then the eight-byte value, adding its byte count to dataLength before
 * commitSerialization. parse reads them back in the same order, so the two methods must stay in
 * step.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * class that represents 64bit timestamp.
 * This class extends class {@link AbstractDTO}
 */
public class Timestamp extends AbstractDTO {

    private long timestamp;

    public Timestamp() {
    }

    public Timestamp(long t)
    {
        this.timestamp = t;
    }

    @Override
    public DTOType getType() {
        return DTOType.TIMESTAMP;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The byte count returned by put64bits is added to dataLength so that the length already
        // covers this field when commitSerialization runs.
        dataLength += buffer.put64bits(timestamp);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        timestamp = buffer.get64bits();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        // Because the getClass comparison is used, a subclass instance never equals a plain
        // Timestamp, and only the long value is compared.
        if (o == null || getClass() != o.getClass()) return false;
        Timestamp timestamp1 = (Timestamp) o;
        return timestamp == timestamp1.timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timestamp);
    }
}
