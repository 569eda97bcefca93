package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.io.InvalidObjectException;
import java.math.BigDecimal;

/**
 * Base of every wire object: a 16-bit type tag, a 16-bit length, then the subclass fields; the
 * length counts only the bytes after the length field.
 */
public abstract class AbstractDTO {

    /**
     * contains the actual length of the length-value of the object at runtime
     * after serialize/parse method was called.
     */
    protected short dataLength = 0;

    /**
     * contains the buffer internal starting position in bytes of the dataLength
     * within the buffer
     */
    private int dataLengthPos;

    protected AbstractDTO() {
    }

    public void serialize(final ByteBuffer buffer) throws Exception {
        // Reset so a second serialize call does not add onto the previous length.
        this.dataLength = 0;
        buffer.put16bits(getType().getType());
        // Remember where the placeholder length sits so commitSerialization can overwrite it once
        // the body is written.
        this.dataLengthPos = buffer.getPosition();
        buffer.put16bits(this.dataLength);
    }

    public void parse(final ByteBuffer buffer) throws Exception {
        this.dataLength = (short) buffer.get16bits();
        // A length read as negative (above 32767 unsigned) is treated as zero rather than
        // rejected.
        if (this.dataLength < 0) {
            this.dataLength = 0;
        }
        // Reject a declared length that would run past the end of the buffer before any field is
        // read.
        if (buffer.getPosition() + this.dataLength > buffer.getCapacity()) {
            // we exceeding the capacity of the buffer with our data length
            throw new InvalidObjectException(
                    "Could not parse dto as dto size exceeds buffer capacity"
            );
        }
    }

    /**
     * Must run after all fields are written and dataLength summed, otherwise the placeholder zero
     * stays on the wire.
     */
    public void commitSerialization(ByteBuffer buffer) {
        // back to the dataLength position and commit dataLength
        buffer.put16bits(this.dataLength, this.dataLengthPos);
    }

    public short getDataLength() {
        return this.dataLength;
    }

    /**
     * @return the corresponding DTOType of the implementing dto
     */
    public abstract DTOType getType();

    public boolean hasValue(final String property) {
        return property != null && !property.isBlank();
    }

    /**
     * Zero counts as absent, so an id or amount of 0 reads as no value.
     */
    public boolean hasValue(long property) {
        return property != 0L;
    }
    
    /* --------------------------- java null to java primitive helper methods ------------------------------*/

    public Byte toByte(final Byte b, final int nullDefault) {
        return b != null ? b : (byte) nullDefault;
    }

    public boolean toBoolean(final Boolean b, final boolean nullDefault) {
        return b != null ? b : nullDefault;
    }

    public BigDecimal toDecimal(final BigDecimal d, final BigDecimal nullDefault) {
        return d != null ? d : nullDefault;
    }

    public Double toDouble(final Double d, final double nullDefault) {
        return d != null ? d : nullDefault;
    }

    public Integer toInteger(final Integer i, final int nullDefault) {
        return i != null ? i : nullDefault;
    }

    public Long toLong(final Long l, final long nullDefault) {
        return l != null ? l : nullDefault;
    }

    public Short toShort(final Short i, final short nullDefault) {
        return i != null ? i : nullDefault;
    }

}
