/*
 * Holds one accounting voucher: a fixed concept, date and copied list of lines, plus a state and
 * number that change only through asentar and anularPorContraasiento. The constructor checks only
 * for nulls and always starts in BORRADOR. Non-empty lines and balance are checked later, at
 * asentar, through ValidadorPartidaDoble. The only path allowed is BORRADOR to ASENTADO to
 * ANULADO_POR_CONTRAASIENTO; any other call throws IllegalStateException.
 */
package com.garrirex.sabal.core.asientos;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/** Comprobante o asiento contable: agrupa líneas de partida doble bajo
    un concepto y una fecha.

    Este objeto expresa las reglas que se pueden afirmar en memoria:
    al menos una línea, partida doble cuadrada, estado válido, y que un
    comprobante asentado no se edita: se anula por contraasiento. */
public final class Comprobante {

    private final String concepto;
    private final LocalDate fecha;
    private final List<LineaAsiento> lineas;
    private EstadoComprobante estado;

    /** Se asigna solo en el acto de asentar, con el número que entrega
        el servidor. */
    private Long numero;

    public Comprobante(String concepto, LocalDate fecha, List<LineaAsiento> lineas) {
        this.concepto = Objects.requireNonNull(concepto, "concepto");
        this.fecha = Objects.requireNonNull(fecha, "fecha");
        // List.copyOf makes an unmodifiable snapshot that rejects null elements. Later changes to
        // the caller's list cannot alter a validated voucher, and lineas() can hand out the list
        // directly.
        this.lineas = List.copyOf(Objects.requireNonNull(lineas, "lineas"));
        this.estado = EstadoComprobante.BORRADOR;
    }

    /** Transición BORRADOR→ASENTADO: valida la partida doble y, si pasa,
        fija el número y el estado. El {@code numero} se entrega desde
        afuera. */
    public void asentar(long numeroAsignadoPorElServidor) {
        // Checked first, so a second call to asentar throws instead of overwriting the first
        // number.
        if (estado != EstadoComprobante.BORRADOR) {
            throw new IllegalStateException(
                    "Solo un comprobante en borrador se puede asentar (estado actual: "
                            + estado + ").");
        }
        // Validation runs before both assignments, so if it throws, numero stays null and estado
        // stays BORRADOR.
        ValidadorPartidaDoble.validarParaAsentar(lineas);
        this.numero = numeroAsignadoPorElServidor;
        this.estado = EstadoComprobante.ASENTADO;
    }

    /** Marca un comprobante asentado como anulado por su contraasiento,
        sin tocar sus líneas ni su número. */
    public void anularPorContraasiento() {
        if (estado != EstadoComprobante.ASENTADO) {
            throw new IllegalStateException(
                    "Solo un comprobante asentado se puede anular por contraasiento "
                            + "(2.3 Rectificaciones): un comprobante asentado nunca se edita "
                            + "ni se borra directamente.");
        }
        // numero and lineas are kept, so an annulled voucher still reports the number it was
        // posted with.
        estado = EstadoComprobante.ANULADO_POR_CONTRAASIENTO;
    }

    public String concepto() {
        return concepto;
    }

    public LocalDate fecha() {
        return fecha;
    }

    public List<LineaAsiento> lineas() {
        return lineas;
    }

    public EstadoComprobante estado() {
        return estado;
    }

    /**
     * Null until asentar succeeds.
     */
    public Long numero() {
        return numero;
    }
}
