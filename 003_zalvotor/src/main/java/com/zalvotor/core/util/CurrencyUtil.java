/*
 * Formats amounts as text with a space as the grouping separator and a dot as the decimal
 * separator, rounding half up.
 */
package com.zalvotor.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyUtil {

    public static final DecimalFormat DECIMAL_FORMAT;
    public static final DecimalFormat DECIMAL_FORMAT_2;

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // Shows at least two and at most nine decimal places, so 1234.5 becomes 1 234.50.
        DECIMAL_FORMAT = new DecimalFormat("#,###,###,##0.00#######", symbols);
        DECIMAL_FORMAT_2 = new DecimalFormat("#,###,###,##0.00", symbols);
        DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL_FORMAT_2.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static String format(BigDecimal amount) {
        return format(amount, 2);
    }

    public static String format(BigDecimal amount, int decimalDigits) {
        // Only exactly 2 selects the two-place format, so 1.005 with 2 gives 1.01; any other value
        // uses the nine-place format regardless of the digit count.
        if (decimalDigits == 2) {
            return DECIMAL_FORMAT_2.format(amount);
        }
        return DECIMAL_FORMAT.format(amount);
    }
}
