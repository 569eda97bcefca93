/*
 * Holds a member's total hours for one month and converts memberId, hours and month to and from a
 * ByteBuffer after the AbstractDTO data, in that order in both directions. equals and hashCode
 * compare the three fields, with hours compared through Double.compare.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.time.Month;
import java.util.Objects;

public class WorkTimeReport extends AbstractDTO {
    private String memberId;
    private double hours;
    private Month month;

    @Override
    public DTOType getType() {
        return DTOType.WORK_TIME_REPORT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(memberId);
        dataLength += buffer.putDouble(hours);
        // month must be set before serialize. It is written as 1 to 12 in one 8-bit value, and
        // Month.of in parse rejects anything else with DateTimeException.
        dataLength += buffer.put8bits((short) month.getValue());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.memberId = buffer.getString();
        this.hours = buffer.getDouble();
        this.month = Month.of(buffer.get8bits());
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WorkTimeReport that = (WorkTimeReport) o;
        // Double.compare treats NaN as equal to NaN and separates 0.0 from -0.0, which matches the
        // boxed Double used by Objects.hash.
        return Double.compare(that.hours, hours) == 0
                && Objects.equals(memberId, that.memberId)
                && month == that.month;
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberId, hours, month);
    }
}
