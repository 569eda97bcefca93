/*
 * Parses doubles like the JavaFX converter it extends, but when parsing fails it shows an
 * invalid-number alert over the context's window and returns 0 instead of throwing.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.ui.util.AlertUtil;

import javafx.stage.Window;
import javafx.util.converter.DoubleStringConverter;

public class SafeDoubleStringConverter
        extends DoubleStringConverter implements Converter {
    @Override
    public Double fromString(String value) {
        try {
            return super.fromString(value);
        } catch (NumberFormatException e) {
            AlertUtil.alertInvalidNumber(value, getOwner());
        }
        return 0D;
    }

    private Window getOwner() {
        return context().getScene().getWindow();
    }
}
