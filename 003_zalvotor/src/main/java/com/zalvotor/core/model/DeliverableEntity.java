/*
 * Persists a Deliverable DTO as an organization-owned record with an optional parentId, a required
 * type id, short code and title, an optional external number, a sort order and two flags. The DTO
 * constructor and toDeliverable copy the same fields in opposite directions after the parent's
 * part. equals and hashCode cover rid and all these fields.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Archivable;
import com.zalvotor.model.dto.org.Deliverable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class DeliverableEntity extends OrganizationObjectEntity implements Archivable {
    @Column
    private String parentId;
    @Column(nullable = false)
    private String deliverableTypeId;
    @Column(nullable = false)
    private String shortCode;
    @Column(nullable = false)
    private String title;
    @Column
    private String externalNumber;
    /**
     * The default of 9 applies only through the no-argument constructor; the DTO constructor
     * replaces it. Because the field is an Integer, it can hold null.
     */
    private Integer sortOrder = 9;
    private boolean favorite;
    private boolean archived;

    public DeliverableEntity() {
        super();
    }

    /**
     * The DTO goes to the parent constructor first, then the deliverable fields are copied without
     * keeping any default.
     */
    public DeliverableEntity(Deliverable deliverableDTO) {
        super(deliverableDTO);
        this.parentId = deliverableDTO.getParentId();
        this.deliverableTypeId = deliverableDTO.getDeliverableTypeId();
        this.shortCode = deliverableDTO.getShortCode();
        this.title = deliverableDTO.getTitle();
        this.externalNumber = deliverableDTO.getExternalNumber();
        this.sortOrder = deliverableDTO.getSortOrder();
        this.favorite = deliverableDTO.isFavorite();
        this.archived = deliverableDTO.isArchived();
    }

    /**
     * Returns a new DTO on each call, with setOrgData filling the inherited fields before the
     * deliverable fields.
     */
    public Deliverable toDeliverable() {
        Deliverable deliverableDTO = new Deliverable();
        setOrgData(deliverableDTO);
        deliverableDTO.setParentId(this.parentId);
        deliverableDTO.setDeliverableTypeId(this.deliverableTypeId);
        deliverableDTO.setShortCode(this.shortCode);
        deliverableDTO.setTitle(this.title);
        deliverableDTO.setExternalNumber(this.externalNumber);
        deliverableDTO.setSortOrder(this.sortOrder);
        deliverableDTO.setFavorite(this.favorite);
        deliverableDTO.setArchived(this.archived);
        return deliverableDTO;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(String externalNumber) {
        this.externalNumber = externalNumber;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    /**
     * Takes a Boolean to satisfy Archivable but stores a primitive, so a null argument throws
     * NullPointerException on unboxing.
     */
    @Override
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /**
     * Compares rid and every field declared here but not id; sortOrder is compared with
     * Objects.equals, so two null values match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        DeliverableEntity that = (DeliverableEntity) o;
        return Objects.equals(this.getRid(), that.getRid()) && favorite == that.favorite && archived == that.archived && Objects.equals(parentId, that.parentId) && Objects.equals(deliverableTypeId, that.deliverableTypeId) && Objects.equals(shortCode, that.shortCode) && Objects.equals(title, that.title) && Objects.equals(externalNumber, that.externalNumber) && Objects.equals(sortOrder, that.sortOrder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getRid(), parentId, deliverableTypeId, shortCode, title, externalNumber, sortOrder, favorite, archived);
    }
}
