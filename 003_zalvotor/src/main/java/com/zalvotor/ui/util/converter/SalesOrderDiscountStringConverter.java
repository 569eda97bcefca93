/*
 * Converts the discount of a sales order item between text and BigDecimal. Input ending in "%"
 * means a percentage of the item's price. Input ending in "/" means an amount spread over the
 * item's unit count, which comes from the row this cell belongs to and the bundle list given at
 * construction. Any other input is taken as a plain amount.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.util.StringConverter;

public class SalesOrderDiscountStringConverter extends StringConverter<BigDecimal> {

    private final DecimalFormat FORMAT;
    /**
     * This is the cell the converter edits; its table row provides the item whose price and units
     * the suffix forms depend on.
     */
    private final TableCell<SalesOrderItem, BigDecimal> tableCell;
    private final ObservableList<Bundle> bundleList;

    public SalesOrderDiscountStringConverter(TableCell<SalesOrderItem, BigDecimal> tableCell,
                                             ObservableList<Bundle> bundleList) {
        this.tableCell = tableCell;
        this.bundleList = bundleList;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        FORMAT = new DecimalFormat("#,###,###,##0.00#######", symbols);
        FORMAT.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal fromString(String value) {
        if (value == null) {
            return null;
        }
        // digit keeps only digits, dots and minus signs to build the number, while trimmed keeps
        // the raw text so the suffix can be checked; "10 %" gives 10 and is read as a percentage.
        String digit = value.replaceAll("[^\\d.-]", "");
        String trimmed = value.trim();
        if (!digit.isEmpty()) {
            BigDecimal decimal = new BigDecimal(digit);
            if (trimmed.endsWith("%") || trimmed.endsWith("/")) {
                SalesOrderItem item = tableCell.getTableRow().getItem();
                Bundle bundle = getBundle(item.getBundleId());
                // Without a matching bundle the divisor is 1. For example, a measurement value of
                // 12 with a bundle single-unit value of 4 gives 3 units.
                double singleUnitValue = bundle == null ? 1 : bundle.getSingleUnitValue().doubleValue();
                BigDecimal unit = BigDecimal.valueOf(item.getMeasurementUnitValue().doubleValue() / singleUnitValue);
                if (trimmed.endsWith("%")) {
                    // For example, a price of 250 with "10%" gives 250 × 10 / 100 = 25.00, which
                    // is always kept to two decimals and rounded half up.
                    return item.getPrice().multiply(decimal)
                            .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                } else if (trimmed.endsWith("/")) {
                    // "30/" over 2 units gives 15; sixteen fraction digits keep repeating
                    // quotients such as 10/3 from throwing. Over no units there is nothing to
                    // spread, so it converts to null and the discount stays as it was.
                    return unit.signum() == 0 ? null : decimal.divide(unit, 16, RoundingMode.HALF_UP);
                }
            }
            // Text without either suffix, such as "12.5", is returned unchanged as the discount
            // amount.
            return decimal;
        }
        return null;
    }

    @Override
    public String toString(BigDecimal value) {
        // The display shows two to nine fraction digits with space grouping, so 15 shows as
        // "15.00".
        return value == null ? "" : FORMAT.format(value);
    }

    /**
     * Searches the current contents of the list passed in for each call, so bundles added later
     * are found. It returns the first bundle with that id, or null.
     */
    private Bundle getBundle(String id) {
        return bundleList.stream()
                .filter(b -> b.getId().equals(id))
                .findFirst()
                .orElse(null);
    }
}
