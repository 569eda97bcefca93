/*
 * Holds a color entry with a name, a description and a color code, and moves it through the binary
 * buffer. serialize writes the inherited appendable fields, then name, description and colorCode
 * as strings, and ends with commitSerialization; parse reads the three strings back in the same
 * order. getAppendableTypeId reports the COLOR code and getType the COLOR DTO type, and equals and
 * hashCode both use getId and the three strings.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Color extends Appendable {

    private String name;
    private String description;
    private String colorCode;

    @Override
    public DTOType getType() {
        return DTOType.COLOR;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.COLOR.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Changing the order of these three writes requires the same change in parse, or the
        // strings land in the wrong fields.
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(colorCode);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        colorCode = buffer.getString();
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

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Color color = (Color) o;
        return Objects.equals(getId(), color.getId()) &&
                Objects.equals(name, color.name) &&
                Objects.equals(description, color.description) &&
                Objects.equals(colorCode, color.colorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description, colorCode);
    }
}
