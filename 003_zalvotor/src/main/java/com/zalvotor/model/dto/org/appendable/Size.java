/*
 * Holds a name and a description for an appendable, written to a ByteBuffer after the Appendable
 * base fields. parse reads them back in the same order. Equality and hashing combine the id with
 * both strings.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Size extends Appendable  {
    private String name;
    private String description;

    @Override
    public DTOType getType() {
        return DTOType.SIZE;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.SIZE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Each putString byte count is added to the inherited dataLength before
        // commitSerialization. The name must stay first to match parse.
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Size size = (Size) o;

        return Objects.equals(getId(), size.getId()) &&
                Objects.equals(name, size.name) &&
                Objects.equals(description, size.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description);
    }
}
