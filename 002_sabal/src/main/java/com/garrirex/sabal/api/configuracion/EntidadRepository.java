/*
 * Reads and writes the entidades table on a connection supplied by the caller, who keeps control
 * of commit and close. insertar validates its input and adds a row with a fresh UuidV7 id.
 * actualizar, cambiarActiva and actualizarDualidadMonetaria update a row by id and turn an update
 * that touches zero rows into IllegalArgumentException. contar and dualidadMonetariaEliminada read
 * values back. No row is deleted here; an entity is switched off through its activa column
 * instead.
 */
package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Set;

/**
 * Registro de entidades: alta, edicion, activacion y consulta de la
 * tabla {@code entidades}.
 */
public final class EntidadRepository {

    /**
     * Fixed, immutable set of allowed tipo_entidad codes. The match is exact and case-sensitive,
     * so 'MiPyme' is rejected.
     */
    private static final Set<String> TIPOS_VALIDOS =
            Set.of("mipyme", "tcp", "cna", "cooperativa", "estatal");

    public String insertar(Connection conn, DatosEntidad datos) throws SQLException {
        // The type check runs before the name check. A Set.of set rejects a null lookup with
        // NullPointerException, so a null tipoEntidad fails here instead of producing the message
        // below.
        if (!TIPOS_VALIDOS.contains(datos.tipoEntidad())) {
            throw new IllegalArgumentException("Tipo de entidad inválido: '" + datos.tipoEntidad()
                    + "'. Debe ser uno de " + TIPOS_VALIDOS + ".");
        }
        // A null, empty or whitespace-only name is rejected before any SQL runs.
        if (datos.nombre() == null || datos.nombre().isBlank()) {
            throw new IllegalArgumentException("El nombre de la entidad es obligatorio.");
        }

        String id = UuidV7.generar().toString();
        try (PreparedStatement ps = conn.prepareStatement(
                """
                INSERT INTO entidades (id, nombre, nit, reeup, tipo_entidad, cnae_principal,
                    provincia_codigo, municipio_codigo, moneda_base, regimen_contable)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, id);
            ps.setString(2, datos.nombre());
            ps.setString(3, datos.nit());
            ps.setString(4, datos.reeup());
            ps.setString(5, datos.tipoEntidad());
            ps.setString(6, datos.cnaePrincipal());
            ps.setString(7, datos.provinciaCodigo());
            ps.setString(8, datos.municipioCodigo());
            // Only null takes the default: a missing moneda base becomes CUP, and a missing
            // regimen becomes ncif_completo on the next line. An empty string is stored as given.
            ps.setString(9, datos.monedaBase() != null ? datos.monedaBase() : "CUP");
            ps.setString(10, datos.regimenContable() != null
                    ? datos.regimenContable() : "ncif_completo");
            ps.executeUpdate();
        }
        return id;
    }

    /** Cuantas entidades existen. */
    public int contar(Connection conn) throws SQLException {
        // Counts every row, inactive entities included. ConfiguracionInicialService compares this
        // number against the license limit.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM entidades")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Edita los datos de una entidad existente. */
    public void actualizar(Connection conn, String id, DatosEdicionEntidad datos,
                           String modificadoPor) throws SQLException {
        // Only the name is required. The other editable fields may be null and overwrite the
        // stored values exactly as passed.
        if (datos.nombre() == null || datos.nombre().isBlank()) {
            throw new IllegalArgumentException("El nombre de la entidad es obligatorio.");
        }
        try (PreparedStatement ps = conn.prepareStatement(
                """
                UPDATE entidades SET nombre = ?, nit = ?, reeup = ?, cnae_principal = ?,
                    provincia_codigo = ?, municipio_codigo = ?, onat_oficina = ?,
                    modificado_en = ?, modificado_por = ?
                WHERE id = ?
                """)) {
            ps.setString(1, datos.nombre());
            ps.setString(2, datos.nit());
            ps.setString(3, datos.reeup());
            ps.setString(4, datos.cnaePrincipal());
            ps.setString(5, datos.provinciaCodigo());
            ps.setString(6, datos.municipioCodigo());
            ps.setString(7, datos.onatOficina());
            // The modification time is the current instant written as ISO-8601 text in UTC.
            ps.setString(8, Instant.now().toString());
            ps.setString(9, modificadoPor);
            ps.setString(10, id);
            int filas = ps.executeUpdate();
            // Zero affected rows means no entity has that id. This is reported as
            // IllegalArgumentException rather than passing silently.
            if (filas == 0) {
                throw new IllegalArgumentException("No existe la entidad " + id);
            }
        }
    }

    /** Activar o desactivar una entidad; nunca se borra. */
    public void cambiarActiva(Connection conn, String id, boolean activa,
                              String modificadoPor) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                UPDATE entidades SET activa = ?,
                    modificado_en = ?, modificado_por = ?
                WHERE id = ?
                """)) {
            // Setting activa to false removes the entity from the active list in
            // ContadorPanelService but keeps its row and data.
            ps.setBoolean(1, activa);
            ps.setString(2, Instant.now().toString());
            ps.setString(3, modificadoPor);
            ps.setString(4, id);
            int filas = ps.executeUpdate();
            if (filas == 0) {
                throw new IllegalArgumentException("No existe la entidad " + id);
            }
        }
    }

    /** Marca si la entidad tiene eliminada la dualidad monetaria. */
    public void actualizarDualidadMonetaria(Connection conn, String entidadId,
                                            boolean eliminada) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE entidades SET dualidad_monetaria_eliminada = ? WHERE id = ?")) {
            ps.setBoolean(1, eliminada);
            ps.setString(2, entidadId);
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("No existe la entidad " + entidadId);
            }
        }
    }

    public boolean dualidadMonetariaEliminada(Connection conn, String entidadId)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT dualidad_monetaria_eliminada FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing entity is an error here, not a false result.
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la entidad " + entidadId);
                }
                // A SQL NULL in this column reads as false under JDBC getBoolean.
                return rs.getBoolean(1);
            }
        }
    }

    /**
     * Input for insertar. monedaBase and regimenContable may be null to take the defaults.
     */
    public record DatosEntidad(
            String nombre,
            String nit,
            String reeup,
            String tipoEntidad,
            String cnaePrincipal,
            String provinciaCodigo,
            String municipioCodigo,
            String monedaBase,
            String regimenContable) {}

    /** Campos editables: no incluye {@code tipoEntidad} ni {@code regimenContable}. */
    public record DatosEdicionEntidad(
            String nombre,
            String nit,
            String reeup,
            String cnaePrincipal,
            String provinciaCodigo,
            String municipioCodigo,
            String onatOficina) {}
}
