/*
 * Holds a licence's issued terms and its signature, and decides whether the licence covers a given
 * entity name.
 */
package com.garrirex.sabal.licensing;

import java.time.LocalDate;
import java.util.List;

/**
 * Una licencia tal como la emite el fabricante: sus datos y la firma sobre su forma canónica
 * ({@link LicenciaJson#canonicoSinFirma}).
 */
public record LicenciaFirmada(
        String licenciaId,
        String entidadNombre,
        String entidadNit,
        String fingerprint,
        String instalacionId,
        String modo,
        int maxUsuarios,
        int maxEntidades,
        List<String> modulos,
        LocalDate emitida,
        LocalDate vence,
        int graciaDias,
        String firma) {

    /** La licencia ampara a la entidad si el nombre coincide, sin distinguir mayúsculas ni espacios de los extremos. */
    public boolean esParaEntidad(String nombre) {
        // Either name being null gives false. Otherwise " Acme " and "ACME" match, because both
        // sides are stripped and compared ignoring case.
        return nombre != null && entidadNombre != null
                && entidadNombre.strip().equalsIgnoreCase(nombre.strip());
    }
}
