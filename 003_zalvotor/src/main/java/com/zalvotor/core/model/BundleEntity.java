/*
 * Persists a Bundle DTO as an organization-owned entity holding codes, a title, references to a
 * deliverable, a measurement unit and a supplier, a per-unit value and several flags. The DTO
 * constructor and toBundle copy the same field set in opposite directions, each handling the
 * parent's part first. A field added here needs both methods, plus equals and hashCode, to
 * round-trip. The Publishable and Archivable interfaces expose the published and archived flags
 * through boxed setters.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Archivable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Publishable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class BundleEntity extends OrganizationObjectEntity implements Publishable, Archivable {
    /**
     * shortCode, title, deliverableId and measurementUnitId are declared non-null. techCode,
     * externalCode and supplierId carry no such constraint and may stay null.
     */
    @Column(nullable = false)
    private String shortCode;
    @Column(nullable = false)
    private String title;
    @Column
    private String techCode;
    private String externalCode;
    @Column(nullable = false)
    private String deliverableId;
    @Column(nullable = false)
    private String measurementUnitId;
    private String supplierId;
    /**
     * The defaults of 1.0 here and true for inheritParentActionOn apply only through the
     * no-argument constructor; the DTO constructor overwrites both with the DTO's values.
     */
    private Double singleUnitValue = 1D;
    private boolean inheritParentActionOn = true;
    private boolean disabled;
    private boolean favorite;
    private boolean published;
    private boolean archived;

    public BundleEntity() {
        super();
    }

    /**
     * The parent constructor receives the DTO first, then the fields declared here are copied one
     * by one.
     */
    public BundleEntity(Bundle bundleDTO) {
        super(bundleDTO);
        this.shortCode = bundleDTO.getShortCode();
        this.title = bundleDTO.getTitle();
        this.techCode = bundleDTO.getTechCode();
        this.externalCode = bundleDTO.getExternalCode();
        this.deliverableId = bundleDTO.getDeliverableId();
        this.measurementUnitId =bundleDTO.getMeasurementUnitId();
        this.supplierId = bundleDTO.getSupplierId();
        this.singleUnitValue = bundleDTO.getSingleUnitValue();
        this.inheritParentActionOn = bundleDTO.isInheritParentActionOn();
        this.disabled = bundleDTO.isDisabled();
        this.favorite = bundleDTO.isFavorite();
        this.published = bundleDTO.isPublished();
        this.archived = bundleDTO.isArchived();
    }

    /**
     * Builds a new DTO on each call, filling the inherited part through setOrgData before the
     * bundle's own fields.
     */
    public Bundle toBundle() {
        Bundle bundleDTO = new Bundle();
        setOrgData(bundleDTO);
        bundleDTO.setShortCode(this.shortCode);
        bundleDTO.setTitle(this.title);
        bundleDTO.setTechCode(this.techCode);
        bundleDTO.setExternalCode(this.externalCode);
        bundleDTO.setDeliverableId(this.deliverableId);
        bundleDTO.setMeasurementUnitId(this.measurementUnitId);
        bundleDTO.setSupplierId(this.supplierId);
        bundleDTO.setSingleUnitValue(this.singleUnitValue);
        bundleDTO.setInheritParentActionOn(this.inheritParentActionOn);
        bundleDTO.setDisabled(this.disabled);
        bundleDTO.setFavorite(this.favorite);
        bundleDTO.setPublished(this.published);
        bundleDTO.setArchived(archived);
        return bundleDTO;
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

    public String getTechCode() {
        return techCode;
    }

    public void setTechCode(String techCode) {
        this.techCode = techCode;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getDeliverableId() {
        return deliverableId;
    }

    public void setDeliverableId(String deliverableId) {
        this.deliverableId = deliverableId;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public Double getSingleUnitValue() {
        return singleUnitValue;
    }

    public void setSingleUnitValue(Double singleUnitValue) {
        this.singleUnitValue = singleUnitValue;
    }

    public boolean isInheritParentActionOn() {
        return inheritParentActionOn;
    }

    public void setInheritParentActionOn(boolean inheritParentActionOn) {
        this.inheritParentActionOn = inheritParentActionOn;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    /**
     * Takes a Boolean to match the interface but stores a primitive, so passing null throws
     * NullPointerException on unboxing.
     */
    @Override
    public void setPublished(Boolean published) {
        this.published = published;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    /**
     * Same unboxing rule as setPublished: a null argument throws NullPointerException.
     */
    @Override
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /**
     * Equality uses rid plus every field declared here, but not id, and hashCode hashes the same
     * set so the two agree. Because the fields are mutable, changing one while the entity sits in
     * a HashSet or HashMap leaves it under a stale hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BundleEntity that = (BundleEntity) o;
        return Objects.equals(this.getRid(), that.getRid()) && inheritParentActionOn == that.inheritParentActionOn && disabled == that.disabled && favorite == that.favorite && published == that.published && archived == that.archived && Objects.equals(shortCode, that.shortCode) && Objects.equals(title, that.title) && Objects.equals(techCode, that.techCode) && Objects.equals(externalCode, that.externalCode) && Objects.equals(deliverableId, that.deliverableId) && Objects.equals(measurementUnitId, that.measurementUnitId) && Objects.equals(supplierId, that.supplierId) && Objects.equals(singleUnitValue, that.singleUnitValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getRid(), shortCode, title, techCode, externalCode, deliverableId, measurementUnitId, supplierId, singleUnitValue, inheritParentActionOn, disabled, favorite, published, archived);
    }
}
