/*
 * Unchecked exception thrown by ValidadorPartidaDoble.validarParaAsentar when the two totals
 * differ. It carries both totals so callers can report them.
 */
package com.garrirex.sabal.core.asientos;

import com.garrirex.sabal.core.dinero.Dinero;

/** Intento de asentar un comprobante cuya partida doble no cuadra: se
    rechaza con los totales y la diferencia. */
public final class ComprobanteDescuadradoException extends RuntimeException {

    private final Dinero totalDebito;
    private final Dinero totalCredito;

    public ComprobanteDescuadradoException(Dinero totalDebito, Dinero totalCredito) {
        // The message computes the difference with menos at construction; diferencia() recomputes
        // it the same way, debit first, rather than storing it.
        super("El comprobante no cuadra: débito " + totalDebito + ", crédito "
                + totalCredito + ", diferencia "
                + totalDebito.menos(totalCredito) + ". Revise las líneas antes de confirmar.");
        this.totalDebito = totalDebito;
        this.totalCredito = totalCredito;
    }

    public Dinero totalDebito() {
        return totalDebito;
    }

    public Dinero totalCredito() {
        return totalCredito;
    }

    public Dinero diferencia() {
        return totalDebito.menos(totalCredito);
    }
}
