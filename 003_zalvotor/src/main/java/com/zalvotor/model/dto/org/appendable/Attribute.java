/*
 * Holds a named attribute value with published and printable flags and moves it through the binary
 * buffer. serialize appends name, value and the two flags after the inherited appendable fields
 * and then calls commitSerialization; parse reads the same four values back in that order. The two
 * flag setters take boxed Booleans and pass them to the inherited toBoolean together with false.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Publishable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Attribute extends Appendable implements Publishable {

    private String name;
    private String value;
    private boolean published;
    private boolean printable;

    @Override
    public DTOType getType() {
        return DTOType.ATTRIBUTE;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.ATTRIBUTE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(value);
        // The flags follow the two strings; parse depends on this exact order.
        dataLength += buffer.putBoolean(published);
        dataLength += buffer.putBoolean(printable);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        value = buffer.getString();
        published = buffer.getBoolean();
        printable = buffer.getBoolean();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    @Override
    public void setPublished(Boolean published) {
        this.published = toBoolean(published, false);
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(Boolean printable) {
        this.printable = toBoolean(printable, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Attribute attribute = (Attribute) o;
        // Compares getId and all four own fields, the same set hashCode hashes, so the two stay
        // consistent.
        return Objects.equals(getId(), attribute.getId()) &&
                Objects.equals(name, attribute.name) &&
                Objects.equals(value, attribute.value) &&
                this.published == attribute.published &&
                this.printable == attribute.printable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, value, published, printable);
    }
}
