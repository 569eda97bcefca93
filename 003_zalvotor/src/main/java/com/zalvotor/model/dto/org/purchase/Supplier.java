/*
 * Holds a supplier's name, contact info, active and linked flags and a supplier organization id,
 * and converts them to and from a ByteBuffer after the superclass data. Fields are written in the
 * order name, contactInfo, active, linked, then the id as a variable-length integer, and parse
 * reads them in exactly that order. equals and hashCode cover the superclass id and all five
 * fields, and toString returns only the name.
 */
package com.zalvotor.model.dto.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Supplier extends OrganizationObject {
    private String name;
    private String contactInfo;
    /**
     * A fresh Supplier carries this default until setSupplierOrganizationId or parse replaces it.
     */
    private Long supplierOrganizationId = 333L;
    private boolean active;
    private boolean linked;

    @Override
    public DTOType getType() {
        return DTOType.SUPPLIER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(contactInfo);
        dataLength += buffer.putBoolean(active);
        dataLength += buffer.putBoolean(linked);
        dataLength += buffer.putVarInt(supplierOrganizationId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        this.name = buffer.getString();
        this.contactInfo = buffer.getString();
        this.active = buffer.getBoolean();
        this.linked = buffer.getBoolean();
        // getVarInt yields a primitive long that is boxed into the field, so after parse the id is
        // never null.
        this.supplierOrganizationId = buffer.getVarInt();
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(final String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(final boolean linked) {
        this.linked = linked;
    }

    public Long getSupplierOrganizationId() {
        return supplierOrganizationId;
    }

    public void setSupplierOrganizationId(final Long supplierOrganizationId) {
        this.supplierOrganizationId = supplierOrganizationId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final Supplier supplier = (Supplier) o;
        return Objects.equals(getId(), supplier.getId()) &&
                active == supplier.active &&
                linked == supplier.linked &&
                Objects.equals(name, supplier.name) &&
                Objects.equals(contactInfo, supplier.contactInfo) &&
                Objects.equals(supplierOrganizationId, supplier.supplierOrganizationId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(getId(), name, contactInfo, active, linked, supplierOrganizationId);
    }

    @Override
    public String toString() {
        // Returns the name alone, so a Supplier with no name prints as null and two suppliers with
        // the same name print identically.
        return name;
    }
}
