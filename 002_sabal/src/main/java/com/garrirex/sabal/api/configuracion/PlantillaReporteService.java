/*
 * Stores, lists and deletes saved report templates in the plantillas_reporte table, each with a
 * name, a report type and a JSON parameter string. Every method opens its own connection from the
 * DataSource, and SQL failures are rethrown as RuntimeException carrying the driver message.
 */
package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Repositorio de plantillas de informes del contador: un nombre, el tipo de informe y sus
 * parámetros en JSON, para repetir el mismo informe en cualquier entidad.
 */
public final class PlantillaReporteService {

    /**
     * Row as read back by listar; creadoEn is the text written at creation, an ISO-8601 UTC
     * instant.
     */
    public record Plantilla(String id, String nombre, String tipoReporte, String parametrosJson,
                            String creadoPor, String creadoEn) {}

    private final DataSource dataSource;

    public PlantillaReporteService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String crear(String nombre, String tipoReporte, String parametrosJson, String creadoPor) {
        // Name and type must be non-blank; the parameter text is not parsed, so any string is
        // stored as given.
        if (nombre == null || nombre.isBlank() || tipoReporte == null || tipoReporte.isBlank()) {
            throw new IllegalArgumentException("La plantilla necesita un nombre y un tipo de informe.");
        }
        // The id is generated before the insert and returned once the row is written.
        String id = UuidV7.generar().toString();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO plantillas_reporte "
                     + "(id, nombre, tipo_reporte, parametros_json, creado_por, creado_en) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, nombre);
            ps.setString(3, tipoReporte);
            // Null or blank parameters are stored as an empty JSON object, so rows created here
            // never hold a blank parameter string.
            ps.setString(4, parametrosJson == null || parametrosJson.isBlank() ? "{}" : parametrosJson);
            ps.setString(5, creadoPor);
            // Instant.toString gives ISO-8601 text in UTC with a Z suffix.
            ps.setString(6, Instant.now().toString());
            ps.executeUpdate();
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo guardar la plantilla: " + e.getMessage(), e);
        }
    }

    public List<Plantilla> listar() {
        // Templates come back ordered by name; an empty table gives an empty list.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT id, nombre, tipo_reporte, parametros_json, "
                     + "creado_por, creado_en FROM plantillas_reporte ORDER BY nombre");
             ResultSet rs = ps.executeQuery()) {
            List<Plantilla> resultado = new ArrayList<>();
            while (rs.next()) {
                resultado.add(new Plantilla(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6)));
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar las plantillas: " + e.getMessage(), e);
        }
    }

    public void eliminar(String id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM plantillas_reporte WHERE id = ?")) {
            ps.setString(1, id);
            // Zero deleted rows means no template with that id; the IllegalArgumentException
            // passes through unwrapped because only SQLException is caught.
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("No existe la plantilla " + id);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo borrar la plantilla: " + e.getMessage(), e);
        }
    }
}
