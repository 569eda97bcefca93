/*
 * Holds a text description with a memberId and moves it through the binary buffer: serialize
 * writes description and memberId after the inherited appendable fields and then calls
 * commitSerialization, and parse reads them back in that order. getLocalDateTime renders the
 * inherited creation time as readable text.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

public class Comment extends Appendable {

    private String description;
    private String memberId;

    @Override
    public int getAppendableTypeId() {
        return Type.COMMENT.getId();
    }

    @Override
    public DTOType getType() {
        return DTOType.COMMENT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(memberId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        description = buffer.getString();
        memberId = buffer.getString();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Treats getCreatedAt() as epoch milliseconds, the unit java.util.Date takes, and converts it
     * to the JVM's default time zone, so the same record prints differently on machines in
     * different zones. The pattern gives a two-digit day, two-digit month, four-digit year, then
     * 24-hour hours, minutes and seconds.
     */
    public String getLocalDateTime() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        LocalDateTime t = LocalDateTime.ofInstant(new Date(getCreatedAt()).toInstant(), ZoneId.systemDefault());
        return formatter.format(t);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Comment comment = (Comment) o;
        // equals and hashCode use only getId, description and memberId.
        return Objects.equals(getId(), comment.getId()) &&
                Objects.equals(description, comment.description) &&
                Objects.equals(memberId, comment.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), description, memberId);
    }
}
