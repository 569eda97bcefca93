package com.garrirex.sabal.licensing;

import java.time.LocalDate;
import java.util.List;

/**
 * Valida una licencia sin necesidad de red: con la licencia guardada, la huella del
 * equipo y la clave pública es suficiente.
 */
public final class ValidadorDeLicencia {

    /**
     * The constants are listed in the order the checks run. Only the first check that fails is
     * reported.
     */
    public enum Veredicto {
        VALIDA, FIRMA_INVALIDA, ENTIDAD_INCORRECTA, HUELLA_INSUFICIENTE, VENCIDA
    }

    private final String clavePublicaBase64;

    public ValidadorDeLicencia(String clavePublicaBase64) {
        this.clavePublicaBase64 = clavePublicaBase64;
    }

    /**
     * Valida en orden: firma -> entidad -> huella -> vigencia, usando la huella de la licencia.
     */
    public Veredicto validar(LicenciaFirmada licencia, String nombreEntidad,
                             List<String> huellaActual, LocalDate hoy) {
        return validar(licencia, nombreEntidad, huellaActual, hoy, null);
    }

    /**
     * Valida en orden: firma -> entidad -> huella -> vigencia.
     *
     * @param huellaBaseConocida la huella que manda cuando difieren; null o vacía = la de la licencia.
     */
    public Veredicto validar(LicenciaFirmada licencia, String nombreEntidad,
                             List<String> huellaActual, LocalDate hoy, String huellaBaseConocida) {
        String canonico = LicenciaJson.canonicoSinFirma(licencia);
        // The signed bytes are rebuilt from the parsed fields rather than taken from the file. Any
        // field that does not round-trip exactly gives FIRMA_INVALIDA.
        if (!FirmaDigital.verificar(canonico, licencia.firma(), clavePublicaBase64)) {
            return Veredicto.FIRMA_INVALIDA;
        }
        // Solo las licencias de una única entidad se comprueban contra la entidad indicada.
        if (licencia.maxEntidades() <= 1 && !licencia.esParaEntidad(nombreEntidad)) {
            return Veredicto.ENTIDAD_INCORRECTA;
        }
        // La huella que manda es la de la BASE si está conocida; si no, la de la licencia.
        String huellaBase = (huellaBaseConocida == null || huellaBaseConocida.isBlank())
                ? licencia.fingerprint()
                : huellaBaseConocida;
        // At least 3 components of the current fingerprint must match the reference fingerprint.
        if (HuellaDispositivo.coincidencias(huellaBase, huellaActual) < 3) {
            return Veredicto.HUELLA_INSUFICIENTE;
        }
        // The licence is still valid on the expiry day itself. graciaDias plays no part in this
        // check.
        if (hoy.isAfter(licencia.vence())) {
            return Veredicto.VENCIDA;
        }
        return Veredicto.VALIDA;
    }
}
