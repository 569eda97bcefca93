/*
 * Checks a single debit or credit line when it is built. Every instance therefore has non-null
 * amounts, no negative amount, at most one positive side, and an account that permits movement.
 * Since the fields are final, these rules hold for the line's lifetime. The debito and credito
 * factories fill the unused side with Dinero.CERO.
 */
package com.garrirex.sabal.core.asientos;

import com.garrirex.sabal.core.cuentas.Cuenta;
import com.garrirex.sabal.core.dinero.Dinero;

import java.util.Objects;

/** Línea de débito o crédito de un asiento. La suma de débitos de un
    comprobante debe igualar la suma de créditos
    ({@link ValidadorPartidaDoble}). */
public final class LineaAsiento {

    private final Cuenta cuenta;
    private final Dinero debito;
    private final Dinero credito;

    public LineaAsiento(Cuenta cuenta, Dinero debito, Dinero credito) {
        this.cuenta = Objects.requireNonNull(cuenta, "cuenta");
        this.debito = Objects.requireNonNull(debito, "debito");
        this.credito = Objects.requireNonNull(credito, "credito");
        // A negative amount is refused even when the other side is zero: a debit of -50 with a
        // credit of 0 fails here rather than standing in for a credit of 50.
        if (debito.esNegativo() || credito.esNegativo()) {
            throw new IllegalArgumentException(
                    "Una línea de asiento no admite importes negativos (débito="
                            + debito + ", crédito=" + credito
                            + "). Para revertir un movimiento se usa contraasiento "
                            + "(2.3 Rectificaciones), nunca un importe negativo.");
        }
        // Zero on both sides passes this check, so calling a factory with a zero importe yields a
        // line with no amount on either side.
        if (debito.esPositivo() && credito.esPositivo()) {
            throw new IllegalArgumentException(
                    "Una línea de asiento no puede tener débito y crédito a la vez "
                            + "(cuenta " + cuenta.codigo() + "). Usar dos líneas separadas.");
        }
        // Checked last, so a line with bad amounts reports the amount error even when its account
        // is also a grouping account.
        if (!cuenta.permiteMovimiento()) {
            throw new IllegalArgumentException(
                    "La cuenta " + cuenta.codigo() + " (" + cuenta.nombre()
                            + ") es de agrupación y no permite movimiento directo.");
        }
    }

    public static LineaAsiento debito(Cuenta cuenta, Dinero importe) {
        return new LineaAsiento(cuenta, importe, Dinero.CERO);
    }

    public static LineaAsiento credito(Cuenta cuenta, Dinero importe) {
        return new LineaAsiento(cuenta, Dinero.CERO, importe);
    }

    public Cuenta cuenta() {
        return cuenta;
    }

    public Dinero debito() {
        return debito;
    }

    public Dinero credito() {
        return credito;
    }
}
