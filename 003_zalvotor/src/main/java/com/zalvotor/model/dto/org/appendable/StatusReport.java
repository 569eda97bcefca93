/*
 * Carries a status report entry, a date plus a status type id and a member id, as an Appendable
 * that writes itself into the project's ByteBuffer and reads itself back. serialize writes the
 * base fields via super, then the date as a 64-bit millisecond value and the two strings. parse
 * reads them back in that same order. Equality and hashing combine the inherited id with all three
 * fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.util.ByteBuffer;

import java.util.Date;
import java.util.Objects;

public class StatusReport extends Appendable {
    private Date reportDate;
    private String statusTypeId;
    private String memberId;

    public StatusReport() {
    }

    @Override
    public int getAppendableTypeId() {
        return Appendable.Type.STATUS_REPORT.getId();
    }

    @Override
    public DTOType getType() {
        return DTOType.STATUS_REPORT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Stores the date as its epoch-millisecond count from getTime, so reportDate must be set
        // before serializing. parse rebuilds it with new Date from the same count.
        dataLength += buffer.put64bits(reportDate.getTime());
        dataLength += buffer.putString(statusTypeId);
        dataLength += buffer.putString(memberId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.reportDate = new Date(buffer.get64bits());
        this.statusTypeId = buffer.getString();
        this.memberId = buffer.getString();
    }

    public Date getReportDate() {
        return reportDate;
    }

    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }

    public String getStatusTypeId() {
        return statusTypeId;
    }

    public void setStatusTypeId(String statusTypeId) {
        this.statusTypeId = statusTypeId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatusReport that = (StatusReport) o;
        // Compares the inherited id and every field of its own, which is the same set hashed in
        // hashCode.
        return Objects.equals(getId(), that.getId()) &&
            Objects.equals(reportDate, that.reportDate) &&
            Objects.equals(statusTypeId, that.statusTypeId) &&
            Objects.equals(memberId, that.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), reportDate, statusTypeId, memberId);
    }
}
