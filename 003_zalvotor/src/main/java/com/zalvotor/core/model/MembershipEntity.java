/*
 * Links a team, a member and a role inside an organization, converting between the Membership DTO
 * and its entity row. All three links are string ids in NOT NULL columns. Organization data comes
 * from OrganizationObjectEntity. toMembership fills the inherited data through setOrgData before
 * the three ids. Two memberships are equal when getRid() and all three ids match.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Membership;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class MembershipEntity extends OrganizationObjectEntity {

    @Column(nullable = false)
    private String teamId;
    @Column(nullable = false)
    private String memberId;
    @Column(nullable = false)
    private String roleId;

    public MembershipEntity() {
        super();
    }

    public MembershipEntity(Membership membership) {
        super(membership);
        this.teamId = membership.getTeamId();
        this.memberId = membership.getMemberId();
        this.roleId = membership.getRoleId();
    }

    /**
     * Returns a new DTO on each call, so changing it does not affect this entity's fields.
     */
    public Membership toMembership() {
        Membership res = new Membership();
        setOrgData(res);
        res.setTeamId(this.teamId);
        res.setMemberId(this.memberId);
        res.setRoleId(this.roleId);
        return res;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut, so the same reference is also compared field by field.
        if (o == null || getClass() != o.getClass()) return false;
        MembershipEntity that = (MembershipEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(teamId, that.teamId) &&
                Objects.equals(memberId, that.memberId) &&
                Objects.equals(roleId, that.roleId);
    }

    @Override
    public int hashCode() {
        // The hash uses the same four values as equals. Changing an id after the entity is put in
        // a hash-based collection leaves it in the wrong bucket.
        return Objects.hash(getRid(), teamId, memberId, roleId);
    }
}
