/*
 * Keeps each entity's progress through an eight-step setup wizard in the asistente_instalacion
 * table, with completed and skipped steps stored as comma-separated text columns. estado lazily
 * creates the row, and avanzar and saltar both go through registrarPaso, which reads that state,
 * moves the step between the two sets and writes the row back. Apart from the wizard state, it
 * reads recommended account codes from a JSON seed resource and switches accounts in the cuentas
 * table on or off to match a given code set. verificar derives a readiness summary from COUNT
 * queries over several tables.
 */
package com.garrirex.sabal.api.configuracion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

/**
 * Asistente de instalación guiada.
 *
 * <p>En ocho pasos el asistente lleva a un cliente nuevo de "recién instalado"
 * a "listo para trabajar".</p>
 *
 * <p>El progreso se persiste en {@code asistente_instalacion}: el asistente es
 * retomable y los pasos saltados quedan registrados aparte de los
 * completados.</p>
 */
public final class AsistenteInstalacionService {

    /** Cantidad de pasos del asistente. */
    public static final int TOTAL_PASOS = 8;

    /** Estado persistido del asistente de una entidad. */
    public record EstadoAsistente(int pasoActual, Set<Integer> completados,
                                  Set<Integer> saltados, boolean completado) {
    }

    /** Resumen semáforo de la verificación final. */
    public record ResumenVerificacion(boolean entidadConfigurada, boolean perfilAplicado,
                                      boolean tieneCuentasActivas, boolean tieneEjercicioAbierto,
                                      boolean tieneUsuarios, boolean todoListo) {
    }

    /**
     * Each public method borrows its own connection from this source and closes it before
     * returning.
     */
    private final DataSource dataSource;

    public AsistenteInstalacionService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    // ── Estado ───────────────────────────────────────────────────────────

    /** Estado del asistente de una entidad; si no existe aún, lo inicializa. */
    public EstadoAsistente estado(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT paso_actual, pasos_completados, pasos_saltados, completado "
                     + "FROM asistente_instalacion WHERE entidad_id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // On the first call for an entity, this inserts the row and returns the starting
                // state (step 1, nothing done) built in memory rather than read back.
                if (!rs.next()) {
                    inicializar(entidadId);
                    return new EstadoAsistente(1, Set.of(), Set.of(), false);
                }
                return new EstadoAsistente(
                        rs.getInt("paso_actual"),
                        parsear(rs.getString("pasos_completados")),
                        parsear(rs.getString("pasos_saltados")),
                        rs.getBoolean("completado"));
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar el estado del asistente: " + e.getMessage(), e);
        }
    }

    /** Marca un paso como completado y avanza al siguiente. */
    public EstadoAsistente avanzar(String entidadId, int paso) {
        return registrarPaso(entidadId, paso, true);
    }

    /** Salta un paso (queda registrado) y avanza al siguiente. */
    public EstadoAsistente saltar(String entidadId, int paso) {
        return registrarPaso(entidadId, paso, false);
    }

    private EstadoAsistente registrarPaso(String entidadId, int paso, boolean completo) {
        // Only steps 1 to 8 are valid; 0 or 9 fail here, before any database access.
        if (paso < 1 || paso > TOTAL_PASOS) {
            throw new IllegalArgumentException("El paso " + paso + " no existe — el asistente tiene "
                    + TOTAL_PASOS + " pasos.");
        }
        // estado inserts the row if it is missing, so the UPDATE below always finds a row for this
        // entity.
        EstadoAsistente actual = estado(entidadId);
        // Copying into TreeSets leaves the record's sets, which may be immutable, untouched and
        // makes serialization ascending regardless of stored order.
        Set<Integer> completados = new TreeSet<>(actual.completados());
        Set<Integer> saltados = new TreeSet<>(actual.saltados());
        // A step lives in at most one set: completing a previously skipped step removes it from
        // the skipped set, and the reverse also holds.
        if (completo) {
            completados.add(paso);
            saltados.remove(paso);
        } else {
            saltados.add(paso);
            completados.remove(paso);
        }
        // The next step is capped at the last one: step 3 leads to 4, while step 8 stays on 8.
        int siguiente = Math.min(paso + 1, TOTAL_PASOS);
        // Completion counts skipped steps too: 6 completed plus 2 skipped gives 8, so the wizard
        // is done even though two steps were never finished.
        boolean completadoTotal = completados.size() + saltados.size() >= TOTAL_PASOS;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                UPDATE asistente_instalacion
                SET paso_actual = ?, pasos_completados = ?, pasos_saltados = ?, completado = ?,
                    actualizado_en = CURRENT_TIMESTAMP
                WHERE entidad_id = ?
                """)) {
            ps.setInt(1, siguiente);
            ps.setString(2, serializar(completados));
            ps.setString(3, serializar(saltados));
            ps.setBoolean(4, completadoTotal);
            ps.setString(5, entidadId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el asistente: " + e.getMessage(), e);
        }
        // Returns the same values just written, without reading the row again.
        return new EstadoAsistente(siguiente, completados, saltados, completadoTotal);
    }

    /**
     * ON CONFLICT DO NOTHING makes a repeat insert for the same entity a no-op instead of a key
     * error.
     */
    private void inicializar(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO asistente_instalacion (entidad_id) VALUES (?) ON CONFLICT (entidad_id) DO NOTHING")) {
            ps.setString(1, entidadId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar el asistente: " + e.getMessage(), e);
        }
    }

    /**
     * Turns stored text back into steps: null or blank gives an empty set, and " 1, 3,5" gives {1,
     * 3, 5} in that order. A non-numeric part throws NumberFormatException.
     */
    private static Set<Integer> parsear(String csv) {
        Set<Integer> resultado = new LinkedHashSet<>();
        if (csv == null || csv.isBlank()) {
            return resultado;
        }
        for (String parte : csv.split(",")) {
            resultado.add(Integer.parseInt(parte.trim()));
        }
        return resultado;
    }

    /**
     * Inverse of parsear: {1, 3, 5} becomes "1,3,5", and an empty set becomes "", which parsear
     * reads back as empty.
     */
    private static String serializar(Set<Integer> pasos) {
        StringBuilder sb = new StringBuilder();
        for (int p : pasos) {
            if (sb.length() > 0) sb.append(',');
            sb.append(p);
        }
        return sb.toString();
    }

    // ── Plan de cuentas recomendado ───────────────────────────────────────

    /**
     * Activa en el plan de cuentas de la entidad las cuentas con los códigos
     * recomendados. Desactiva el resto. Devuelve cuántas filas se activaron.
     */
    public int aplicarRecomendadoPorGiro(String entidadId, Set<String> codigosRecomendados) {
        try (Connection conn = dataSource.getConnection()) {
            // Switching every account of the entity off first is what makes accounts absent from
            // the code set end up inactive.
            try (PreparedStatement desactivarTodas = conn.prepareStatement(
                    "UPDATE cuentas SET activa = FALSE WHERE entidad_id = ?")) {
                desactivarTodas.setString(1, entidadId);
                desactivarTodas.executeUpdate();
            }
            int activadas = 0;
            try (PreparedStatement activar = conn.prepareStatement(
                    "UPDATE cuentas SET activa = TRUE WHERE entidad_id = ? AND codigo = ?")) {
                // Codes with no matching account add 0 rows, so the count can be lower than the
                // set size. An empty set leaves every account inactive and returns 0.
                for (String codigo : codigosRecomendados) {
                    activar.setString(1, entidadId);
                    activar.setString(2, codigo);
                    activadas += activar.executeUpdate();
                }
            }
            return activadas;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo aplicar el clasificador recomendado: " + e.getMessage(), e);
        }
    }

    /**
     * Used only to parse the seed resource in codigosRecomendadosPara.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Códigos del nomenclador marcados {@code activa_por_defecto} que aplican
     * al tipo de entidad, leídos del recurso de seed.
     */
    public Set<String> codigosRecomendadosPara(String tipoEntidad) {
        // The resource is read and parsed again on every call; nothing is cached between calls.
        try (InputStream in = getClass().getResourceAsStream(RECURSO_CUENTAS)) {
            if (in == null) {
                throw new IllegalStateException("No se encontró el recurso de seed " + RECURSO_CUENTAS);
            }
            JsonNode datos = mapper.readTree(in).get("datos");
            Set<String> resultado = new LinkedHashSet<>();
            for (JsonNode c : datos) {
                // path plus asBoolean(false) treats a missing or non-boolean flag as false, so
                // such accounts are skipped.
                if (!c.path("activa_por_defecto").asBoolean(false)) {
                    continue;
                }
                if (!aplicaAEntidad(c, tipoEntidad)) {
                    continue;
                }
                // The LinkedHashSet keeps the resource's order and drops repeated codes.
                resultado.add(c.get("codigo").asText());
            }
            return resultado;
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "No se pudo leer el clasificador recomendado: " + e.getMessage(), e);
        }
    }

    /**
     * The leading slash makes getResourceAsStream resolve it from the classpath root rather than
     * this class's package.
     */
    private static final String RECURSO_CUENTAS = "/seed/nomenclador_cuentas_494_2016.json";

    /**
     * A missing or JSON-null tipo_entidad_aplicable means no restriction. Otherwise the entity
     * type must exactly equal one element's text, e.g. ["a","b"] with "b" gives true. A scalar
     * value has no elements, so it gives false.
     */
    private boolean aplicaAEntidad(JsonNode cuenta, String tipoEntidad) {
        JsonNode aplicable = cuenta.get("tipo_entidad_aplicable");
        if (aplicable == null || aplicable.isNull()) {
            return true; // sin restricción = aplica a todos
        }
        for (JsonNode t : aplicable) {
            if (t.asText().equals(tipoEntidad)) {
                return true;
            }
        }
        return false;
    }

    // ── Verificación final ────────────────────────────────────────────────

    /** Estado de cada hito de puesta en marcha — el semáforo verde/rojo. */
    public ResumenVerificacion verificar(String entidadId) {
        // All five checks share one connection.
        try (Connection conn = dataSource.getConnection()) {
            // A NIT that is null or empty both count as not configured.
            boolean entidadConfigurada = contar(conn,
                    "SELECT COUNT(*) FROM entidades WHERE id = ? AND nit IS NOT NULL AND nit != ''",
                    entidadId) > 0;
            boolean perfilAplicado = contar(conn,
                    "SELECT COUNT(*) FROM entidades WHERE id = ? AND perfil_negocio IS NOT NULL",
                    entidadId) > 0;
            boolean tieneCuentasActivas = contar(conn,
                    "SELECT COUNT(*) FROM cuentas WHERE entidad_id = ? AND activa = TRUE",
                    entidadId) > 0;
            boolean tieneEjercicioAbierto = contar(conn,
                    "SELECT COUNT(*) FROM ejercicios WHERE entidad_id = ? AND estado = 'abierto'",
                    entidadId) > 0;
            boolean tieneUsuarios = contar(conn,
                    "SELECT COUNT(*) FROM usuario_roles WHERE entidad_id = ?",
                    entidadId) > 0;

            // The overall green light requires all five checks; any single false makes it false.
            boolean todoListo = entidadConfigurada && perfilAplicado && tieneCuentasActivas
                    && tieneEjercicioAbierto && tieneUsuarios;
            return new ResumenVerificacion(entidadConfigurada, perfilAplicado,
                    tieneCuentasActivas, tieneEjercicioAbierto, tieneUsuarios, todoListo);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo verificar la puesta en marcha: " + e.getMessage(), e);
        }
    }

    /**
     * Expects a query whose only parameter is the entity id. COUNT(*) always yields exactly one
     * row, so rs.next() lands on it and column 1 is the count.
     */
    private int contar(Connection conn, String sql, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
