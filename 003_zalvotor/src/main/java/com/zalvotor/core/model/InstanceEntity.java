/*
 * Maps an Instance transfer object to a JPA entity row and back. The constructor lets the
 * superclass constructor take the inherited part, then copies each own field from the DTO.
 * toInstance builds a fresh DTO in the reverse order: setAppendableData writes the inherited data
 * first, then the own fields are set. Equality and hashing combine getRid() with every own field,
 * so two entities are equal only when all of these match.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.appendable.Instance;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.time.Instant;
import java.util.Objects;

import org.hibernate.annotations.TimeZoneStorage;
import org.hibernate.annotations.TimeZoneStorageType;

@Entity
public class InstanceEntity extends AppendableEntity {

    private String whoId;
    /**
     * Only the serial number column is declared NOT NULL in the mapping; the other own fields map
     * to nullable columns.
     */
    @Column(nullable = false)
    private String serialNumber;
    private String note;
    /**
     * NORMALIZE stores the Instant converted to one time zone without an offset column, so the
     * same instant is read back.
     */
    @TimeZoneStorage(TimeZoneStorageType.NORMALIZE)
    private Instant expiration;
    private Integer warrantyPeriod;

    public InstanceEntity() {

    }

    public InstanceEntity(Instance instance) {
        super(instance);
        this.whoId = instance.getWhoId();
        this.serialNumber = instance.getSerialNumber();
        this.note = instance.getNote();
        this.expiration = instance.getExpiration();
        this.warrantyPeriod = instance.getWarrantyPeriod();
    }

    public Instance toInstance() {
        Instance dto = new Instance();
        setAppendableData(dto);
        dto.setWhoId(this.whoId);
        dto.setSerialNumber(this.serialNumber);
        dto.setNote(this.note);
        dto.setExpiration(this.expiration);
        dto.setWarrantyPeriod(this.warrantyPeriod);
        return dto;
    }

    public String getWhoId() {
        return whoId;
    }

    public void setWhoId(String whoId) {
        this.whoId = whoId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Instant getExpiration() {
        return expiration;
    }

    public void setExpiration(Instant expiration) {
        this.expiration = expiration;
    }

    public Integer getWarrantyPeriod() {
        return warrantyPeriod;
    }

    public void setWarrantyPeriod(Integer warrantyPeriod) {
        this.warrantyPeriod = warrantyPeriod;
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut, so even the same reference goes through the full field
        // comparison; Objects.equals(x, x) still makes it true.
        if (o == null || getClass() != o.getClass()) return false;
        InstanceEntity that = (InstanceEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(whoId, that.whoId) &&
                Objects.equals(serialNumber, that.serialNumber) &&
                Objects.equals(note, that.note) &&
                Objects.equals(expiration, that.expiration) &&
                Objects.equals(warrantyPeriod, that.warrantyPeriod);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entities hash alike. The fields are mutable, so
        // an entity changed after it was put in a HashSet or HashMap key sits in the wrong bucket.
        return Objects.hash(getRid(), whoId, serialNumber, note, expiration, warrantyPeriod);
    }
}
