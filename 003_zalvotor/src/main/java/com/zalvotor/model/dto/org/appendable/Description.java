/*
 * Holds one block of text for an appendable. The text is written to a ByteBuffer after the fields
 * handled by the Appendable base, and parse reads it back. Only the text goes on the wire; the
 * published flag is kept in memory alone. Equality and hashing combine the id with the text.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Publishable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Description extends Appendable implements Publishable  {
    private String text;
    private boolean published;

    @Override
    public DTOType getType() {
        return DTOType.DESCRIPTION;
    }

    @Override
    public int getAppendableTypeId() {
        return Type.DESCRIPTION.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The byte count returned by putString is added to the inherited dataLength before
        // commitSerialization runs.
        dataLength += buffer.putString(text);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        text = buffer.getString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * The boxed Boolean goes through the inherited toBoolean with false as the fallback, so the
     * primitive field never unboxes the argument directly.
     */
    public void setPublished(Boolean published) {
        this.published = toBoolean(published, false);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        Description that = (Description) o;

        // The published flag takes no part in equality, which keeps equals consistent with
        // hashCode.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), text);
    }
}
