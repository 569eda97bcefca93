/*
 * Lists the installation modules, each with the lowercase code it is stored or passed as, and
 * turns a code back into its constant.
 */
package com.garrirex.sabal.api.configuracion;

import java.util.Set;

/**
 * Modulos de la instalacion, cada uno con su codigo.
 */
public enum Modulo {
    CONFIGURACION("configuracion"),
    CONTABILIDAD("contabilidad"),
    FINANZAS("finanzas"),
    FACTURACION("facturacion"),
    INVENTARIOS("inventarios"),
    COMPRAS("compras"),
    PUNTO_VENTA("puntoventa"),
    IMPORTACIONES("importaciones"),
    NOMINA("nomina"),
    ACTIVOS_FIJOS("activosfijos"),
    REPORTES_ONAT("reportesonat"),
    COMPLEMENTOS_EXCEL("complementosexcel"),
    COSTOS("costos");

    /** Modulos activos siempre, sea cual sea el perfil. */
    public static final Set<Modulo> SIEMPRE_ACTIVOS =
            Set.of(CONFIGURACION, CONTABILIDAD);

    private final String codigo;

    Modulo(String codigo) {
        this.codigo = codigo;
    }

    public String codigo() {
        return codigo;
    }

    /**
     * Scans every constant and requires an exact, case-sensitive match. An unknown or null code
     * ends in IllegalArgumentException; for example, 'punto_venta' fails because the code is
     * 'puntoventa'.
     */
    public static Modulo deCodigo(String codigo) {
        for (Modulo m : values()) {
            if (m.codigo.equals(codigo)) return m;
        }
        throw new IllegalArgumentException("Módulo desconocido: " + codigo);
    }
}
