/*
 * Pins down the rules of the Dinero money type: exact decimal arithmetic, amounts kept to two
 * decimals, rounding of half cents up and away from zero, equality that ignores scale, and null or
 * blank input read as zero.
 */
package com.garrirex.sabal.core.dinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

class DineroTest {

    @Test
    void sumaYRestaSonExactasYElTextoVuelveALeerse() {
        // Decimal arithmetic makes 0.10 + 0.20 exactly 0.30, with no binary floating-point error.
        Dinero total = Dinero.de("0.10").mas(Dinero.de("0.20"));
        assertEquals("0.30", total.toString());
        assertEquals(Dinero.de("-0.05"), Dinero.de("0.25").menos(Dinero.de("0.30")));
        assertTrue(Dinero.de("-0.05").esNegativo());
        // El texto de un double grande (suma de SQLite) se lee en forma plana.
        assertEquals("10000000.00", Dinero.de(String.valueOf(1.0E7)).toString());
        // Equality and hash ignore scale, so 5, 5.00 and 5.000 are the same amount.
        assertEquals(Dinero.de("5"), Dinero.de(new BigDecimal("5.000")));
        assertEquals(Dinero.de("5").hashCode(), Dinero.de("5.00").hashCode());
        assertTrue(Dinero.de("999.99").compareTo(Dinero.de("1000")) < 0);
    }

    @Test
    void multiplicarRedondeaAlCentavoHaciaArribaEnLaMitad() {
        // 100.00 × 0.333333 = 33.3333, rounded to 33.33.
        assertEquals("33.33", Dinero.de("100.00").por(BigDecimal.ONE.divide(BigDecimal.valueOf(3), 6,
                RoundingMode.HALF_UP)).toString());
        // 0.25 × 0.5 = 0.125 rounds to 0.13, and -0.125 rounds to -0.13: halves go away from zero.
        assertEquals("0.13", Dinero.de("0.25").por(new BigDecimal("0.5")).toString());
        assertEquals("-0.13", Dinero.de("-0.25").por(new BigDecimal("0.5")).toString());
        // 12000 × 0.016667 = 200.004, rounded to 200.00.
        assertEquals("200.00", Dinero.de("12000").por(new BigDecimal("0.016667")).toString());
        // Building from text with three decimals also rounds to two.
        assertEquals("12.35", Dinero.de("12.345").toString());
    }

    @Test
    void nuloEsCeroYUnTextoInvalidoSeRechaza() {
        // Null and blank text give zero instead of failing.
        assertTrue(Dinero.de((String) null).esCero());
        assertTrue(Dinero.de((BigDecimal) null).esCero());
        assertTrue(Dinero.de(" ").esCero());
        assertThrows(IllegalArgumentException.class, () -> Dinero.de("doce"));
    }
}
