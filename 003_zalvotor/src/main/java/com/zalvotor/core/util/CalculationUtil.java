/*
 * Divides a total cost by a quantity to give a cost per unit.
 */
package com.zalvotor.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CalculationUtil {

    private CalculationUtil() {
        // private constructor
    }

    public static BigDecimal calcCostPerUnit(BigDecimal totalCost, Double uomValue) {
        if (totalCost != null && uomValue != null && uomValue > 0.0) {
            // Scale 16 with HALF_UP, so 10 divided by 3 gives 3.3333333333333333; a null or
            // non-positive input gives zero instead.
            return (totalCost.divide(BigDecimal.valueOf(uomValue), 16, RoundingMode.HALF_UP));
        }
        return BigDecimal.valueOf(0.0);
    }

}
