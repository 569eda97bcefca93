/*
 * A named rating with a point count, placed in a tree by the id of its parent through the Treeable
 * interface. It serializes the parent id and points after the inherited name fields, and parse
 * reads them back in the same order. Equality covers the id, parent, points, name and description.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Rating extends DTOWithName implements Treeable {
    private String parentId;
    private Integer points;

    public Rating() {}

    @Override
    public DTOType getType() {
        return DTOType.RATING;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        this.dataLength += buffer.putString(parentId);
        // Points go out as a varint right after the parent id string.
        this.dataLength += buffer.putVarInt(points);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.parentId = buffer.getString();
        // The varint read back is cast to int before boxing into points.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Rating rating = (Rating) o;
        // hashCode uses the same five values, keeping it consistent with equals.
        return Objects.equals(this.getId(), rating.getId()) &&
                Objects.equals(parentId, rating.parentId) &&
                Objects.equals(points, rating.points) &&
                Objects.equals(this.getName(), rating.getName()) &&
                Objects.equals(this.getDescription(), rating.getDescription());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), parentId, points, this.getName(), this.getDescription());
    }
}
