/*
 * Maps a Member DTO to an entity that belongs to an organization, and back again. The constructor
 * passes the DTO to OrganizationObjectEntity, which takes the organization id, and then copies the
 * member fields. toMember calls setOrgData first, so the inherited id and organization data are on
 * the DTO before the member fields. The mapping declares firstName, lastName and userId NOT NULL
 * and leaves the rest nullable. Equality and hashing use getRid() plus every member field.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Member;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class MemberEntity extends OrganizationObjectEntity {

    private String parentId;
    @Column(nullable = false)
    private String firstName;
    @Column(nullable = false)
    private String lastName;
    private String telNumber;
    private String email;
    /**
     * This is a boxed Double, so an unset value stays null rather than becoming 0.0 when it is
     * copied to and from the DTO.
     */
    private Double workingHoursPerDay;
    /**
     * A Long column declared NOT NULL, so a Member whose getUserId() is null gives an entity that
     * this mapping's schema rejects.
     */
    @Column(nullable = false)
    private Long userId;

    public MemberEntity() {
        super();
    }

    public MemberEntity(Member member) {
        super(member);
        this.parentId = member.getParentId();
        this.firstName = member.getFirstName();
        this.lastName = member.getLastName();
        this.telNumber = member.getTelNumber();
        this.email = member.getEmail();
        this.workingHoursPerDay = member.getWorkingHoursPerDay();
        this.userId = member.getUserId();
    }

    /**
     * setOrgData must come first, because it fills the shared organization and id fields on the
     * same DTO that the member fields complete.
     */
    public Member toMember() {
        final Member res = new Member();
        setOrgData(res);
        res.setParentId(this.parentId);
        res.setFirstName(this.firstName);
        res.setLastName(this.lastName);
        res.setTelNumber(this.telNumber);
        res.setEmail(this.email);
        res.setWorkingHoursPerDay(this.workingHoursPerDay);
        res.setUserId(this.userId);
        return res;
    }

    public String getParentId() {
        return parentId;
    }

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
        this.workingHoursPerDay = workingHoursPerDay;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference returns true at once, before any field is compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MemberEntity that = (MemberEntity) o;
        // parentId is part of equality, so the same member under two different parents compares
        // unequal. A null parentId only equals another null parentId.
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName) &&
                Objects.equals(telNumber, that.telNumber) &&
                Objects.equals(email, that.email) &&
                Objects.equals(workingHoursPerDay, that.workingHoursPerDay) &&
                Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, which keeps equal entities hashing alike.
        return Objects.hash(getRid(), parentId, firstName, lastName, telNumber, email, workingHoursPerDay, userId);
    }
}
