/*
 * Converts enum constants to and from their localized text, using the same bundle lookup in both
 * directions.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.ui.util.MvvmFX;
import javafx.util.StringConverter;

import java.util.Arrays;

/**
 * Shows an enum constant by its text in the global bundle under "SimpleName.CONSTANT", e.g.
 * "UnitType.MASS".
 */
public class EnumStringConverter<E extends Enum<E>> extends StringConverter<E> {

    private final Class<E> type;

    public EnumStringConverter(Class<E> type) {
        this.type = type;
    }

    @Override
    public String toString(E value) {
        return value == null ? null : MvvmFX.i18n(type.getSimpleName() + "." + value.name());
    }

    @Override
    public E fromString(String text) {
        // Renders every constant and compares. Unknown or null text gives null, and when two
        // constants share a text the first one declared wins.
        return Arrays.stream(type.getEnumConstants()).filter(value -> toString(value).equals(text))
                .findFirst().orElse(null);
    }
}
