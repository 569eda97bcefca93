/*
 * Shared contract for the two backup stores, so callers such as RespaldoProgramadoService work the
 * same against SQLite or PostgreSQL; the result and listing records live in RespaldoService.
 */
package com.garrirex.sabal.api.configuracion;

import java.util.List;

/**
 * Respaldos de la base de datos: la instalación local copia su archivo SQLite
 * ({@link RespaldoService}); el servidor vuelca PostgreSQL con pg_dump ({@link RespaldoPostgresService}).
 * Una restauración nunca se aplica con el sistema corriendo: se prepara y se aplica al arrancar.
 */
public interface Respaldos {

    RespaldoService.ResultadoRespaldo crear();

    /** Los respaldos existentes, el más reciente primero. */
    List<RespaldoService.RespaldoInfo> listar();

    /**
     * Returns false rather than throwing when the file exists but cannot be read as a sound
     * backup.
     */
    boolean verificarIntegridad(String nombreArchivo);

    /** Verifica el respaldo y deja marcada su restauración para el próximo arranque. */
    void prepararRestauracion(String nombreArchivo);

    /** Borra un respaldo (depuración por retención). */
    void eliminar(String nombreArchivo);
}
