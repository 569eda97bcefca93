/*
 * Describes business profiles. Each one bundles a display label, the modules it turns on and the
 * cost centers it suggests, all fixed when the enum is loaded. The first four profiles include
 * CONFIGURACION and CONTABILIDAD among their modules. CON_EMPLEADOS and CONTADOR_EXTERNO name only
 * their own extra modules and suggest no cost centers.
 */
package com.garrirex.sabal.api.configuracion;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Perfiles de negocio: cada uno con su etiqueta, los modulos que activa y
 * los centros de costo sugeridos.
 */
public enum PerfilNegocio {
    COMERCIO_MINORISTA("Comercio minorista",
            EnumSet.of(Modulo.CONFIGURACION, Modulo.CONTABILIDAD, Modulo.FINANZAS,
                    Modulo.FACTURACION, Modulo.INVENTARIOS, Modulo.COMPRAS,
                    Modulo.PUNTO_VENTA),
            List.of("Ventas", "Administración", "Almacén")),
    SERVICIOS("Servicios",
            EnumSet.of(Modulo.CONFIGURACION, Modulo.CONTABILIDAD, Modulo.FINANZAS,
                    Modulo.FACTURACION),
            List.of("Operaciones", "Administración")),
    GASTRONOMIA("Gastronomía",
            EnumSet.of(Modulo.CONFIGURACION, Modulo.CONTABILIDAD, Modulo.FINANZAS,
                    Modulo.FACTURACION, Modulo.INVENTARIOS, Modulo.COMPRAS,
                    Modulo.PUNTO_VENTA, Modulo.COSTOS),
            List.of("Cocina", "Salón", "Administración", "Almacén")),
    PRODUCCION("Producción",
            EnumSet.of(Modulo.CONFIGURACION, Modulo.CONTABILIDAD, Modulo.FINANZAS,
                    Modulo.FACTURACION, Modulo.INVENTARIOS, Modulo.COMPRAS,
                    Modulo.PUNTO_VENTA, Modulo.COSTOS, Modulo.ACTIVOS_FIJOS),
            List.of("Producción", "Almacén", "Administración")),
    CON_EMPLEADOS("Con empleados",
            EnumSet.of(Modulo.NOMINA),
            List.of()),
    CONTADOR_EXTERNO("Contador externo",
            EnumSet.of(Modulo.REPORTES_ONAT, Modulo.COMPLEMENTOS_EXCEL),
            List.of());

    private final String etiqueta;
    /**
     * Holds the EnumSet passed in. modulos returns this same mutable instance, so callers must
     * treat it as read-only or every later caller sees the change.
     */
    private final Set<Modulo> modulos;
    /**
     * Built with List.of, so the list is immutable, and it is empty for profiles that suggest no
     * cost centers.
     */
    private final List<String> centrosDeCostoSugeridos;

    PerfilNegocio(String etiqueta, Set<Modulo> modulos, List<String> centrosDeCosto) {
        this.etiqueta = etiqueta;
        this.modulos = modulos;
        this.centrosDeCostoSugeridos = centrosDeCosto;
    }

    public String etiqueta() {
        return etiqueta;
    }

    public Set<Modulo> modulos() {
        return modulos;
    }

    public List<String> centrosDeCostoSugeridos() {
        return centrosDeCostoSugeridos;
    }
}
