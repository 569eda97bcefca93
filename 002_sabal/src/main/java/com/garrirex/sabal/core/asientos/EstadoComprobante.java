/*
 * Lifecycle states of Comprobante, whose methods allow only BORRADOR to ASENTADO and ASENTADO to
 * ANULADO_POR_CONTRAASIENTO.
 */
package com.garrirex.sabal.core.asientos;

/** Estado del ciclo de vida del comprobante:

    <ul>
      <li>{@link #BORRADOR}: todavía no asentado.</li>
      <li>{@link #ASENTADO}: asentado con su número.</li>
      <li>{@link #ANULADO_POR_CONTRAASIENTO}: asentado y luego anulado
          por un contraasiento.</li>
    </ul> */
public enum EstadoComprobante {
    BORRADOR,
    ASENTADO,
    ANULADO_POR_CONTRAASIENTO
}
