/*
 * Marks another DTO as a favorite within an organization and points to it by RID and DTOType.
 * serialize writes organizationId as a varint, then the target RID without its header, then the
 * type as 16 bits. parse reads the same three values in that order and maps the 16-bit code back
 * through DTOType.reverse. hostAddress is neither serialized nor compared, so it exists only in
 * memory.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.RID;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Favorite extends DTOWithId implements HostAddressProvider {

    private long organizationId;
    private RID dtoId;
    private DTOType dtoType;
    private String hostAddress;

    @Override
    public DTOType getType() {
        return DTOType.FAVORITE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(organizationId);
        // serializeHeadless returns a byte count that is added like the other writes;
        // parseHeadless in parse is its counterpart.
        dataLength += dtoId.serializeHeadless(buffer);
        dataLength += buffer.put16bits(dtoType.getType());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.organizationId = buffer.getVarInt();
        this.dtoId = new RID().parseHeadless(buffer);
        this.dtoType = DTOType.reverse((short) buffer.get16bits());
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public RID getDtoId() {
        return dtoId;
    }

    public void setDtoId(RID dtoId) {
        this.dtoId = dtoId;
    }

    public DTOType getDtoType() {
        return dtoType;
    }

    public void setDtoType(DTOType dtoType) {
        this.dtoType = dtoType;
    }

    @Override
    public String getHostAddress() {
        return hostAddress;
    }

    @Override
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Favorite favorite = (Favorite) o;
        // Equality rests on four values: rid(), the target RID, the organization and the type;
        // hashCode combines the same four.
        return Objects.equals(rid(), favorite.rid()) && Objects.equals(dtoId, favorite.dtoId) &&
                organizationId == favorite.organizationId && dtoType == favorite.dtoType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rid(), organizationId, dtoId, dtoType);
    }
}
