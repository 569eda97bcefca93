/*
 * Carries a read request made of a timestamp, a limit, a record id string and the DTOType that id
 * refers to. It is written as varint, varint, 16-bit code and string, and parse reads the fields
 * back in that same order.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

public class GetRequest extends AbstractDTO {
    private long timestamp;
    private int limit;
    private String rid;
    private DTOType ridType;

    public GetRequest() {
    }

    public GetRequest(long timestamp, int limit, String rid, DTOType ridType) {
        this.timestamp = timestamp;
        this.limit = limit;
        this.rid = rid;
        this.ridType = ridType;
    }

    public GetRequest(long timestamp, int limit, String rid) {
        // Defaults ridType to GET_REQUEST when the caller gives none.
        this(timestamp, limit, rid, DTOType.GET_REQUEST);
    }

    @Override
    public DTOType getType() {
        return DTOType.GET_REQUEST;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        
        dataLength += buffer.putVarInt(timestamp);
        dataLength += buffer.putVarInt(limit);
        // Needs ridType to be set. The no-arg constructor leaves it null, so only an instance
        // built with a ridType, or one already parsed, can be serialized.
        dataLength += buffer.put16bits(ridType.getType());
        dataLength += buffer.putString(rid);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        timestamp = buffer.getVarInt();
        limit = (int) buffer.getVarInt();
        // The 16-bit value is cast to short to match DTOType's lookup keys. An unknown code makes
        // parse throw InvalidObjectException.
        ridType = DTOType.reverse((short) buffer.get16bits());
        rid = buffer.getString();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLimit() {
        return limit;
    }


    public String getRid() {
        return rid;
    }

    public DTOType getRidType() {
        return ridType;
    }
}
