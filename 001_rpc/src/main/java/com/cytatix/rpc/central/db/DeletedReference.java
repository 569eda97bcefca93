/*
 * Tombstone row that keeps enough of a removed tree item to identify it elsewhere: referenceType
 * gives its level, the uuid fields identify it and its parent, and dateModified places the
 * deletion in time.
 */
package com.cytatix.rpc.central.db;

import com.cytatix.rpc.central.enums.ReferenceType;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * Record of a deleted site, zone, rack or module, with its parent, so that the deletion reaches
 * every client on its next synchronization.
 */
@Entity
public class DeletedReference {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain number rather than a relation, so it stays readable after the row it named is gone.
     */
    private Long referenceId;

    private String referenceName;

    private ReferenceType referenceType;

    /**
     * The uuid of the removed item, the identifier that Site, ZoneEntity and Rack also carry,
     * unlike their locally generated ids.
     */
    private UUID refenceUuid;

    private ZonedDateTime dateModified;

    /**
     * A site has no parent level in the tree, so for a removed site these three parent fields have
     * nothing to point at.
     */
    private Long parentId;

    private String parentName;

    private UUID parentUuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(Long referenceId) {
        this.referenceId = referenceId;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(ReferenceType referenceType) {
        this.referenceType = referenceType;
    }

    public UUID getRefenceUuid() {
        return refenceUuid;
    }

    public void setRefenceUuid(UUID refenceUuid) {
        this.refenceUuid = refenceUuid;
    }

    public ZonedDateTime getDateModified() {
        return dateModified;
    }

    public void setDateModified(ZonedDateTime dateModified) {
        this.dateModified = dateModified;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public UUID getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(UUID parentUuid) {
        this.parentUuid = parentUuid;
    }
}
