/*
 * Holds one numbered piece of a content's bytes as a DATA_CHUNK DTO, tied to its content by a
 * string id. serialize writes the inherited id fields, then the length-prefixed byte array, the
 * chunk number as a varint and the content id string, and then commits. parse must read these back
 * in exactly that order.
 */
package com.zalvotor.model.dto.cms;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that represents one chunk of the data of a content, identified by the content id and the chunk number.
 * This class extends class {@link DTOWithId}
 */
public class DataChunk extends DTOWithId {

    private String contentId;
    private int chunkId;
    private byte[] chunkData;
    /**
     * This transmission flag is kept out of serialization and out of equals and hashCode. The
     * AtomicBoolean makes each get and set atomic across threads.
     */
    private final AtomicBoolean transmitted = new AtomicBoolean(false);

    @Override
    public DTOType getType() {
        return DTOType.DATA_CHUNK;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putBytesWithSizeInfo(chunkData);
        dataLength += buffer.putVarInt(chunkId);
        dataLength += buffer.putString(contentId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        chunkData = buffer.getBytesWithSizeInfo();
        chunkId = (int) buffer.getVarInt();
        contentId = buffer.getString();
    }

    public byte[] getChunkData() {
        return chunkData;
    }

    public void setChunkData(byte[] chunk) {
        this.chunkData = chunk;
    }

    public int getChunkId() {
        return chunkId;
    }

    public void setChunkId(int chunkId) {
        this.chunkId = chunkId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public boolean isTransmitted() {
        return transmitted.get();
    }

    public void setTransmitted(boolean state) {
        transmitted.set(state);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        DataChunk dataChunk = (DataChunk) o;
        // deepEquals compares array contents rather than references, and hashCode uses
        // Arrays.hashCode to match. Two chunks whose bytes are equal but held in separate arrays
        // are therefore equal and hash alike.
        return Objects.equals(getId(), dataChunk.getId()) &&
                chunkId == dataChunk.chunkId &&
                Objects.equals(contentId, dataChunk.contentId) &&
                Objects.deepEquals(chunkData, dataChunk.chunkData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), contentId, chunkId, Arrays.hashCode(chunkData));
    }
}
