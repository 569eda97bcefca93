/*
 * Static totals and balance checks over a list of LineaAsiento; Comprobante.asentar reaches them
 * through validarParaAsentar. Each total folds the lines from Dinero.CERO with mas. Balance is
 * decided by Dinero.equals on the two totals, with no rounding or tolerance added here.
 */
package com.garrirex.sabal.core.asientos;

import com.garrirex.sabal.core.dinero.Dinero;

import java.util.List;

/** Regla de partida doble: la suma de líneas al débito de un
    comprobante debe ser exactamente igual a la suma al crédito, y un
    comprobante descuadrado se rechaza sin autoequilibrarse. */
public final class ValidadorPartidaDoble {

    private ValidadorPartidaDoble() {
    }

    public static Dinero totalDebito(List<LineaAsiento> lineas) {
        Dinero total = Dinero.CERO;
        for (LineaAsiento linea : lineas) {
            total = total.mas(linea.debito());
        }
        return total;
    }

    public static Dinero totalCredito(List<LineaAsiento> lineas) {
        Dinero total = Dinero.CERO;
        for (LineaAsiento linea : lineas) {
            total = total.mas(linea.credito());
        }
        return total;
    }

    /**
     * An empty list gives two CERO totals and so counts as balanced here; only validarParaAsentar
     * rejects it.
     */
    public static boolean cuadra(List<LineaAsiento> lineas) {
        return totalDebito(lineas).equals(totalCredito(lineas));
    }

    /** Valida que el conjunto de líneas sea un comprobante válido para
        asentar: al menos una línea y débitos iguales a créditos.

        @throws IllegalArgumentException si no hay líneas.
        @throws ComprobanteDescuadradoException si los débitos no igualan
                a los créditos, con los totales. */
    public static void validarParaAsentar(List<LineaAsiento> lineas) {
        // Checked before summing, so an empty or null list gets IllegalArgumentException instead
        // of passing as balanced. The total methods themselves throw NullPointerException on a
        // null list.
        if (lineas == null || lineas.isEmpty()) {
            throw new IllegalArgumentException(
                    "Un comprobante sin líneas no se puede asentar.");
        }
        Dinero debito = totalDebito(lineas);
        Dinero credito = totalCredito(lineas);
        // On a mismatch both totals go into the exception and no line is adjusted.
        if (!debito.equals(credito)) {
            throw new ComprobanteDescuadradoException(debito, credito);
        }
    }
}
