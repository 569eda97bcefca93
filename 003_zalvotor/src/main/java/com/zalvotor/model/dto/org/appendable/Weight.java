/*
 * Records a weight with the id of its measurement unit as an Appendable, using a layout of a
 * double followed by a string. serialize appends them after the inherited base fields and parse
 * consumes them in the same order, so reordering either method alone breaks the round trip.
 * Equality and hashing are built from the inherited id, the weight and the unit id.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Weight extends Appendable {
    private Double weight;
    private String measurementUnitId;

    public Weight() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WEIGHT;
    }

    @Override
    public int getAppendableTypeId() {
        return Appendable.Type.WEIGHT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // weight starts as null, so it must be set or parsed before serializing.
        dataLength += buffer.putDouble(weight);
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.weight = buffer.getDouble();
        this.measurementUnitId = buffer.getString();
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Weight w = (Weight) o;
        // Double values compare through Double.equals, so 0.0 and -0.0 are unequal here while two
        // NaN values are equal.
        return Objects.equals(getId(), w.getId()) &&
            Objects.equals(weight, w.weight) &&
            Objects.equals(measurementUnitId, w.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), weight, measurementUnitId);
    }
}
