/*
 * Holds a content id, a long timestamp and a thumbnail flag for an appendable, written after the
 * Appendable base fields in that order. parse reads them back in the same order and must keep step
 * with serialize. Equality and hashing combine the id with all three values.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Picture extends Appendable {
    private String contentId;
    /**
     * Starts at 0 and is written as a raw 64-bit value, so 0 is stored on the wire when no
     * timestamp was set.
     */
    private long timestamp = 0;
    /**
     * The flag is public, so code can write it directly without going through setThumbnail.
     */
    public boolean thumbnail;

    @Override
    public DTOType getType() {
        return DTOType.PICTURE;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.PICTURE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(contentId);
        dataLength += buffer.put64bits(timestamp);
        dataLength += buffer.putBoolean(thumbnail);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        contentId = buffer.getString();
        timestamp = buffer.get64bits();
        thumbnail = buffer.getBoolean();
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        // The boxed Long goes through the inherited toLong with 0 as the fallback, which keeps the
        // field primitive.
        this.timestamp = toLong(timestamp, 0L);
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        Picture picture = (Picture) o;

        return Objects.equals(getId(), picture.getId()) &&
                timestamp == picture.timestamp &&
                thumbnail == picture.thumbnail &&
                Objects.equals(contentId, picture.contentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), contentId, timestamp, thumbnail);
    }
}
