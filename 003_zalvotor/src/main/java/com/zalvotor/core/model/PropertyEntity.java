/*
 * Holds one Property's key and value with its id data, and turns them back into a new Property on
 * demand.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.Property;
import jakarta.persistence.Entity;

/**
 * A cached key/value property of the parameter service.
 */
@Entity
public class PropertyEntity extends AbstractEntity {
    private String propertyKey;
    private String propertyValue;

    public PropertyEntity() {
        super();
    }

    public PropertyEntity(Property property) {
        super(property);
        this.propertyKey = property.getKey();
        this.propertyValue = property.getValue();
    }

    public Property toProperty() {
        Property property = new Property();
        // Sets the id and timestamps before the key and value. Each call gives a fresh DTO.
        setDTOWithIdData(property);
        property.setKey(propertyKey);
        property.setValue(propertyValue);
        return property;
    }
}
