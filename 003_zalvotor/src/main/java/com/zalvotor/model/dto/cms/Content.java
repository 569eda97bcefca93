/*
 * Abstract base for content DTOs that adds a one-byte content type code and a variable-length
 * chunk size after the id fields of DTOWithId. serialize and parse handle these two fields in the
 * same order. serialize does not call commitSerialization, so a concrete subclass appends its own
 * fields and then commits, as FileContent does. equals and hashCode both use the id, the type and
 * the chunk size.
 */
package com.zalvotor.model.dto.cms;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * Class that represents the Content data. Contains at list the type of content and size, the the possibility to extend
 * is also present. The object require 'id' property.
 * This class extends class {@link DTOWithId}
 */
public abstract class Content extends DTOWithId {

    /**
     * Enum of content types available in the store
     */
    public enum ContentType {
        NONE(0),
        TEXT(1),
        IMAGE(2),
        FILE(3);

        private final byte type;

        ContentType(int type) {
            this.type = (byte) type;
        }

        public byte getType() {
            return type;
        }

        /**
         * Maps a wire code back to a constant: null and any code outside 1 to 3 give NONE. For
         * example, fromType(2) is IMAGE, while fromType(0) or fromType(9) is NONE.
         */
        public static ContentType fromType(Short type) {
            if (type == null)
                return NONE;
            ContentType type1;
            switch (type) {
                case 1:
                    type1 = TEXT;
                    break;
                case 2:
                    type1 = IMAGE;
                    break;
                case 3:
                    type1 = FILE;
                    break;
                default:
                    type1 = NONE;
            }
            return type1;
        }
    }

    private ContentType contentType = ContentType.NONE;
    private int chunkSize = 0;

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The type goes out as its byte code through put8bits, and parse turns it back into a
        // constant with fromType.
        dataLength += buffer.put8bits((short) contentType.getType());
        dataLength += buffer.putVarInt(chunkSize);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        contentType = ContentType.fromType(buffer.get8bits());
        // getVarInt's result is cast to int to fit the field.
        chunkSize = (int) buffer.getVarInt();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Content content = (Content) o;
        return Objects.equals(getId(), content.getId()) &&
                chunkSize == content.chunkSize &&
                contentType == content.contentType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), contentType, chunkSize);
    }
}
