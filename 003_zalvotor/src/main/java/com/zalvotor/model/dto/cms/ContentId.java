package com.zalvotor.model.dto.cms;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * Class that identifies a content by its id and timestamp, in text form "id&amp;timestamp".
 * This class extends class {@link AbstractDTO}
 */
public class ContentId extends AbstractDTO {

    private RID contentId;
    private long timestamp;

    public ContentId() {
        super();
    }

    /**
     * Expects "id&timestamp" and splits only at the first '&'. With no '&', tmp[1] throws
     * ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException. For example,
     * "abc&1700" gives id "abc" and timestamp 1700.
     */
    public ContentId(String id) {
        super();
        String[] tmp = id.split("&", 2);
        contentId = new RID(tmp[0]);
        timestamp = Long.parseLong(tmp[1]);
    }

    @Override
    public DTOType getType() {
        return DTOType.CONTENT_ID;
    }

    /**
     * The RID is written without its own DTO header, so parse must use parseHeadless to match.
     */
    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += contentId.serializeHeadless(buffer);
        dataLength += buffer.put64bits(timestamp);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        contentId = (new RID()).parseHeadless(buffer);
        timestamp = buffer.get64bits();
    }

    /**
     * Throws NullPointerException if called before an id has been set or parsed.
     */
    public String getContentId() {
        return contentId.toString();
    }

    public void setContentId(String contentId) {
        this.contentId = new RID(contentId);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Produces the same "id&timestamp" form that the String constructor accepts.
     */
    @Override
    public String toString() {
        return getContentId() + "&" + timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ContentId contentId1 = (ContentId) o;
        return timestamp == contentId1.timestamp &&
                Objects.equals(contentId, contentId1.contentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentId, timestamp);
    }
}
