/*
 * Formats BigDecimal values with a space between thousands and a dot before decimals, rounding
 * half up. Parsing goes the other way by discarding every character other than digits, dots and
 * minus signs.
 */
package com.zalvotor.ui.util.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.util.StringConverter;

public class BigDecimalFormattedStringConverter extends StringConverter<BigDecimal> {
    private final DecimalFormat FORMAT;
    public BigDecimalFormattedStringConverter() {
        this(2);
    }
    public BigDecimalFormattedStringConverter(int decimalDigits) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // Only exactly 2 gives a fixed two-digit fraction. Any other count selects the pattern
        // that shows two to nine fraction digits, so 1.5 prints as "1.50" either way.
        if (decimalDigits == 2) {
            FORMAT = new DecimalFormat("#,###,###,##0.00", symbols);
        } else {
            FORMAT = new DecimalFormat("#,###,###,##0.00#######", symbols);
        }
        FORMAT.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal fromString(String value) {
        if (value == null) {
            return null;
        }
        // For example, "1 234.50 USD" becomes "1234.50", and text with no digits at all becomes
        // empty and converts to null. Leftover text that is still not a number, such as "1-2",
        // makes the BigDecimal constructor throw NumberFormatException.
        value = value.replaceAll("[^\\d.-]", "");
        return value.isEmpty() ? null : new BigDecimal(value);
    }

    @Override
    public String toString(BigDecimal value) {
        return value == null ? "" : FORMAT.format(value);
    }

}
