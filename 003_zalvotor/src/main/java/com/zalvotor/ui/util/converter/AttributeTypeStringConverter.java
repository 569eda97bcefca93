/*
 * Converts attribute types to their names for display, and converts text back by taking the first
 * entry in parameter()'s attribute type list whose name equals the trimmed text, giving null when
 * none match.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.parameter.AttributeType;

import javafx.util.StringConverter;

public class AttributeTypeStringConverter
        extends StringConverter<AttributeType> implements Converter {

    @Override
    public String toString(AttributeType attributeType) {
        return attributeType != null ? attributeType.getName() : null;
    }

    @Override
    public AttributeType fromString(String s) {
        return parameter().getAttributeTypeList().stream()
                .filter(t -> t.getName().equals(s.trim()))
                .findFirst().orElse(null);
    }

}
