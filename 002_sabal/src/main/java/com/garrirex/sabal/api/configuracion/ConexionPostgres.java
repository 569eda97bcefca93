package com.garrirex.sabal.api.configuracion;

/**
 * Datos de conexión a Postgres junto con las rutas de los ejecutables pg_dump y pg_restore.
 */
public record ConexionPostgres(String host, int puerto, String baseDatos, String usuario, String contrasena,
                                String rutaPgDump, String rutaPgRestore) {
}
