package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.core.dinero.Dinero;

/**
 * L&iacute;nea de un comprobante contable, ya normalizada.
 *
 * <h3>Subcuenta auxiliar y an&aacute;lisis</h3>
 *
 * <p>{@code subcuentaId} permite identificar la subcuenta auxiliar concreta dentro de una
 * cuenta (p. ej. el cliente real de una cuenta de clientes). {@code analisisTipo} y
 * {@code analisisId} identifican el objeto de coste de la l&iacute;nea
 * (proyecto, centro de coste, etc.). Todos son opcionales.
 *
 * <p>Una l&iacute;nea no admite importes negativos ni d&eacute;bito y cr&eacute;dito positivos
 * a la vez.
 */
public record LineaComprobanteInput(
        String cuentaId,
        String subcuentaId,
        Dinero debito,
        Dinero credito,
        String analisisTipo,
        String analisisId
) {
    /**
     * Constructor can&oacute;nico.
     *
     * @param cuentaId     ID de la cuenta
     * @param subcuentaId  ID de la subcuenta auxiliar (null = sin subcuenta)
     * @param debito       importe a debe (CERO para l&iacute;neas al haber)
     * @param credito      importe a haber (CERO para l&iacute;neas al debe)
     * @param analisisTipo ancla de an&aacute;lisis
     * @param analisisId   valor del ancla (null si sin an&aacute;lisis)
     * @throws IllegalArgumentException si hay importes negativos o l&iacute;nea cargo-abono simult&aacute;neos
     */
    public LineaComprobanteInput {
        // A null amount fails here with NullPointerException. Zero is accepted on either side.
        if (debito.esNegativo() || credito.esNegativo()) {
            throw new IllegalArgumentException("Una l\u00ednea no admite importes negativos.");
        }
        // A line with both amounts at zero passes both checks.
        if (debito.esPositivo() && credito.esPositivo()) {
            throw new IllegalArgumentException("Una l\u00ednea no puede tener d\u00e9bito y cr\u00e9dito a la vez.");
        }
    }

    /**
     * Constructor de conveniencia sin informaci&oacute;n de an&aacute;lisis.
     */
    public LineaComprobanteInput(String cuentaId, String subcuentaId, Dinero debito, Dinero credito) {
        // The analysis type and id are left null, so such a line never matches a submayor filter.
        this(cuentaId, subcuentaId, debito, credito, null, null);
    }

    /** L&iacute;nea al debe sin subcuenta ni an&aacute;lisis. */
    public static LineaComprobanteInput debito(String cuentaId, Dinero importe) {
        // The debit amount still goes through the canonical checks, so a negative amount throws.
        return new LineaComprobanteInput(cuentaId, null, importe, Dinero.CERO);
    }

    /** L&iacute;nea al haber sin subcuenta ni an&aacute;lisis. */
    public static LineaComprobanteInput credito(String cuentaId, Dinero importe) {
        // Same as debito, with the amount on the credit side.
        return new LineaComprobanteInput(cuentaId, null, Dinero.CERO, importe);
    }

    /** L&iacute;nea al debe con ancla de an&aacute;lisis (p. ej. proyecto). */
    public static LineaComprobanteInput debitoConAnalisis(String cuentaId, Dinero importe,
            String analisisTipo, String analisisId) {
        // No subcuenta; the analysis values are stored as given, without checks.
        return new LineaComprobanteInput(cuentaId, null, importe, Dinero.CERO, analisisTipo, analisisId);
    }

    /** L&iacute;nea al haber con ancla de an&aacute;lisis. */
    public static LineaComprobanteInput creditoConAnalisis(String cuentaId, Dinero importe,
            String analisisTipo, String analisisId) {
        return new LineaComprobanteInput(cuentaId, null, Dinero.CERO, importe, analisisTipo, analisisId);
    }
}
