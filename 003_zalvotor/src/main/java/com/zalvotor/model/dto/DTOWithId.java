/*
 * Serializable base DTO: serialize and parse extend AbstractDTO's versions by writing and reading
 * the id, then createdAt, updatedAt and createdBy. The other methods are plain accessors.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * Base of every stored object: its record id ("#bucket:offset"), the creation and last update
 * times in epoch milliseconds, and the user id of its creator, written right after the header.
 */
public abstract class DTOWithId extends AbstractDTO {

    private String id;
    private long createdAt;
    private long updatedAt;
    /**
     * The creator's user id; unlike the other three fields, the cached entities have no
     * counterpart for it.
     */
    private long createdBy;

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // The parent's part is written first, and each put's return value is added to dataLength.
        super.serialize(buffer);
        // No commitSerialization here; the concrete subclass calls it after its own fields.
        dataLength += buffer.putString(id);
        dataLength += buffer.putVarInt(createdAt);
        dataLength += buffer.putVarInt(updatedAt);
        dataLength += buffer.putVarInt(createdBy);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        // Reads in exactly the order serialize writes; changing only one side shifts every later
        // field.
        super.parse(buffer);
        id = buffer.getString();
        createdAt = buffer.getVarInt();
        updatedAt = buffer.getVarInt();
        createdBy = buffer.getVarInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String id() {
        return getId();
    }

    public RID rid() {
        // Builds a new RID from the id string on every call.
        return new RID(id);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }
}
