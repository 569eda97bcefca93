/*
 * Adds a name and a description to a stored object's id fields, written and read as two strings
 * right after what DTOWithId handles. It never calls commitSerialization itself. Each concrete
 * subclass calls it once after its own fields, so serialize here only adds to dataLength.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * A stored object with a name and a description, written after the id fields.
 */
public abstract class DTOWithName extends DTOWithId {

    private String name;
    private String description;

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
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

    /**
     * The name, as the screens print a unit or a type in their texts.
     */
    @Override
    public String toString() {
        // Null while no name has been set.
        return name;
    }
}
