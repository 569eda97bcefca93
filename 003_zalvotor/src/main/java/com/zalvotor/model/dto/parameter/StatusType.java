/*
 * Describes a status as a node in a tree of statuses, carrying a point value. After the name
 * fields it writes the parent id and then the points as a variable-length integer, and parse reads
 * them in that order. Null points are written as 0 and come back as 0.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

/**
 * A named status in a tree of statuses, worth a number of points; null points go out as 0.
 */
public class StatusType extends DTOWithName implements Treeable {
    private String parentId;
    private Integer points;

    @Override
    public DTOType getType() {
        return DTOType.STATUS_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        this.dataLength += buffer.putString(parentId);
        this.dataLength += buffer.putVarInt(toInteger(points, 0));
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.parentId = buffer.getString();
        // The long from getVarInt is cast down to int before boxing.
        this.points = (int) buffer.getVarInt();
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }
}
