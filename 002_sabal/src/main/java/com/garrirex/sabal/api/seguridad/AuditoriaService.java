/*
 * Writes one row per audited action into the auditoria table, taking a fresh connection from the
 * DataSource for each call. Any SQLException is logged as a warning and swallowed, so callers such
 * as the authorization filter never see a failure from this service.
 */
package com.garrirex.sabal.api.seguridad;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;

/** Registra cada operación sensible en la bitácora de auditoría. */
public final class AuditoriaService {

    private final DataSource dataSource;

    public AuditoriaService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Un error al escribir la bitácora no debe tumbar la operación de negocio que se
     * estaba intentando registrar — se loguea y se sigue.
     */
    public void registrar(String usuarioId, String usuarioNombre, String maquina, String ip,
                          String modulo, String accion, String tabla) {
        String sql = """
                INSERT INTO auditoria (usuario_id, usuario_nombre, maquina, ip, modulo, accion, tabla)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """;
        // Try-with-resources closes the statement and connection even when the insert fails,
        // before the catch logs the error.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The seven values are bound as parameters in the same order as the column list above.
            ps.setString(1, usuarioId);
            ps.setString(2, usuarioNombre);
            ps.setString(3, maquina);
            ps.setString(4, ip);
            ps.setString(5, modulo);
            ps.setString(6, accion);
            ps.setString(7, tabla);
            ps.executeUpdate();
        } catch (SQLException e) {
            LoggerFactory.getLogger(AuditoriaService.class).warn("No se pudo registrar en la bitácora de auditoría: {}", e.getMessage());
        }
    }
}
