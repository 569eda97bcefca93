/*
 * DTO pairing a name with a numeric organization id. serialize writes the name string and then the
 * id as a varint after the base fields, and parse reads them in that order. equals and hashCode
 * use getId, the name and the organization id.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class OrgIdentity extends DTOWithId {

    private String name;
    /**
     * A primitive field, so it holds 0 rather than null until it is set or parsed.
     */
    private long organizationId = 0;

    @Override
    public DTOType getType() {
        return DTOType.ORG_IDENTITY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putVarInt(organizationId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.name = buffer.getString();
        this.organizationId = buffer.getVarInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        // Accepts a nullable Long and passes 0L to toLong as the fallback argument.
        this.organizationId = toLong(organizationId, 0L);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        OrgIdentity that = (OrgIdentity) o;
        return Objects.equals(getId(), that.getId()) && Objects.equals(name, that.name) && organizationId == that.organizationId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, organizationId);
    }
}
