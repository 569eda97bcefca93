/*
 * Checks the pricing helpers by feeding hand-built warehouse records and a two-unit bundle into
 * PriceCalculator, CalculationUtil and CurrencyUtil, then comparing the results with numbers
 * worked out by hand. Most amounts go through assertAmount, which ignores scale. Where the scale
 * is itself part of the rule, assertEquals is used instead, so 10.0000 and 10.00 count as
 * different; this covers cost per unit, averages and stock values. The moving-average test passes
 * one map of months to a single call, then reads each month's report back, so later months depend
 * on earlier ones in calendar order.
 */
package com.zalvotor.model.dto.org.util;

import com.zalvotor.core.util.CalculationUtil;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.report.SalesReport;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Month;
import java.util.EnumMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules by which goods in are costed, goods out and sales are priced, taxed and discounted,
 * stock is valued at its moving average, and amounts are shown.
 */
class PriceCalculatorTest {

    /** A bundle of two units, e.g. a pack of two pieces. */
    private static Bundle pairs() {
        // Only the single unit value is set here; the cost the bundle adds per bundle is passed to
        // calculateCost separately.
        Bundle bundle = new Bundle();
        bundle.setSingleUnitValue(2.0);
        return bundle;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Uses compareTo rather than equals, so "135" also matches 135.00. The failure message is
        // built lazily, only when the check fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " but was " + actual);
    }

    @Test
    void goodsInAreCostedWithTheirAdditionalCostsAndPerUnit() {
        WarehouseIn in = new WarehouseIn();
        in.setCost(new BigDecimal("100"));
        in.setAdditionalCost(new BigDecimal("20"));
        in.setMeasurementUnitValue(6.0);
        // Six units are three bundles, each adding the bundle's own cost.
        assertAmount("135", PriceCalculator.calculateCost(in, pairs(), new BigDecimal("5")));

        // BigDecimal.equals also compares scale, so this pins the quotient to sixteen decimal
        // places: 10 / 3 gives 3.3333333333333333. Both helpers must agree.
        assertEquals(new BigDecimal("3.3333333333333333"), PriceCalculator.calculateCostPerUnit(BigDecimal.TEN, 3.0));
        assertEquals(new BigDecimal("3.3333333333333333"), CalculationUtil.calcCostPerUnit(BigDecimal.TEN, 3.0));
        // No quantity to share the cost gives no cost per unit rather than a division error.
        for (Double none : new Double[]{null, 0.0, -1.0, Double.NaN}) {
            // Null, zero, negative and NaN quantities all take the zero path in both helpers, so
            // the two must stay in step.
            assertAmount("0", PriceCalculator.calculateCostPerUnit(BigDecimal.TEN, none));
            assertAmount("0", CalculationUtil.calcCostPerUnit(BigDecimal.TEN, none));
        }
        // A missing cost also gives zero rather than a NullPointerException.
        assertAmount("0", PriceCalculator.calculateCostPerUnit(null, 3.0));
        assertAmount("0", CalculationUtil.calcCostPerUnit(null, 3.0));
    }

    @Test
    void goodsOutArePricedPerBundleLessTheirDiscountAndTaxedAfterIt() {
        WarehouseOut out = new WarehouseOut();
        out.setPrice(new BigDecimal("1000"));
        out.setMeasurementUnitValue(6.0);
        out.setDiscount(new BigDecimal("100"));
        out.setTaxRate(12.0);
        // Six units are three bundles of two: 3 × 1000 = 3000, less 3 × 100 discount, is 2700. The
        // 12 % tax is taken on that 2700, giving 324 and a total of 3024.
        assertAmount("2700", PriceCalculator.calculateAmount(out, pairs()));
        assertAmount("3024", PriceCalculator.calculateAmountWithTax(out, pairs()));
        assertAmount("324", PriceCalculator.calculateTax(out, new BigDecimal("2700")));

        // Without a bundle each unit counts as one; a discount that is not positive is none.
        assertAmount("5400", PriceCalculator.calculateAmount(new BigDecimal("1000"), 6.0, new BigDecimal("100"), null));
        // A negative or null discount leaves the full 3 × 1000 = 3000, and the overload without a
        // discount gives the same.
        assertAmount("3000", PriceCalculator.calculateAmount(new BigDecimal("1000"), 6.0, new BigDecimal("-100"), pairs()));
        assertAmount("3000", PriceCalculator.calculateAmount(new BigDecimal("1000"), 6.0, null, pairs()));
        assertAmount("3000", PriceCalculator.calculateAmount(new BigDecimal("1000"), 6.0, pairs()));

        // The discount counts once per bundle: 100 × 3 with the pair, 100 × 6 with no bundle. A
        // zero or null discount gives zero.
        assertAmount("300", PriceCalculator.calculateDiscount(new BigDecimal("100"), 6.0, pairs()));
        assertAmount("600", PriceCalculator.calculateDiscount(new BigDecimal("100"), 6.0, null));
        assertAmount("0", PriceCalculator.calculateDiscount(BigDecimal.ZERO, 6.0, pairs()));
        assertAmount("0", PriceCalculator.calculateDiscount(null, 6.0, pairs()));

        // 20 % of 50 is 10. A rate of zero or below gives no tax rather than a negative one.
        assertAmount("10", PriceCalculator.calculateTax(20.0, new BigDecimal("50")));
        assertAmount("0", PriceCalculator.calculateTax(0.0, new BigDecimal("50")));
        assertAmount("0", PriceCalculator.calculateTax(-5.0, new BigDecimal("50")));
    }

    /**
     * Builds one month's figures in measurement units: units in with their cost, and units out
     * with their sales amount. The calculator converts them to bundles itself.
     */
    private static SalesReport report(double in, String cost, double out, String sales) {
        SalesReport report = new SalesReport();
        report.setWhiUnit(in);
        report.setCost(new BigDecimal(cost));
        report.setWhoUnit(out);
        report.setSalesAmount(new BigDecimal(sales));
        return report;
    }

    @Test
    void stockIsValuedAtItsMovingAverageMonthByMonth() {
        Map<Month, SalesReport> months = new EnumMap<>(Month.class);
        months.put(Month.JANUARY, report(20, "100", 0, "0"));
        months.put(Month.FEBRUARY, report(0, "0", 4, "60"));
        months.put(Month.APRIL, report(10, "70", 0, "0"));
        months.put(Month.MAY, report(0, "0", 26, "400"));
        months.put(Month.JUNE, report(0, "0", 0, "0"));
        // Fills every report in place, in month order, carrying stock quantity and value from one
        // month to the next. Averages come out at four places and money at two, which the exact
        // assertEquals checks below depend on.
        PriceCalculator.calculateMovingAverage(pairs(), months);

        // 100 for ten bundles.
        assertEquals(new BigDecimal("10.0000"), months.get(Month.JANUARY).getWhiAveragePrice());
        assertEquals(new BigDecimal("100.00"), months.get(Month.JANUARY).getRemainingStockValue());
        // Two bundles go out at that average and sell for 30 each.
        SalesReport february = months.get(Month.FEBRUARY);
        assertEquals(new BigDecimal("30.0000"), february.getWhoAveragePrice());
        // 60 in sales less 2 × 10 in cost.
        assertEquals(new BigDecimal("40.00"), february.getGrossProfit());
        assertEquals(new BigDecimal("80.00"), february.getRemainingStockValue());
        // March has no report and changes nothing; April's goods in raise the average to
        // 150 for thirteen bundles.
        assertEquals(new BigDecimal("11.5385"), months.get(Month.APRIL).getWhiAveragePrice());
        assertEquals(new BigDecimal("150.00"), months.get(Month.APRIL).getRemainingStockValue());
        // Selling all that is left (at 13 x 11.5385) empties the stock, with no value left over
        // from rounding; the average carries on.
        SalesReport may = months.get(Month.MAY);
        // 400 − 13 × 11.5385 = 400 − 150.0005 = 249.9995, shown at two places as 250.00. The
        // remaining value is 0.00, not −0.0005.
        assertEquals(new BigDecimal("250.00"), may.getGrossProfit());
        assertEquals(new BigDecimal("0.00"), may.getRemainingStockValue());
        assertEquals(new BigDecimal("11.5385"), months.get(Month.JUNE).getWhiAveragePrice());
        assertEquals(new BigDecimal("0.00"), months.get(Month.JUNE).getRemainingStockValue());
    }

    @Test
    void amountsAreShownInGroupsOfThousandsWithTwoOrUpToNineDecimals() {
        // Thousands are separated by spaces and two places are kept, rounding half up: 2.345
        // becomes 2.35, and 1234567.891 loses its third decimal.
        assertEquals("1 234 567.89", CurrencyUtil.format(new BigDecimal("1234567.891")));
        assertEquals("2.35", CurrencyUtil.format(new BigDecimal("2.345")));
        // With nine places asked for, at least two are always shown and trailing zeros past them
        // are dropped. So 5 prints as 5.00, and ten decimals are cut to nine.
        assertEquals("5.00", CurrencyUtil.format(new BigDecimal("5"), 9));
        assertEquals("0.123456789", CurrencyUtil.format(new BigDecimal("0.1234567891"), 9));
        // Any other number of digits asked for is shown as up to nine.
        assertEquals("50 000.333333333", CurrencyUtil.format(new BigDecimal("50000.3333333333"), 4));
    }
}
