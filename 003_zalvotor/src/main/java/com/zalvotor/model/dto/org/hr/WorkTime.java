/*
 * Holds one recorded work period for a member, with a start instant, an optional end instant and a
 * day-of-year number, and converts it to and from a ByteBuffer. serialize writes the superclass
 * data first, then start, end, dayOfYear and memberId in that order. parse reads them back in the
 * same order, so the two methods must change together. equals and hashCode compare the id from
 * getId() together with all four fields.
 */
package com.zalvotor.model.dto.org.hr;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.time.Instant;
import java.util.Objects;

public class WorkTime extends OrganizationObject {
    private String memberId;
    private Instant start;
    private Instant end;
    private int dayOfYear;

    @Override
    public DTOType getType() {
        return DTOType.WORK_TIME;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // start must be set before serialize, because toEpochMilli is called on it without a null
        // check.
        dataLength += buffer.put64bits(start.toEpochMilli());
        // A null end is written as 0. On reading, any value at or below 9999 ms after the epoch
        // also becomes null: for example 9999 gives null and 10000 gives an Instant.
        dataLength += buffer.put64bits(end != null ? end.toEpochMilli() : 0);
        dataLength += buffer.putVarInt(dayOfYear);
        dataLength += buffer.putString(memberId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.start = Instant.ofEpochMilli(buffer.get64bits());
        long endMs = buffer.get64bits();
        // small values (e.g. the 0 written for a missing end) mean no end time
        this.end = endMs > 9999L ? Instant.ofEpochMilli(endMs) : null;
        this.dayOfYear = (int) buffer.getVarInt();
        this.memberId = buffer.getString();
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public void setDayOfYear(int dayOfYear) {
        this.dayOfYear = dayOfYear;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        WorkTime workTime = (WorkTime) o;
        return Objects.equals(getId(), workTime.getId()) &&
                Objects.equals(memberId, workTime.memberId) &&
                Objects.equals(start, workTime.start) &&
                Objects.equals(end, workTime.end) &&
                (dayOfYear == workTime.dayOfYear);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), memberId, start, end, dayOfYear);
    }
}
