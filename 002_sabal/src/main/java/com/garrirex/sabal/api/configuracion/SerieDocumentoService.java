package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * SerieDocumentoService — crea, numera y lista las filas de
 * {@code series_documento} de una entidad.
 *
 * {@link #siguienteNumero} es TRANSACCIONAL: usa
 * {@code UPDATE ... SET x = x + 1} y luego lee el valor incrementado en la
 * misma conexión, para devolver el número realmente asignado.
 */
public final class SerieDocumentoService {

    /**
     * siguienteConsecutivo is the next number to hand out, not the last one used.
     */
    public record SerieRegistro(String id, String tipoDocumento, String serie, long siguienteConsecutivo) {}

    private final DataSource dataSource;

    public SerieDocumentoService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Crea una serie nueva para una combinación que no existe todavía.
     * No implementa un upsert: si la combinación ya existe, el INSERT falla.
     */
    public String crearSerie(String entidadId, String tipoDocumento, String serie) {
        try (Connection conn = dataSource.getConnection()) {
            // The id is generated before the INSERT and returned only after executeUpdate finishes
            // without an exception.
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO series_documento (id, entidad_id, tipo_documento, serie) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, tipoDocumento);
                ps.setString(4, serie);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la serie: " + e.getMessage(), e);
        }
    }

    /**
     * Incrementa y devuelve el siguiente número para la combinación
     * dada. Si no existe la fila exacta, NO la crea — lanza
     * {@link IllegalArgumentException}.
     */
    public long siguienteNumero(String entidadId, String tipoDocumento, String serie) {
        try (Connection conn = dataSource.getConnection()) {
            // Autocommit is off so the increment and the read-back below run in one transaction,
            // and the read sees this transaction's own increment.
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement ps = conn.prepareStatement("""
                        UPDATE series_documento SET siguiente_consecutivo = siguiente_consecutivo + 1
                        WHERE entidad_id = ? AND tipo_documento = ? AND serie = ?
                        """)) {
                    ps.setString(1, entidadId);
                    ps.setString(2, tipoDocumento);
                    ps.setString(3, serie);
                    // Zero rows means the exact combination of entity, document type and series
                    // does not exist, and no row is created for it.
                    int filas = ps.executeUpdate();
                    if (filas == 0) {
                        // This is thrown inside the inner try, so the catch below rolls back
                        // before it propagates.
                        throw new IllegalArgumentException("No existe la serie '" + serie + "' para el tipo de documento '" + tipoDocumento + "'.");
                    }
                }
                long numero;
                try (PreparedStatement ps = conn.prepareStatement("""
                        SELECT siguiente_consecutivo FROM series_documento
                        WHERE entidad_id = ? AND tipo_documento = ? AND serie = ?
                        """)) {
                    ps.setString(1, entidadId);
                    ps.setString(2, tipoDocumento);
                    ps.setString(3, serie);
                    try (ResultSet rs = ps.executeQuery()) {
                        // The UPDATE has just matched this row in the same transaction, so next()
                        // is expected to find it.
                        rs.next();
                        // el valor leído ya es el "siguiente" disponible tras el incremento,
                        // así que el número asignado a este comprobante es el anterior
                        numero = rs.getLong(1) - 1;
                    }
                }
                conn.commit();
                return numero;
            } catch (RuntimeException e) {
                // The rollback undoes the increment, so a failed call uses up no number; the
                // original exception is then rethrown.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo asignar el siguiente número: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the series of one entity ordered by document type and then series, or an empty list
     * when it has none.
     */
    public List<SerieRegistro> listar(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, tipo_documento, serie, siguiente_consecutivo FROM series_documento
                     WHERE entidad_id = ? ORDER BY tipo_documento, serie
                     """)) {
            ps.setString(1, entidadId);
            List<SerieRegistro> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new SerieRegistro(
                            rs.getString("id"),
                            rs.getString("tipo_documento"),
                            rs.getString("serie"),
                            rs.getLong("siguiente_consecutivo")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar las series: " + e.getMessage(), e);
        }
    }
}
