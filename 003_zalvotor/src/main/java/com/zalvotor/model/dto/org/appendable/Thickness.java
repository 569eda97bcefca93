/*
 * Holds a thickness value with the id of its measurement unit as an Appendable. serialize writes
 * the base fields, then the value as a double and the unit id as a string. parse must read them
 * back in exactly that order, since fields are read by position. Equality and hashing cover the
 * inherited id and both fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Thickness extends Appendable {
    private Double thickness;
    private String measurementUnitId;

    public Thickness() {
    }

    @Override
    public DTOType getType() {
        return DTOType.THICKNESS;
    }

    @Override
    public int getAppendableTypeId() {
        return Appendable.Type.THICKNESS.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // thickness has no default, so it must be set before serializing. The double is written
        // before the unit id, matching parse.
        dataLength += buffer.putDouble(thickness);
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.thickness = buffer.getDouble();
        this.measurementUnitId = buffer.getString();
    }

    public Double getThickness() {
        return thickness;
    }

    public void setThickness(Double thickness) {
        this.thickness = thickness;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Thickness th = (Thickness) o;
        // Instances match when the inherited id, the value and the unit id all match, the same set
        // that hashCode uses.
        return Objects.equals(getId(), th.getId()) &&
            Objects.equals(thickness, th.thickness) &&
            Objects.equals(measurementUnitId, th.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), thickness, measurementUnitId);
    }
}
