/*
 * Identifies a stored record by a bucket id and an offset, and converts between the text form
 * "#bucket:offset" and two varints. serialize and parse wrap the varints with the AbstractDTO
 * calls. The headless pair writes and reads only the two varints and skips those calls.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public final class RID extends AbstractDTO {
    // ATTRIBUTES
    private int bucketId;
    private long offset;

    // CONSTRUCTORS
    public RID() {
    }

    public RID(int bucketId, long offset) {
        this.bucketId = bucketId;
        this.offset = offset;
    }

    /**
     * A null string yields -1 for both fields, which toString turns back into null. "#12:345"
     * gives bucketId 12 and offset 345. A missing '#' throws IllegalArgumentException, and a
     * missing ':' or a non-numeric part throws from array indexing or from parseInt/parseLong.
     */
    public RID(String value) {
        if( value == null ) {
            bucketId = -1;
            offset = -1;
        } else {
            if (value.startsWith("#")) {
                value = value.substring(1);
                String[] tmp = value.split(":", 2);
                bucketId = Integer.parseInt(tmp[0]);
                offset = Long.parseLong(tmp[1]);
            } else {
                throw new IllegalArgumentException("The RID '" + value + "' is not valid");
            }
        }
    }

    /**
     * {@inheritDoc}
     * @return RID
     */
    @Override
    public DTOType getType() {
        return DTOType.RID;
    }

    // METHODS
    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength += buffer.putVarInt(bucketId);
        dataLength += buffer.putVarInt(offset);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        bucketId = (int) buffer.getVarInt();
        offset = buffer.getVarInt();
    }

    /**
     * Converts RID into byte stream without a header.
     * @param buffer to receive RID
     * @return data length
     */
    public short serializeHeadless(ByteBuffer buffer){
        // Returns the byte count of the two varints as a short. Unlike serialize, it calls neither
        // super.serialize nor commitSerialization.
        short dataLength;

        dataLength = buffer.putVarInt(bucketId);
        dataLength += buffer.putVarInt(offset);

        return dataLength;
    }

    /**
     * Reads a RID written without a header.
     * @param buffer to read RID from
     * @return RID
     */
    public RID parseHeadless(ByteBuffer buffer){
        // Overwrites this instance's fields and returns it, so the call can be chained on a new
        // RID().
        bucketId = (int) buffer.getVarInt();
        offset = buffer.getVarInt();

        return this;
    }

    // ACCESSORS

    public int getBucketId() {
        return bucketId;
    }

    public long getPosition() {
        return offset;
    }

    @Override
    public String toString() {
        // A bucketId of -1 marks an empty RID and prints as null. Any other value prints as
        // "#bucket:offset", for example "#12:345".
        return bucketId == -1 ? null : "#" + bucketId + ":" + offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RID rid = (RID) o;
        return bucketId == rid.bucketId && offset == rid.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucketId, offset);
    }
}
