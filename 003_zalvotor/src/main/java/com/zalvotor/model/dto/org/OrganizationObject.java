/*
 * Base for records tied to one organization: it writes the owning organizationId as a varint right
 * after the inherited fields and reads it back at the same point, leaving commitSerialization to
 * subclasses.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public abstract class OrganizationObject extends DTOWithId {

    private long organizationId;

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }
    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(organizationId);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        organizationId = buffer.getVarInt();
    }

    public boolean belongsTo(Organization org) {
        if (org == null)
            return false;

        // Both sides box a primitive long, so this compares values and never sees null;
        // hasSame(null) therefore returns false.
        return Objects.equals(getOrganizationId(), org.getOrganizationId());
    }

    public boolean hasSame(Long organizationId) {
        return Objects.equals(getOrganizationId(), organizationId);
    }

    public String id() {
        return getOrganizationId() + getId();
    }
}
