/*
 * Holds three sizes and a measurement unit id for an appendable. They are written to a ByteBuffer
 * after the Appendable base fields and read back in the same order. serialize adds each put call's
 * byte count to the inherited dataLength and then calls commitSerialization. parse must read
 * length, width, height and unit id in exactly that order, or every later value is misread.
 * Equality and hashing combine the id with all four values.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Dimension extends Appendable {
    private double length;
    private double width;
    private double height;
    private String measurementUnitId;

    @Override
    public DTOType getType() {
        return DTOType.DIMENSION;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.DIMENSION.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The doubles go out as length, width, height, the same order parse reads them in.
        dataLength += buffer.putDouble(length);
        dataLength += buffer.putDouble(width);
        dataLength += buffer.putDouble(height);
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        length = buffer.getDouble();
        width = buffer.getDouble();
        height = buffer.getDouble();
        measurementUnitId = buffer.getString();
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Dimension dimension = (Dimension) o;

        // Objects.equals boxes the doubles, so the comparison follows Double.equals rather than
        // ==: NaN equals NaN, and 0.0 differs from -0.0.
        return Objects.equals(getId(), dimension.getId()) &&
                Objects.equals(length, dimension.length) &&
                Objects.equals(width, dimension.width) &&
                Objects.equals(height, dimension.height) &&
                Objects.equals(measurementUnitId, dimension.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), length, width, height, measurementUnitId);
    }

}
