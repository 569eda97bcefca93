/*
 * Organization object for a person in a tree hierarchy: a parent id, a name, contact details,
 * daily working hours, a linked user id and a disabled flag. serialize appends these after the
 * superclass data in a fixed order and writes zero for null numbers, and parse reads them back in
 * the same order. equals and hashCode cover the id, the organization id and every field declared
 * here, and toString joins the first and last name.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Member extends OrganizationObject implements Treeable {

    private String parentId;
    private String firstName;
    private String lastName;
    private String telNumber;
    private String email;
    private Double workingHoursPerDay;
    private Long userId;
    private boolean disabled;

    @Override
    public DTOType getType() {
        return DTOType.MEMBER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Superclass fields go first, and parse calls super.parse first to match.
        super.serialize(buffer);
        dataLength += buffer.putString(parentId);
        dataLength += buffer.putString(firstName);
        dataLength += buffer.putString(lastName);
        dataLength += buffer.putString(telNumber);
        dataLength += buffer.putString(email);
        // Null hours are written as 0.0, so a parsed copy holds 0.0, not null.
        dataLength += buffer.putDouble(workingHoursPerDay != null ? workingHoursPerDay : 0.0);
        // A null userId is written as 0, so it reads back as 0, not null.
        dataLength += buffer.putVarInt(userId != null ? userId : 0L);
        dataLength += buffer.putBoolean(disabled);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.parentId = buffer.getString();
        this.firstName = buffer.getString();
        this.lastName = buffer.getString();
        this.telNumber = buffer.getString();
        this.email = buffer.getString();
        // Reads back whatever number was written; the wire format has no null marker for either
        // numeric field.
        this.workingHoursPerDay = buffer.getDouble();
        this.userId = buffer.getVarInt();
        this.disabled = buffer.getBoolean();
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Double getWorkingHoursPerDay() {
        return workingHoursPerDay;
    }

    public void setWorkingHoursPerDay(Double workingHoursPerDay) {
        // Stores null as given; only serialize turns it into 0.0.
        this.workingHoursPerDay = workingHoursPerDay;
    }

    public Long getUserId() { return userId; }

    public void setUserId(Long userId) { this.userId = userId; }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        // Null becomes false, because the field is a primitive.
        this.disabled = disabled != null ? disabled : false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Member member = (Member) o;
        // Unlike Bundle and Deliverable, this class counts the organization id in equality.
        return Objects.equals(getId(), member.getId())
                && Objects.equals(getOrganizationId(), member.getOrganizationId())
                && Objects.equals(this.parentId, member.parentId)
                && Objects.equals(this.firstName, member.firstName)
                && Objects.equals(this.lastName, member.lastName)
                && Objects.equals(this.telNumber, member.telNumber)
                && Objects.equals(this.email, member.email)
                && Objects.equals(this.workingHoursPerDay, member.workingHoursPerDay)
                && Objects.equals(this.userId, member.userId)
                && this.disabled == member.disabled;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten values that equals compares.
        return Objects.hash(getId(), getOrganizationId(), this.parentId, this.firstName, this.lastName, this.telNumber,
                this.email, this.workingHoursPerDay, this.userId, this.disabled);
    }

    @Override
    public String toString() {
        // A null part prints as "null"; firstName "A" with no lastName gives "A null".
        return firstName + " " + lastName;
    }
}
