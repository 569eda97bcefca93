/*
 * A key and value string pair on top of an id. It serializes key then value after the inherited
 * fields and compares by id, key and value.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Property extends DTOWithId {
    private String key;
    private String value;

    public Property() {}

    @Override
    public DTOType getType() {
        return DTOType.PROPERTY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Inherited fields first, then key and value. parse reads them in this same order.
        super.serialize(buffer);
        this.dataLength += buffer.putString(key);
        this.dataLength += buffer.putString(value);
        // Commits after both strings are counted into dataLength.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.key = buffer.getString();
        this.value = buffer.getString();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Property property = (Property) o;
        // hashCode hashes the same three values as this comparison.
        return Objects.equals(this.getId(), property.getId()) &&
                Objects.equals(key, property.key) &&
                Objects.equals(value, property.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getId(), key, value);
    }
}
