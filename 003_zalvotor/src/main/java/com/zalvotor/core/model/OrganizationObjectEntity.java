/*
 * A base mapping for entities scoped to an organization. Its fields become columns of each
 * subclass table, and it adds a NOT NULL organization id on top of AbstractEntity. setOrgData is
 * the reverse of the DTO constructor.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.OrganizationObject;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class OrganizationObjectEntity extends AbstractEntity {

    @Column(nullable = false)
    private Long organizationId;

    public OrganizationObjectEntity() {
        super();
    }

    public OrganizationObjectEntity(OrganizationObject organizationObject) {
        super(organizationObject);
        this.organizationId = organizationObject.getOrganizationId();
    }

    public void setOrgData(OrganizationObject res) {
        setDTOWithIdData(res);
        res.setOrganizationId(this.organizationId);
    }

    /**
     * Returns a primitive long by unboxing the field. On an entity built with the no-arg
     * constructor, where the id is still null, this throws NullPointerException.
     */
    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }
}
