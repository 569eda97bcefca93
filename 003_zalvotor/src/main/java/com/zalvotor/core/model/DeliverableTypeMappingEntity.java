/*
 * Persists a DeliverableTypeMapping DTO, a pairing of a deliverable type id with an appendable
 * type id plus a mandatory flag, on top of the shared entity columns. The DTO constructor and
 * toDeliverableTypeMapping copy the same three fields in opposite directions.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

@Entity
public class DeliverableTypeMappingEntity extends AbstractEntity {
    /**
     * The deliverable type is referenced by a String id and the appendable type by an Integer;
     * both columns reject null on save.
     */
    @Column(nullable = false)
    private String deliverableTypeId;
    @Column(nullable = false)
    private Integer appendableTypeId;
    private boolean mandatory;

    public DeliverableTypeMappingEntity() {
        super();
    }

    public DeliverableTypeMappingEntity(DeliverableTypeMapping dto) {
        super(dto);
        this.deliverableTypeId = dto.getDeliverableTypeId();
        this.appendableTypeId = dto.getAppendableTypeId();
        this.mandatory = dto.isMandatory();
    }

    /**
     * setDTOWithIdData fills the inherited identity data before the three mapping fields are
     * copied onto a new DTO.
     */
    public DeliverableTypeMapping toDeliverableTypeMapping() {
        DeliverableTypeMapping dto = new DeliverableTypeMapping();
        this.setDTOWithIdData(dto);
        dto.setDeliverableTypeId(this.deliverableTypeId);
        dto.setAppendableTypeId(this.appendableTypeId);
        dto.setMandatory(this.mandatory);
        return dto;
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    public Integer getAppendableTypeId() {
        return appendableTypeId;
    }

    public void setAppendableTypeId(Integer appendableTypeId) {
        this.appendableTypeId = appendableTypeId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Equal when rid, both type ids and the mandatory flag match; id is ignored, and hashCode uses
     * the same four values so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliverableTypeMappingEntity that = (DeliverableTypeMappingEntity) o;
        return Objects.equals(this.getRid(), that.getRid()) && mandatory == that.mandatory && Objects.equals(deliverableTypeId, that.deliverableTypeId) && Objects.equals(appendableTypeId, that.appendableTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getRid(), deliverableTypeId, appendableTypeId, mandatory);
    }
}
