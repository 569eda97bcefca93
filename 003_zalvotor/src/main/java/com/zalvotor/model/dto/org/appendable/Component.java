/*
 * Holds a componentId with an integer count and a decimal unit and moves it through the binary
 * buffer. serialize writes componentId as a string, count as a varint and unit as a double after
 * the inherited appendable fields, then calls commitSerialization. parse reads them back in the
 * same order.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Component extends Appendable {

    private String componentId;
    private Integer count;
    private Double unit;

    @Override
    public DTOType getType() {
        return DTOType.COMPONENT;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.COMPONENT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(componentId);
        dataLength += buffer.putVarInt(count);
        dataLength += buffer.putDouble(unit);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        componentId = buffer.getString();
        // The varint is read as a long, cast to int and boxed into the Integer field.
        count = (int) buffer.getVarInt();
        unit = buffer.getDouble();
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Double getUnit() {
        return unit;
    }

    public void setUnit(Double unit) {
        // A null unit is stored as 0.0, so getUnit returns null only before any set or parse.
        this.unit = unit != null ? unit : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Component component = (Component) o;
        // count and unit are boxed, so Objects.equals compares their values rather than their
        // references.
        return Objects.equals(getId(), component.getId()) &&
                Objects.equals(componentId, component.componentId) &&
                Objects.equals(count, component.count) &&
                Objects.equals(unit, component.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), componentId, count, unit);
    }
}
