/*
 * Holds one DeliverableType for the cache: the constructor copies its id data and fields, and
 * toDeliverableType rebuilds a DTO with the same values.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.DeliverableType;
import jakarta.persistence.Entity;

/**
 * A cached deliverable type of the parameter service.
 */
@Entity
public class DeliverableTypeEntity extends AbstractEntity {
    private String name;
    private String description;
    private String parentId;
    private Integer sortOrder;
    private Boolean autoAdd;

    public DeliverableTypeEntity() {
        // JPA uses this no-argument constructor when it loads rows.
        super();
    }

    public DeliverableTypeEntity(DeliverableType type) {
        super(type);
        this.name = type.getName();
        this.description = type.getDescription();
        this.parentId = type.getParentId();
        this.sortOrder = type.getSortOrder();
        this.autoAdd = type.isAutoAdd();
    }

    public DeliverableType toDeliverableType() {
        DeliverableType type = new DeliverableType();
        // Each call builds a fresh DTO, so changes to it do not reach this entity.
        setDTOWithIdData(type);
        type.setName(name);
        type.setDescription(description);
        type.setParentId(parentId);
        type.setSortOrder(sortOrder);
        type.setAutoAdd(autoAdd);
        return type;
    }
}
