package com.garrirex.sabal.api.contabilidad;

/**
 * El asiento no se puede asentar porque su per&iacute;odo est&aacute; cerrado.
 *
 * <p>El mensaje indica c&oacute;mo reabrir el per&iacute;odo si el cierre fue un error.
 */
public final class PeriodoCerradoException extends RuntimeException {

    /**
     * Month and year are printed as plain integers, without padding.
     */
    public PeriodoCerradoException(int mes, int anio) {
        super("No se puede asentar: el per\u00edodo " + mes + "/" + anio + " est\u00e1 cerrado. "
                + "Si el cierre fue un error, un usuario con permiso puede reabrirlo (secci\u00f3n 1.6 "
                + "Ejercicios y per\u00edodos), dejando el motivo registrado en auditor\u00eda.");
    }
}
