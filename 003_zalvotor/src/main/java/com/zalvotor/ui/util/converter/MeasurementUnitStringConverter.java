/*
 * Shows a measurement unit by its name, and resolves text to the first unit in parameter()'s unit
 * list whose name equals the trimmed text, or to null when there is no match.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.parameter.MeasurementUnit;

import javafx.util.StringConverter;

public class MeasurementUnitStringConverter
        extends StringConverter<MeasurementUnit> implements Converter {

    @Override
    public String toString(MeasurementUnit measurementUnit) {
        return measurementUnit != null ? measurementUnit.getName() : null;
    }

    @Override
    public MeasurementUnit fromString(String s) {
        return parameter().getUnitList().stream()
                .filter(u -> u.getName().equals(s.trim()))
                .findFirst().orElse(null);
    }
}
