/*
 * Wraps a single tax value as an Appendable. serialize writes the base fields, then the value as a
 * double, and parse reads them back in that order. Equality and hashing use the inherited id plus
 * the value.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Tax extends Appendable {
    private Double tax;

    public Tax() {
    }

    @Override
    public DTOType getType() {
        return DTOType.TAX;
    }

    @Override
    public int getAppendableTypeId() {
        return Appendable.Type.TAX.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putDouble(this.tax);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.tax = buffer.getDouble();
    }

    public Double getTax() {
        return tax;
    }

    /**
     * Takes a primitive double, so the field is null only in its initial state. It stays null
     * until set or parsed, and serialize needs it set.
     */
    public void setTax(double tax) {
        this.tax = tax;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Tax t = (Tax) o;
        return Objects.equals(getId(), t.getId()) &&
            Objects.equals(tax, t.tax);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), tax);
    }
}
