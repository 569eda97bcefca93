/*
 * Links a team, a member and a role within an organization by their string ids. They are written
 * after the OrganizationObject fields in the order team, member, role, and read back in that
 * order. commitSerialization runs only after the last field is counted into dataLength.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

/**
 * Puts a member of an organization into a team with a role.
 */
public class Membership extends OrganizationObject {
    private String teamId;
    private String memberId;
    private String roleId;

    @Override
    public DTOType getType() {
        return DTOType.MEMBERSHIP;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // This order must mirror parse, because swapping two lines makes every later id land in
        // the wrong field.
        dataLength += buffer.putString(teamId);
        dataLength += buffer.putString(memberId);
        dataLength += buffer.putString(roleId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        teamId = buffer.getString();
        memberId = buffer.getString();
        roleId = buffer.getString();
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
}
