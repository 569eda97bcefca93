package com.garrirex.sabal.api.contabilidad;

/** Se lanza cuando se busca un comprobante por id y no existe. */
public final class ComprobanteNoEncontradoException extends RuntimeException {

    /**
     * The message includes the id that was looked up.
     */
    public ComprobanteNoEncontradoException(String comprobanteId) {
        super("No existe el comprobante " + comprobanteId + ". Verifique el identificador.");
    }
}
