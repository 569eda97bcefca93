/*
 * Static arithmetic helpers for stock costs, sale amounts, discounts, tax and per-month
 * moving-average valuation, all using BigDecimal. Quantities arrive as doubles and are divided by
 * a Bundle's single unit value to count bundles. The double result is then wrapped with
 * BigDecimal.valueOf, so that ratio carries double rounding. calculateAmountWithTax chains
 * calculateAmount and calculateTax. calculateMovingAverage writes its results straight into the
 * SalesReport objects it is given.
 */
package com.zalvotor.model.dto.org.util;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.report.SalesReport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Month;
import java.util.Map;

public class PriceCalculator {
    /**
     * Adds the cost of the incoming bundles to the record's existing total. For example, total
     * cost 10, bundleCost 2, measurement value 5 and single unit value 2.5 give 10 + 2 × 2 = 14.
     */
    public static BigDecimal calculateCost(WarehouseIn whi, Bundle bundle, BigDecimal bundleCost) {
        return whi.getTotalCost().add(bundleCost.multiply(BigDecimal.valueOf(whi.getMeasurementUnitValue() / bundle.getSingleUnitValue())));
    }

    public static BigDecimal calculateCostPerUnit(BigDecimal totalCost, Double uomValue) {
        // The negated comparison also sends NaN to the zero result, not just zero and negative
        // values.
        if (totalCost == null || uomValue == null || !(uomValue > 0)) {
            return BigDecimal.valueOf(0.0);
        }
        // Scale 16 with HALF_UP keeps the division from throwing on non-terminating results such
        // as 10 / 3.
        return totalCost.divide(BigDecimal.valueOf(uomValue), 16, RoundingMode.HALF_UP);
    }

    public static BigDecimal calculateAmount(final WarehouseOut who, Bundle bundle) {
        return PriceCalculator.calculateAmount(who.getPrice(), who.getMeasurementUnitValue(), who.getDiscount(), bundle);
    }

    public static BigDecimal calculateAmountWithTax(final WarehouseOut who, Bundle bundle) {
        BigDecimal price = calculateAmount(who, bundle);
        BigDecimal tax = calculateTax(who, price);
        return price.add(tax);
    }

    public static BigDecimal calculateAmount(BigDecimal price, Double measurementUnitValue, BigDecimal discount, Bundle bundle) {
        // With no bundle every measured unit counts as one bundle unit.
        double singleUnitValue = (bundle == null) ? 1.0 : bundle.getSingleUnitValue();
        var unit = BigDecimal.valueOf(measurementUnitValue / singleUnitValue);
        var amount = price.multiply(unit);
        // The discount is per unit and applies only when positive. For example, price 4,
        // measurement value 6, single unit value 2 give unit 3 and amount 12, and a discount of 1
        // lowers it to 12 − 3 = 9.
        if(discount != null && discount.compareTo(BigDecimal.ZERO) > 0) {
            amount = amount.subtract(discount.multiply(unit));
        }
        return amount;
    }

    public static BigDecimal calculateAmount(BigDecimal price, Double measurementUnitValue, Bundle bundle) {
        // Unlike the four-argument overload, this one has no null-bundle fallback and no discount.
        return price.multiply(BigDecimal.valueOf(measurementUnitValue / bundle.getSingleUnitValue()));
    }

    public static BigDecimal calculateDiscount(BigDecimal discount, Double measurementUnitValue, Bundle bundle) {
        if(discount != null && discount.compareTo(BigDecimal.ZERO) > 0) {
            double singleUnitValue = (bundle == null) ? 1.0 : bundle.getSingleUnitValue();
            return discount.multiply(BigDecimal.valueOf(measurementUnitValue / singleUnitValue));
        }
        return BigDecimal.ZERO;
    }

    public static BigDecimal calculateTax(final WarehouseOut who, BigDecimal price) {
        return calculateTax(who.getTaxRate(), price);
    }

    public static BigDecimal calculateTax(Double taxRate, BigDecimal amount) {
        // taxRate is unboxed, so it must be non-null. For amount 200 and rate 18, the result is
        // 200 / 100 × 18 = 36.
        return (taxRate <= 0) ? BigDecimal.ZERO :
                amount.divide(BigDecimal.valueOf(100), 16, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(taxRate));
    }

    /**
     * Walks months January to December, skipping absent ones, and keeps a running stock value and
     * unit count across them. Incoming cost raises the average price, and outgoing units are
     * valued at that average. Trace with single unit value 1: in January, cost 100 for 10 units
     * gives an average of 10. Then 4 units out are valued at 40, leaving 60 and 6 units. Sales of
     * 60 give an outgoing average of 15 and a gross profit of 20.
     */
    public static void calculateMovingAverage(Bundle bundle, Map<Month, SalesReport> reportMap) {
        var totalStockValue = BigDecimal.ZERO;
        double totalStockUnit = 0;
        BigDecimal currentUnitPrice = BigDecimal.ZERO;

        for (var month : Month.values()) {
            var report = reportMap.get(month);
            if (report == null) {
                continue;
            }

            if (report.getWhiUnit() > 0) {
                totalStockValue = totalStockValue.add(report.getCost());
                totalStockUnit += report.getWhiUnit();
            }

            if (totalStockUnit > 0) {
                BigDecimal totalUnit = BigDecimal.valueOf(totalStockUnit / bundle.getSingleUnitValue());
                currentUnitPrice = totalStockValue.divide(totalUnit, 4, RoundingMode.HALF_UP);
            }
            // A month without incoming stock still gets the average carried over from earlier
            // months, or zero before any stock arrives.
            report.setWhiAveragePrice(currentUnitPrice);

            if (report.getWhoUnit() > 0) {
                BigDecimal outgoingUnit = BigDecimal.valueOf(report.getWhoUnit() / bundle.getSingleUnitValue());
                BigDecimal outgoingValue = outgoingUnit.multiply(currentUnitPrice);
                totalStockValue = totalStockValue.subtract(outgoingValue);
                totalStockUnit -= report.getWhoUnit();
                // Values below the threshold, including negatives from selling more than was
                // stocked, reset the stock to empty so double residue does not distort later
                // averages.
                if (totalStockUnit < 0.0001) {
                    totalStockUnit = 0;
                    totalStockValue = BigDecimal.ZERO;
                }

                // The outgoing average is sales amount per outgoing bundle unit, at scale 4.
                report.setWhoAveragePrice(report.getSalesAmount().divide(outgoingUnit, 4, RoundingMode.HALF_UP));
                var grossProfit = report.getSalesAmount().subtract(outgoingValue);
                report.setGrossProfit(grossProfit.setScale(2, RoundingMode.HALF_UP));
            }

            report.setRemainingStockValue(totalStockValue.setScale(2, RoundingMode.HALF_UP));
        }
    }
}
