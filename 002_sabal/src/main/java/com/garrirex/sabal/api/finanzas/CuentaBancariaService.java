package com.garrirex.sabal.api.finanzas;

import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Alta de cuentas bancarias de una entidad y designación de la cuenta fiscal.
 *
 * <p><b>Cuenta fiscal.</b> Se almacena referenciada desde la entidad
 * ({@code entidades.cuenta_bancaria_fiscal_id}). {@link #marcarComoFiscal} garantiza el reemplazo
 * limpiando primero la marca actual; {@link #crear} con {@code esFiscal=true} falla de forma explícita
 * si la base de datos rechaza una segunda fiscal.</p>
 *
 * <p><b>Cuenta contable.</b> Una cuenta bancaria puede vincularse a una cuenta del plan de cuentas.
 * El vínculo es opcional: una cuenta bancaria sin {@code cuenta_id} se da de alta igualmente.</p>
 */
public final class CuentaBancariaService {

    /** Una cuenta bancaria de la entidad, con su cuenta contable y si es la fiscal. */
    public record CuentaBancariaRegistro(
            String id,
            String bancoCodigo,
            String numeroCuenta,
            String moneda,
            boolean esFiscal,
            String cuentaId
    ) {}

    private final DataSource dataSource;

    public CuentaBancariaService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Crea una cuenta bancaria sin cuenta contable asociada (idéntico a {@code crear(..., null)}). */
    public String crear(String entidadId, String bancoCodigo, String numeroCuenta, String moneda, boolean esFiscal) {
        return crear(entidadId, bancoCodigo, numeroCuenta, moneda, esFiscal, null);
    }

    /**
     * Crea una cuenta bancaria; opcionalmente se marca como fiscal y se enlaza la cuenta contable.
     *
     * @throws IllegalStateException   si {@code esFiscal} y la entidad ya tiene cuenta fiscal
     * @throws RuntimeException        por error de persistencia
     */
    public String crear(String entidadId, String bancoCodigo, String numeroCuenta, String moneda,
                        boolean esFiscal, String cuentaContableCodigo) {
        try (Connection conn = dataSource.getConnection()) {
            // Manual commit keeps the bank row insert and the entity's fiscal reference update
            // atomic. If the second step fails, the rollback also removes the new bank account.
            conn.setAutoCommit(false);
            try {
                // A null or blank accounting code creates the bank account with no linked account.
                // A non-blank code that CuentaLookup cannot resolve for this entity fails the
                // whole transaction before anything is inserted.
                String cuentaId = (cuentaContableCodigo != null && !cuentaContableCodigo.isBlank())
                        ? CuentaLookup.exigir(conn, entidadId, cuentaContableCodigo)
                        : null;

                String id = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO cuentas_bancarias (id, entidad_id, banco_codigo, numero_cuenta, moneda, es_fiscal, cuenta_id)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)\n")) {
                    ps.setString(1, id);
                    ps.setString(2, entidadId);
                    ps.setString(3, bancoCodigo);
                    ps.setString(4, numeroCuenta);
                    // A null currency is stored as "CUP". Any other value is written as given,
                    // without validation.
                    ps.setString(5, moneda != null ? moneda : "CUP");
                    ps.setBoolean(6, esFiscal);
                    ps.setString(7, cuentaId);
                    ps.executeUpdate();
                }
                // The entity-side reference is set only for a fiscal account. A non-fiscal account
                // leaves the current cuenta_bancaria_fiscal_id untouched.
                if (esFiscal) {
                    actualizarReferenciaEnEntidad(conn, entidadId, id);
                }
                conn.commit();
                return id;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                // A failed insert is reported as "entity already has a fiscal account" only when
                // the database message contains "fiscal" in any case. Any other SQL error,
                // including a duplicate number or an unknown entity, is rethrown unchanged after
                // rollback.
                if (e instanceof SQLException se && mencionaCuentaFiscal(se)) {
                    throw new IllegalStateException("La entidad ya tiene una cuenta bancaria fiscal. "
                            + "Desmárquela antes de asignar otra.", se);
                }
                // SQLExceptions are wrapped so the method throws only unchecked exceptions.
                // RuntimeExceptions, such as those from CuentaLookup, pass through as they are.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // This reached when opening the connection, disabling autocommit or rolling back
            // fails. Errors inside the transaction body are rethrown by the inner catch and do not
            // land here.
            throw new RuntimeException("No se pudo crear la cuenta bancaria: " + e.getMessage(), e);
        }
    }

    /**
     * Designa a {@code cuentaBancariaId} como cuenta fiscal de {@code entidadId}, desmarcando la anterior.
     *
     * @throws IllegalArgumentException si la cuenta no existe o no pertenece a la entidad
     */
    public void marcarComoFiscal(String entidadId, String cuentaBancariaId) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Clearing every current flag before setting the new one keeps at most one
                // es_fiscal = 1 row per entity at each step. It also makes the call idempotent
                // when the account is already fiscal.
                try (PreparedStatement limpiar = conn.prepareStatement(
                        "UPDATE cuentas_bancarias SET es_fiscal = FALSE WHERE entidad_id = ? AND es_fiscal = TRUE")) {
                    limpiar.setString(1, entidadId);
                    limpiar.executeUpdate();
                }
                try (PreparedStatement marcar = conn.prepareStatement(
                        "UPDATE cuentas_bancarias SET es_fiscal = TRUE WHERE id = ? AND entidad_id = ?")) {
                    marcar.setString(1, cuentaBancariaId);
                    marcar.setString(2, entidadId);
                    // A count of zero means the id does not exist or belongs to another entity.
                    // The exception triggers the rollback below, so the flags cleared above are
                    // restored.
                    int filas = marcar.executeUpdate();
                    if (filas == 0) {
                        throw new IllegalArgumentException("No existe esa cuenta bancaria para la entidad.");
                    }
                }
                // The entity reference is updated in the same transaction so it always matches the
                // row flagged es_fiscal = 1 after commit.
                actualizarReferenciaEnEntidad(conn, entidadId, cuentaBancariaId);
                conn.commit();
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo marcar la cuenta fiscal: " + e.getMessage(), e);
        }
    }

    /** La cuenta bancaria fiscal de la entidad (vacío si no hay). */
    public Optional<String> cuentaFiscalDe(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT cuenta_bancaria_fiscal_id FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns empty both for an unknown entity and for an entity whose fiscal
                // reference is NULL.
                if (!rs.next()) return Optional.empty();
                return Optional.ofNullable(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns only active bank accounts (activa = 1), in whatever order the database yields. An
     * unknown entity gives an empty list.
     */
    public List<String> listarPorEntidad(String entidadId) {
        List<String> ids = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id FROM cuentas_bancarias WHERE entidad_id = ? AND activa = TRUE")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getString(1));
            }
            return ids;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Las cuentas bancarias activas de la entidad con su cuenta contable vigente.
     * La cuenta contable puede ser {@code null} (cuenta dada de alta sin vínculo).
     */
    public List<CuentaBancariaRegistro> detallePorEntidad(String entidadId) {
        List<CuentaBancariaRegistro> registros = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, banco_codigo, numero_cuenta, moneda, es_fiscal, cuenta_id"
                             + " FROM cuentas_bancarias WHERE entidad_id = ? AND activa = TRUE")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // es_fiscal is read from the bank row flag, not from the entity reference.
                    // cuentaId may be null for accounts created without a link.
                    registros.add(new CuentaBancariaRegistro(
                            rs.getString("id"),
                            rs.getString("banco_codigo"),
                            rs.getString("numero_cuenta"),
                            rs.getString("moneda"),
                            rs.getBoolean("es_fiscal"),
                            rs.getString("cuenta_id")));
                }
            }
            return registros;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This does not check that the row count is one. An unknown entidadId updates nothing and
     * raises no error.
     */
    private void actualizarReferenciaEnEntidad(Connection conn, String entidadId, String cuentaBancariaId)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE entidades SET cuenta_bancaria_fiscal_id = ? WHERE id = ?")) {
            ps.setString(1, cuentaBancariaId);
            ps.setString(2, entidadId);
            ps.executeUpdate();
        }
    }

    /** Indica si el error de la base de datos se refiere a la cuenta fiscal (su mensaje menciona "fiscal"). */
    private boolean mencionaCuentaFiscal(SQLException e) {
        // A null message counts as not fiscal-related. The match is case-insensitive because the
        // text is lower-cased first.
        String m = e.getMessage();
        return m != null && m.toLowerCase().contains("fiscal");
    }
}
