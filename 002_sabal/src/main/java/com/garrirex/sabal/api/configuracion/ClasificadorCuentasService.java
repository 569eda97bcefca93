/*
 * Reads and changes a per-entity chart of accounts kept in the `cuentas` and `subcuentas` tables
 * through plain JDBC, and each public method takes its own connection from the DataSource and
 * closes it before returning. Listing filters by entidad_id and, optionally, by activa. Creating
 * an account first looks for the same code in that entity and then inserts it as active with
 * origen 'personalizada'. Own subaccounts go in with obligatoria FALSE, and only under accounts
 * whose requiere_subcuenta_obligatoria is false. A SQLException is wrapped in RuntimeException,
 * while rule violations surface as IllegalArgumentException or IllegalStateException.
 */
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
 * Plan de cuentas de la entidad: listado, alta de cuentas propias (con
 * `origen='personalizada'`), activación/desactivación y alta de subcuentas propias.
 */
public final class ClasificadorCuentasService {

    private final DataSource dataSource;

    public ClasificadorCuentasService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Only a fixed fragment is concatenated into the SQL, and entidadId stays a bound parameter.
     * With incluirInactivas false, `AND activa = TRUE` is appended, so an account switched off
     * through cambiarActiva drops out of the default list but still appears when the flag is true.
     * An entity with no accounts yields an empty list.
     */
    public List<CuentaRegistro> listar(String entidadId, boolean incluirInactivas) {
        String sql = "SELECT id, codigo, nombre, naturaleza, clase, rango_desde, rango_hasta, "
            + "requiere_subcuenta_obligatoria, permite_movimiento, activa, origen "
            + "FROM cuentas WHERE entidad_id = ?" + (incluirInactivas ? "" : " AND activa = TRUE")
            + " ORDER BY codigo";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            List<CuentaRegistro> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(mapearCuenta(rs));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar el clasificador de cuentas: " + e.getMessage(), e);
        }
    }

    /**
     * Blank or null codigo and nombre are rejected before any connection is opened. naturaleza and
     * clase are not checked and are bound exactly as received, null included.
     */
    public String crearCuentaManual(String entidadId, String codigo, String nombre, String naturaleza,
                                     String clase, boolean requiereSubcuentaObligatoria, boolean permiteMovimiento) {
        if (codigo == null || codigo.isBlank()) {
            throw new IllegalArgumentException("El código de la cuenta es obligatorio.");
        }
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("El nombre de la cuenta es obligatorio.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // The duplicate check is scoped to (entidad_id, codigo), so the same code may exist in
            // another entity. The IllegalStateException thrown here is not a SQLException, so it
            // reaches the caller unwrapped.
            if (existeCodigo(conn, entidadId, codigo)) {
                throw new IllegalStateException("Ya existe una cuenta con el código " + codigo + " en esta entidad.");
            }
            // The id is generated here, before the insert, and returned so the caller can refer to
            // the new account without querying it again.
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO cuentas
                    (id, entidad_id, codigo, nombre, naturaleza, clase, requiere_subcuenta_obligatoria,
                     permite_movimiento, activa, origen)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, TRUE, 'personalizada')
                """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.setString(5, naturaleza);
                ps.setString(6, clase);
                ps.setBoolean(7, requiereSubcuentaObligatoria);
                ps.setBoolean(8, permiteMovimiento);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo dar de alta la cuenta: " + e.getMessage(), e);
        }
    }

    /**
     * The account is matched by id alone, with no entity filter. executeUpdate returns the
     * affected row count, and zero means no row has that id, which is reported as
     * IllegalArgumentException; that exception passes through because only SQLException is caught.
     */
    public void cambiarActiva(String cuentaId, boolean activa) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE cuentas SET activa = ? WHERE id = ?")) {
            ps.setBoolean(1, activa);
            ps.setString(2, cuentaId);
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("No existe la cuenta " + cuentaId);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns both mandatory and own subaccounts, ordered by codigo. It does not check that the
     * account exists, so an unknown cuentaId simply gives an empty list.
     */
    public List<SubcuentaRegistro> subcuentasDe(String cuentaId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT id, codigo, nombre, obligatoria FROM subcuentas WHERE cuenta_id = ? ORDER BY codigo")) {
            ps.setString(1, cuentaId);
            List<SubcuentaRegistro> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new SubcuentaRegistro(rs.getString("id"), rs.getString("codigo"),
                        rs.getString("nombre"), rs.getBoolean("obligatoria")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works in two steps on one connection: it reads the parent account to confirm that it exists
     * and accepts own subaccounts, then inserts with obligatoria FALSE. Unlike crearCuentaManual,
     * it does not look for an existing subaccount with the same code.
     */
    public String crearSubcuenta(String cuentaId, String codigo, String nombre) {
        if (codigo == null || codigo.isBlank() || nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("Código y nombre de la subcuenta son obligatorios.");
        }
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT requiere_subcuenta_obligatoria, codigo FROM cuentas WHERE id = ?")) {
                ps.setString(1, cuentaId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No existe la cuenta " + cuentaId);
                    }
                    // Index 1 is requiere_subcuenta_obligatoria and index 2 is codigo, following
                    // the column order of the SELECT above; reordering that SELECT would break
                    // these reads.
                    if (rs.getBoolean(1)) {
                        throw new IllegalStateException("La cuenta " + rs.getString(2) + " exige subcuentas obligatorias "
                            + "del nomenclador 494/2016 (ya precargadas al poner en marcha la entidad) — no admite "
                            + "subcuentas propias adicionales.");
                    }
                }
            }
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO subcuentas (id, cuenta_id, codigo, nombre, obligatoria) VALUES (?, ?, ?, ?, FALSE)")) {
                ps.setString(1, id);
                ps.setString(2, cuentaId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo dar de alta la subcuenta: " + e.getMessage(), e);
        }
    }

    /**
     * `SELECT 1` only tests whether a row exists: rs.next() is true if at least one account in the
     * entity has this code.
     */
    private boolean existeCodigo(Connection conn, String entidadId, String codigo) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM cuentas WHERE entidad_id = ? AND codigo = ?")) {
            ps.setString(1, entidadId);
            ps.setString(2, codigo);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Column names must match those selected in listar. crearCuentaManual leaves rango_desde and
     * rango_hasta out of its INSERT, so for personalized accounts these fields hold whatever the
     * table stores for unset columns.
     */
    private CuentaRegistro mapearCuenta(ResultSet rs) throws SQLException {
        return new CuentaRegistro(rs.getString("id"), rs.getString("codigo"), rs.getString("nombre"),
            rs.getString("naturaleza"), rs.getString("clase"), rs.getString("rango_desde"),
            rs.getString("rango_hasta"), rs.getBoolean("requiere_subcuenta_obligatoria"),
            rs.getBoolean("permite_movimiento"), rs.getBoolean("activa"), rs.getString("origen"));
    }

    /**
     * Field order mirrors the constructor call in mapearCuenta, which reads the columns one to
     * one.
     */
    public record CuentaRegistro(String id, String codigo, String nombre, String naturaleza, String clase,
                                  String rangoDesde, String rangoHasta, boolean requiereSubcuentaObligatoria,
                                  boolean permiteMovimiento, boolean activa, String origen) {
    }

    /**
     * Rows created by crearSubcuenta always carry obligatoria false.
     */
    public record SubcuentaRegistro(String id, String codigo, String nombre, boolean obligatoria) {
    }
}
