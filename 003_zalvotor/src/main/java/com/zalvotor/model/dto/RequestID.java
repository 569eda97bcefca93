/*
 * Wraps one long request id. The id is written and read as a single varint between the AbstractDTO
 * calls, and instances compare by that id alone.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class RequestID extends AbstractDTO {
    private long requestId;

    public RequestID() {
    }

    public RequestID(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public DTOType getType() {
        return DTOType.REQUEST_ID;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength += buffer.putVarInt(requestId);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        requestId = buffer.getVarInt();
    }

    public long getRequestId() {
        return requestId;
    }

    /**
     * equals and hashCode use requestId, so changing it while the object sits in a hash-based
     * collection leaves the object filed under its old hash.
     */
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RequestID requestID = (RequestID) o;
        return requestId == requestID.requestId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestId);
    }
}
