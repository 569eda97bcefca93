/*
 * Looks up a voucher's number by its id through one shared ComprobanteRepository, opening and
 * closing a connection on every call. It returns null when no voucher has that id, and it rethrows
 * SQL failures as unchecked exceptions that carry the original message.
 */
package com.garrirex.sabal.api.soporte;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/** Consulta el número de un comprobante a partir de su id. */
public final class NumeroComprobante {

    private static final ComprobanteRepository REPOSITORIO = new ComprobanteRepository();

    private NumeroComprobante() {}

    public static Long de(DataSource dataSource, Dialecto dialecto, String comprobanteId) {
        try (Connection conn = dataSource.getConnection()) {
            return REPOSITORIO.buscar(conn, dialecto, comprobanteId)
                    .map(ComprobanteRepository.ComprobanteRegistro::numero)
                    .orElse(null);
        } catch (SQLException e) {
            throw new RuntimeException(
                    "No se pudo consultar el número del comprobante: " + e.getMessage(), e);
        }
    }
}
