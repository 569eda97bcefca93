/*
 * Tracks, per entity and module, whether a subsystem has started processing, using the
 * estado_subsistema table. consultar reads the row and reports 'sin_iniciar' when none exists.
 * iniciarProcesamiento calls consultar first and inserts a 'procesando' row only when that
 * placeholder comes back, so a second start for the same pair fails. Each method takes its own
 * connection from the DataSource.
 */
package com.garrirex.sabal.api.configuracion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;

import javax.sql.DataSource;

/**
 * Estado de procesamiento de un subsistema por entidad y modulo: una vez
 * iniciado, no se puede volver a iniciar.
 */
public final class EstadoSubsistemaService {

    private final DataSource dataSource;

    public EstadoSubsistemaService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public EstadoRegistro consultar(String entidadId, String modulo) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT estado, fecha_procesamiento, iniciado_en, iniciado_por"
                             + " FROM estado_subsistema WHERE entidad_id = ? AND modulo = ?")) {
            ps.setString(1, entidadId);
            ps.setString(2, modulo);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // An absent row is not an error: it is reported as state sin_iniciar with
                    // every other field null.
                    return new EstadoRegistro("sin_iniciar", null, null, null);
                }
                return new EstadoRegistro(rs.getString("estado"),
                        rs.getString("fecha_procesamiento"),
                        rs.getString("iniciado_en"), rs.getString("iniciado_por"));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Marca el subsistema como en procesamiento, con fecha de procesamiento
     * igual al primer dia del periodo recibido.
     */
    public void iniciarProcesamiento(String entidadId, String modulo, String periodoId,
                                     String iniciadoPor) {
        EstadoRegistro actual = consultar(entidadId, modulo);
        // Any stored state blocks a new start, not only procesando. The message quotes the stored
        // processing date.
        if (!"sin_iniciar".equals(actual.estado())) {
            throw new IllegalStateException("El subsistema ya inició su procesamiento el "
                    + actual.fechaProcesamiento() + " y no se puede repetir (4.0.2). "
                    + "Para corregir un error, use ajustes contables.");
        }
        // The state check above ran on its own connection; this one is used for the period lookup
        // and the insert.
        try (Connection conn = dataSource.getConnection()) {
            // The period is resolved before the insert, so an unknown period id aborts with
            // IllegalArgumentException and nothing is written. That exception is not a
            // SQLException, so it passes through the catch below unchanged.
            LocalDate fechaInicial = primerDiaDelPeriodo(conn, periodoId);
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                    INSERT INTO estado_subsistema (entidad_id, modulo, estado, fecha_procesamiento, iniciado_en, iniciado_por)
                    VALUES (?, ?, 'procesando', ?, ?, ?)
                    """)) {
                ps.setString(1, entidadId);
                ps.setString(2, modulo);
                ps.setString(3, fechaInicial.toString());
                ps.setString(4, Instant.now().toString());
                ps.setString(5, iniciadoPor);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar el procesamiento: " + e.getMessage(), e);
        }
    }

    private LocalDate primerDiaDelPeriodo(Connection conn, String periodoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT p.mes, e.anio FROM periodos p JOIN ejercicios e ON e.id = p.ejercicio_id WHERE p.id = ?")) {
            ps.setString(1, periodoId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe el período " + periodoId);
                }
                // The first day comes from the period's month and its year's anio. For example,
                // month 3 of year Y becomes Y-03-01.
                return LocalDate.of(rs.getInt("anio"), rs.getInt("mes"), 1);
            }
        }
    }

    /**
     * Dates and instants are kept as the text stored in the table; they are not parsed.
     */
    public record EstadoRegistro(String estado, String fechaProcesamiento,
                                 String iniciadoEn, String iniciadoPor) {}
}
