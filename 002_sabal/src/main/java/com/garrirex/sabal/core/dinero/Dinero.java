/*
 * Wraps a BigDecimal held at scale 2 and rounds HALF_UP in the only constructor, so every result
 * of de, mas, menos and por is already in cents. Because the scale is always 2, equals and
 * hashCode agree with compareTo: 1.5 and 1.50 both become 1.50 and are equal.
 */
package com.garrirex.sabal.core.dinero;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Importe monetario exacto, siempre al centavo (dos decimales, redondeo HALF_UP).
 * <p>
 * Inmutable: cada operación devuelve un importe nuevo. Su texto ({@link #toString()}) es el
 * decimal plano que {@link #de(String)} vuelve a leer; así viaja en JSON y se guarda en SQLite.
 */
public final class Dinero implements Comparable<Dinero> {

    private static final int DECIMALES = 2;

    /**
     * CERO also has scale 2, so CERO.equals(Dinero.de("0")) holds.
     */
    public static final Dinero CERO = new Dinero(BigDecimal.ZERO);

    private final BigDecimal valor;

    private Dinero(BigDecimal valor) {
        // Example: 1500.555 becomes 1500.56 and -0.005 becomes -0.01, since HALF_UP rounds ties
        // away from zero.
        this.valor = valor.setScale(DECIMALES, RoundingMode.HALF_UP);
    }

    /** Lee un importe de su texto ("1500.5", "1.0E7"); nulo o vacío es cero. */
    public static Dinero de(String texto) {
        if (texto == null || texto.isBlank()) {
            return CERO;
        }
        try {
            // Exponent notation is accepted, so "1.0E7" gives 10000000.00; surrounding whitespace
            // is stripped first.
            return new Dinero(new BigDecimal(texto.strip()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Importe no válido: '" + texto + "'.");
        }
    }

    /** Un importe a partir de un decimal; nulo es cero. */
    public static Dinero de(BigDecimal valor) {
        return valor == null ? CERO : new Dinero(valor);
    }

    public Dinero mas(Dinero otro) {
        return new Dinero(valor.add(otro.valor));
    }

    public Dinero menos(Dinero otro) {
        return new Dinero(valor.subtract(otro.valor));
    }

    /** Multiplica por un factor (cantidad, tasa, proporción) y redondea al centavo. */
    public Dinero por(BigDecimal factor) {
        // Rounds once, after the exact product: 10.00 times 0.333 is 3.33000, stored as 3.33.
        return new Dinero(valor.multiply(factor));
    }

    public BigDecimal comoBigDecimal() {
        return valor;
    }

    public boolean esCero() {
        return valor.signum() == 0;
    }

    public boolean esPositivo() {
        return valor.signum() > 0;
    }

    public boolean esNegativo() {
        return valor.signum() < 0;
    }

    @Override
    public int compareTo(Dinero otro) {
        return valor.compareTo(otro.valor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dinero d && valor.equals(d.valor);
    }

    @Override
    public int hashCode() {
        return valor.hashCode();
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent notation, so the text reads back through de(String) to an
        // equal value.
        return valor.toPlainString();
    }
}
