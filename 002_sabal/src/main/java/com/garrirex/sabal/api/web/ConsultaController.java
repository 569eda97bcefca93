/*
 * Serves read-only lists for selectors: active entities, the active accounts of an entity, fiscal
 * years, their monthly periods and units of measure. Each endpoint runs one SQL query and turns
 * every row into an insertion-ordered map whose keys become the JSON field names. Queries without
 * parameters go through consultar with a row-mapping lambda. Queries filtered by an id bind it
 * with setString and repeat the same read loop inline. SQLException is declared rather than
 * caught, so failures propagate out of the handler.
 */
package com.garrirex.sabal.api.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints de lectura para poblar selectores y
 * listados. Resuelven directamente contra la base de datos.
 */
@RestController
public class ConsultaController {

    /**
     * The only source of connections here; each query opens and closes its own.
     */
    private final DataSource dataSource;

    public ConsultaController(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Snake-case column names are mapped to camelCase keys; for example, tipo_entidad becomes
     * tipoEntidad.
     */
    @GetMapping("/api/entidades")
    public List<Map<String, Object>> entidades() throws SQLException {
        // Solo se muestran las entidades activas; una desactivada queda oculta.
        return consultar(
                "SELECT id, nombre, nit, tipo_entidad, moneda_base FROM entidades"
                        + " WHERE activa = TRUE ORDER BY nombre",
                rs -> fila("id", rs.getString("id"),
                        "nombre", rs.getString("nombre"),
                        "nit", rs.getString("nit"),
                        "tipoEntidad", rs.getString("tipo_entidad"),
                        "monedaBase", rs.getString("moneda_base")));
    }

    @GetMapping("/api/cuentas")
    public List<Map<String, Object>> cuentas(@RequestParam String entidadId) throws SQLException {
        // The id is bound as a parameter rather than concatenated. consultar cannot serve here
        // because it takes no parameters. Only active accounts are listed, ordered by codigo.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, codigo, nombre, naturaleza, clase FROM cuentas\n"
                             + "WHERE entidad_id = ? AND activa = TRUE ORDER BY codigo\n")) {
            ps.setString(1, entidadId);
            List<Map<String, Object>> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(fila("id", rs.getString("id"),
                            "codigo", rs.getString("codigo"),
                            "nombre", rs.getString("nombre"),
                            "naturaleza", rs.getString("naturaleza"),
                            "clase", rs.getString("clase")));
                }
            }
            return resultado;
        }
    }

    @GetMapping("/api/ejercicios")
    public List<Map<String, Object>> ejercicios(@RequestParam String entidadId) throws SQLException {
        // Newest year first, because of ORDER BY anio DESC; an unknown entidadId yields an empty
        // list.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, anio, estado FROM ejercicios WHERE entidad_id = ? ORDER BY anio DESC")) {
            ps.setString(1, entidadId);
            List<Map<String, Object>> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getInt returns 0 for a SQL NULL, so a row with no anio shows year 0.
                    resultado.add(fila("id", rs.getString("id"),
                            "anio", rs.getInt("anio"),
                            "estado", rs.getString("estado")));
                }
            }
            return resultado;
        }
    }

    @GetMapping("/api/periodos")
    public List<Map<String, Object>> periodos(@RequestParam String ejercicioId) throws SQLException {
        // Lists the periods of a single ejercicio in mes order, each with its estado.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, mes, estado FROM periodos WHERE ejercicio_id = ? ORDER BY mes")) {
            ps.setString(1, ejercicioId);
            List<Map<String, Object>> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(fila("id", rs.getString("id"),
                            "mes", rs.getInt("mes"),
                            "estado", rs.getString("estado")));
                }
            }
            return resultado;
        }
    }

    @GetMapping("/api/unidades-medida")
    public List<Map<String, Object>> unidadesMedida() throws SQLException {
        return consultar(
                "SELECT codigo, nombre FROM unidades_medida ORDER BY codigo",
                rs -> fila("codigo", rs.getString("codigo"),
                        "nombre", rs.getString("nombre")));
    }

    /**
     * Lets the row-mapping lambdas throw SQLException, which java.util.function.Function does not
     * allow.
     */
    @FunctionalInterface
    private interface Mapeador {
        Map<String, Object> mapear(ResultSet rs) throws SQLException;
    }

    /**
     * Opens the connection, statement and result set in one try-with-resources and closes them in
     * reverse order, even when mapping fails. An empty result yields an empty list, never null.
     */
    private List<Map<String, Object>> consultar(String sql, Mapeador mapeador)
            throws SQLException {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> resultado = new ArrayList<>();
            while (rs.next()) {
                // The mapper only reads the current row; advancing rs is left to this loop.
                resultado.add(mapeador.mapear(rs));
            }
            return resultado;
        }
    }

    /**
     * Arguments alternate key then value, and LinkedHashMap keeps them in the given order; for
     * example, fila("mes", 3, "estado", "x") gives {mes=3, estado=x}. An odd argument count throws
     * ArrayIndexOutOfBoundsException on the last key. A non-String key throws ClassCastException,
     * and a repeated key keeps its last value.
     */
    private static Map<String, Object> fila(Object... clavesYValores) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        for (int i = 0; i < clavesYValores.length; i += 2) {
            mapa.put((String) clavesYValores[i], clavesYValores[i + 1]);
        }
        return mapa;
    }
}
