/*
 * Creates a fiscal year for an entity together with its twelve monthly periods, all in state
 * 'abierto', on the connection the caller passes in. The method neither commits nor closes that
 * connection. Inside ConfiguracionInicialService these inserts therefore commit or roll back
 * together with the new entity and the account import.
 */
package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registro de ejercicios fiscales.
 * <p>
 * Crea el ejercicio del anio y sus 12 periodos mensuales abiertos.
 */
public final class EjercicioSetupRepository {

    public Ejercicio crearEjercicioConDocePeriodos(Connection conn,
                                                   String entidadId,
                                                   int anio) throws SQLException {
        String ejercicioId = UuidV7.generar().toString();
        try (PreparedStatement ps = conn.prepareStatement(
                """
                INSERT INTO ejercicios (id, entidad_id, anio, fecha_inicio, fecha_fin, estado)
                VALUES (?, ?, ?, ?, ?, 'abierto')
                """)) {
            ps.setString(1, ejercicioId);
            ps.setString(2, entidadId);
            ps.setInt(3, anio);
            // Dates are stored as ISO text, so year Y spans Y-01-01 to Y-12-31.
            ps.setString(4, LocalDate.of(anio, 1, 1).toString());
            ps.setString(5, LocalDate.of(anio, 12, 31).toString());
            ps.executeUpdate();
        }

        // LinkedHashMap keeps the months in insertion order, 1 to 12, each mapped to the id of its
        // new period.
        Map<Integer, String> periodoIdPorMes = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO periodos (id, ejercicio_id, mes, estado) VALUES (?, ?, ?, 'abierto')")) {
            for (int mes = 1; mes <= 12; mes++) {
                String periodoId = UuidV7.generar().toString();
                periodoIdPorMes.put(mes, periodoId);
                ps.setString(1, periodoId);
                ps.setString(2, ejercicioId);
                ps.setInt(3, mes);
                ps.addBatch();
            }
            // All twelve period rows are sent as one batch, after every id has been generated and
            // recorded in the map.
            ps.executeBatch();
        }

        return new Ejercicio(ejercicioId, periodoIdPorMes);
    }

    public record Ejercicio(String id, Map<Integer, String> periodoIdPorMes) {}
}
