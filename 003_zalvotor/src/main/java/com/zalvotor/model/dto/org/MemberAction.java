/*
 * DTO carrying one membership id string, written after the base fields before commitSerialization
 * and read back from the same position in parse.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

public class MemberAction extends AbstractDTO {

    private String membershipId;

    @Override
    public DTOType getType() {
        return DTOType.MEMBER_ACTION;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(membershipId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Must come after super.parse, because the string sits after the base fields in the
        // buffer.
        this.membershipId = buffer.getString();
    }

    public String getMembershipId() {
        return membershipId;
    }

    public void setMembershipId(String membershipId) {
        this.membershipId = membershipId;
    }
}
