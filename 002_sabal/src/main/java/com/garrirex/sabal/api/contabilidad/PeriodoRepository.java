/*
 * Reads periods and fiscal years and changes their state, using a JDBC Connection supplied by the
 * caller. No method opens, commits or closes that connection, so the caller owns the transaction
 * and its lifetime. Lookups by id return an empty Optional when no row matches. State changes only
 * write columns: they set estado to 'cerrado' or 'reabierto', and the period updates also record
 * who made the change and when.
 */
package com.garrirex.sabal.api.contabilidad;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Lectura y cambio del estado de los per\u00edodos y ejercicios. */
public final class PeriodoRepository {

    /** Per\u00edodo y su estado actual. */
    public record PeriodoRegistro(String id, String ejercicioId, int mes, String estado) {}

    /** Ejercicio y su estado actual. */
    public record EjercicioRegistro(String id, String entidadId, int anio, String estado) {}

    /**
     * A missing id gives an empty Optional rather than an exception. Because mes is read with
     * getInt, a NULL column comes back as 0.
     */
    public Optional<PeriodoRegistro> buscar(Connection conn, String periodoId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id, ejercicio_id, mes, estado FROM periodos WHERE id = ?
                """)) {
            ps.setString(1, periodoId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(new PeriodoRegistro(
                        rs.getString("id"), rs.getString("ejercicio_id"),
                        rs.getInt("mes"), rs.getString("estado")));
            }
        }
    }

    public Optional<EjercicioRegistro> buscarEjercicio(Connection conn, String ejercicioId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id, entidad_id, anio, estado FROM ejercicios WHERE id = ?
                """)) {
            ps.setString(1, ejercicioId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(new EjercicioRegistro(
                        rs.getString("id"), rs.getString("entidad_id"),
                        rs.getInt("anio"), rs.getString("estado")));
            }
        }
    }

    /**
     * Ids are ordered by mes, ascending. An unknown fiscal year, or one with no periods, gives an
     * empty list.
     */
    public List<String> periodosDelEjercicio(Connection conn, String ejercicioId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id FROM periodos WHERE ejercicio_id = ? ORDER BY mes""")) {
            ps.setString(1, ejercicioId);
            try (var rs = ps.executeQuery()) {
                var ids = new ArrayList<String>();
                while (rs.next()) ids.add(rs.getString("id"));
                return ids;
            }
        }
    }

    /** Comprobantes a&uacute;n en borrador del per&iacute;odo. */
    public int contarBorradoresPendientes(Connection conn, String periodoId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT COUNT(*) FROM comprobantes WHERE periodo_id = ? AND estado = 'borrador'""")) {
            ps.setString(1, periodoId);
            try (var rs = ps.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the result of next() can go
                // unchecked. The count is 0 when the period has no drafts.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    public void cerrarPeriodo(Connection conn, String periodoId, String cerradoPor) throws SQLException {
        try (var ps = conn.prepareStatement("""
                UPDATE periodos SET estado = 'cerrado', fecha_cierre = ?, cerrado_por = ? WHERE id = ?
                """)) {
            // Instant.toString gives a UTC ISO-8601 string, and it is stored as text.
            ps.setString(1, Instant.now().toString());
            ps.setString(2, cerradoPor);
            ps.setString(3, periodoId);
            // The update count is not checked, so an unknown periodoId changes nothing and raises
            // no error. The prior state is not checked either, so closing an already closed period
            // overwrites fecha_cierre and cerrado_por.
            ps.executeUpdate();
        }
    }

    /**
     * Reabre un per&iacute;odo cerrado, guardando el motivo, el momento y el responsable de la
     * reapertura.
     */
    public void reabrirPeriodo(Connection conn, String periodoId, String motivo, String reabiertoPor)
            throws SQLException {
        // fecha_cierre and cerrado_por are left untouched, so the earlier closing data stays
        // beside the reopening data.
        try (var ps = conn.prepareStatement("""
                UPDATE periodos SET estado = 'reabierto', motivo_reapertura = ?, reabierto_en = ?, reabierto_por = ?
                WHERE id = ?
                """)) {
            ps.setString(1, motivo);
            ps.setString(2, Instant.now().toString());
            ps.setString(3, reabiertoPor);
            ps.setString(4, periodoId);
            ps.executeUpdate();
        }
    }

    /**
     * Only the ejercicios row changes. Its periods keep their own state, and no closing time or
     * actor is stored.
     */
    public void cerrarEjercicio(Connection conn, String ejercicioId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                UPDATE ejercicios SET estado = 'cerrado' WHERE id = ?""")) {
            ps.setString(1, ejercicioId);
            ps.executeUpdate();
        }
    }
}
