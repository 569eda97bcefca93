/*
 * Holds one organization's record and converts it to and from the shared binary buffer format.
 * serialize writes the inherited header, then organizationId and maxBundleNumber as varints, the
 * name and tin strings and the two flags, adding each write's byte count to dataLength before
 * commitSerialization closes the record. parse reads the same fields back in the same order after
 * the inherited part. Permissions, settings and hostAddress are held only in memory: they are not
 * written, not read, and not part of equals or hashCode.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.org.setting.Permissions;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Organization extends DTOWithId {

    private long organizationId;
    private String name;
    private String tin;
    private boolean disabled;
    private boolean verified;
    private int maxBundleNumber;
    private Permissions permissions;
    private Settings settings;
    private String hostAddress;

    @Override
    public DTOType getType() {
        return DTOType.ORGANIZATION;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The write order here must match the read order in parse exactly; swapping two lines
        // would make parse read each value into the wrong field.
        dataLength += buffer.putVarInt(organizationId);
        dataLength += buffer.putVarInt(maxBundleNumber);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(tin);
        dataLength += buffer.putBoolean(disabled);
        dataLength += buffer.putBoolean(verified);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        organizationId = buffer.getVarInt();
        // The varint comes back as a long, so the cast keeps only its low 32 bits.
        maxBundleNumber = (int) buffer.getVarInt();
        name = buffer.getString();
        tin = buffer.getString();
        disabled = buffer.getBoolean();
        verified = buffer.getBoolean();
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        // A null argument is stored as false, so the field never has to represent a missing value.
        this.disabled = disabled != null ? disabled : false;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified != null ? verified : false;
    }

    public int getMaxBundleNumber() {
        return maxBundleNumber;
    }

    public void setMaxBundleNumber(int maxBundleNumber) {
        this.maxBundleNumber = maxBundleNumber;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * getOrganizationId() is a Long and the result is a String, so this is text concatenation with
     * getId(): organizationId 42 and id "a7" give "42a7".
     */
    public String id() {
        return getOrganizationId() + getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Organization that = (Organization) o;
        // Compares the same seven values that hashCode hashes, so equal objects always hash alike.
        return Objects.equals(getId(), that.getId()) &&
                this.organizationId == that.organizationId &&
                this.disabled == that.disabled &&
                this.verified == that.verified &&
                this.maxBundleNumber == that.maxBundleNumber &&
                Objects.equals(name, that.name) &&
                Objects.equals(tin, that.tin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), organizationId, name, tin, disabled, verified, maxBundleNumber);
    }
}
