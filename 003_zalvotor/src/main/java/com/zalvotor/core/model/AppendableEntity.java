/*
 * Maps an Appendable DTO onto a JPA mapped superclass that adds a required bundleId to the
 * organization-level columns, so every subclass gets that column.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Appendable;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AppendableEntity extends OrganizationObjectEntity {
    @Column(nullable = false)
    private String bundleId;

    public AppendableEntity() {
        super();
    }

    public AppendableEntity(Appendable appendableDTO) {
        super(appendableDTO);
        this.bundleId = appendableDTO.getBundleId();
    }

    /**
     * Writes this entity's state into the given DTO, not the reverse: setOrgData runs first, then
     * bundleId.
     */
    public void setAppendableData(Appendable appendable) {
        setOrgData(appendable);
        appendable.setBundleId(this.bundleId);
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }



}
