/*
 * Holds a name, a description and integer points for an appendable, written after the Appendable
 * base fields in that order. parse reads them back in the same order, so the two methods must
 * change together. Each put call's byte count is added to the inherited dataLength before
 * commitSerialization. Equality and hashing combine the id with points, name and description.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Priority extends Appendable {
    private String name;
    private String description;
    private Integer points;

    @Override
    public DTOType getType() {
        return DTOType.PRIORITY;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.PRIORITY.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        // points is unboxed for putVarInt, so it must be set before serializing.
        dataLength += buffer.putVarInt(points);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        // After parse, points is never null; the var-int is narrowed to int.
        points = (int)buffer.getVarInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

        Priority priority = (Priority) o;

        return Objects.equals(getId(), priority.getId()) &&
                Objects.equals(points, priority.points) &&
                Objects.equals(name, priority.name) &&
                Objects.equals(description, priority.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), points, name, description);
    }
}
