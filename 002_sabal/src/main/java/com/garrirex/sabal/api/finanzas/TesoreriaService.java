/*
 * Keeps cash boxes tied to a ledger account and records their activity as posted vouchers.
 * crearCaja and listarCajas manage the cajas rows. registrarMovimiento and arquear each open one
 * connection with auto-commit off and build a balanced two-line voucher through
 * ComprobanteRepository: insert it as a draft, take a number, then post it. Each commits or rolls
 * back as a unit. arquear works out the expected balance with saldoDeCuenta on that same
 * connection before deciding whether an adjustment is needed, then writes the arqueos_caja row in
 * the same transaction.
 */
package com.garrirex.sabal.api.finanzas;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Cajas: ingresos y egresos directos de una caja registrados contra la cuenta
 * contable de la caja, y arqueo de cierre.
 *
 * El arqueo compara el saldo esperado de la cuenta de la caja (calculado de los
 * asientos de comprobantes asentados) contra lo que se contó físicamente;
 * cualquier diferencia se registra por partida doble contra la cuenta indicada.
 * Si el contado coincide con el esperado, no se genera comprobante.
 */
public final class TesoreriaService {

    public enum TipoMovimiento { INGRESO, EGRESO }

    public record CajaRegistro(String id, String codigo, String nombre) {}

    /**
     * diferencia is saldoContado minus saldoEsperado, so a positive value is a surplus and a
     * negative one a shortage; comprobanteDiferenciaId is null when diferencia is zero.
     */
    public record ArqueoResultado(String id, Dinero saldoEsperado, Dinero saldoContado,
                                  Dinero diferencia, String comprobanteDiferenciaId) {}

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Each call receives the caller's connection, so its writes join that caller's transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public TesoreriaService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    public TesoreriaService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * The account code is resolved to its id before the insert, so the caja row stores cuenta_id
     * and is written only after that lookup returns; the new id is a UuidV7.generar() string.
     */
    public String crearCaja(String entidadId, String codigo, String nombre, String cuentaCodigo) {
        try (Connection conn = dataSource.getConnection()) {
            String cuentaId = CuentaLookup.exigir(conn, entidadId, cuentaCodigo);
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO cajas (id, entidad_id, codigo, nombre, cuenta_id) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.setString(5, cuentaId);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la caja: " + e.getMessage(), e);
        }
    }

    /**
     * Returns only rows whose activa column is true, in database order since the query has no
     * ORDER BY; an entity without boxes gives an empty list.
     */
    public List<CajaRegistro> listarCajas(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, codigo, nombre FROM cajas WHERE entidad_id = ? AND activa = TRUE")) {
            ps.setString(1, entidadId);
            List<CajaRegistro> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new CajaRegistro(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registra un movimiento de caja como borrador y lo asienta en la misma transacción.
     * INGRESO: Dr caja / Cr cuenta-de-contrapartida. EGRESO: inverso.
     */
    public String registrarMovimiento(String entidadId, String cajaId, TipoMovimiento tipo, Dinero monto,
                                      String cuentaContrapartidaCodigo, String ejercicioId, String periodoId,
                                      LocalDate fecha, String concepto, String asentadoPor) {
        // Zero and negative amounts are rejected before any connection is opened, because the
        // direction comes from tipo, not from the sign.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto del movimiento de caja debe ser positivo.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // With auto-commit off, the draft insert, numbering and posting are committed together
            // or all undone by the rollback below.
            conn.setAutoCommit(false);
            try {
                // An unknown cajaId throws IllegalArgumentException here, which the catch turns
                // into a rollback before rethrowing it unchanged.
                String cuentaCaja = cuentaDeCaja(conn, cajaId);
                String cuentaContrapartida = CuentaLookup.exigir(conn, entidadId, cuentaContrapartidaCodigo);

                // Both lines carry the same monto, so the voucher balances by construction; an
                // INGRESO of 200.00 debits the box account 200.00 and credits the counterpart
                // 200.00.
                List<LineaComprobanteInput> lineas = (tipo == TipoMovimiento.INGRESO)
                        ? List.of(
                                LineaComprobanteInput.debito(cuentaCaja, monto),
                                LineaComprobanteInput.credito(cuentaContrapartida, monto))
                        : List.of(
                                LineaComprobanteInput.debito(cuentaContrapartida, monto),
                                LineaComprobanteInput.credito(cuentaCaja, monto));

                // Stored first as a draft of type diario with origin finanzas, then numbered for
                // the entity and fiscal year and posted by asentadoPor, all on conn.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                        fecha, "diario", concepto, "finanzas", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                // RuntimeExceptions pass through as they are and SQLExceptions are wrapped, so the
                // outer catch and its message only see failures from getConnection, setAutoCommit,
                // rollback or closing the connection.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar el movimiento de caja: " + e.getMessage(), e);
        }
    }

    /**
     * Arqueo de cierre. saldoContado es lo que se contó físicamente.
     * Si diferencia != 0, cuentaDiferenciaCodigo DEBE ser provista; si no hay
     * diferencia, se ignora. Registra el renglón de `arqueos_caja` y, si hubo
     * diferencia, el comprobante de ajuste asentado.
     */
    public ArqueoResultado arquear(String cajaId, LocalDate fecha, Dinero saldoContado,
                                   String cuentaDiferenciaCodigo, String ejercicioId, String periodoId,
                                   String arqueadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                CajaConEntidad caja = buscarCajaConEntidad(conn, cajaId);
                // Read on the open transaction before any adjustment is posted, so the expected
                // balance never includes the adjustment being made.
                Dinero saldoEsperado = saldoDeCuenta(conn, caja.cuentaId());
                // Example: expected 1000.00 and counted 950.00 give -50.00, a shortage; counted
                // 1020.00 gives +20.00, a surplus.
                Dinero diferencia = saldoContado.menos(saldoEsperado);

                String comprobanteDiferenciaId = null;
                if (!diferencia.esCero()) {
                    // The account code is demanded only when there is a difference; this exception
                    // rolls the transaction back, so no arqueo row is written.
                    if (cuentaDiferenciaCodigo == null || cuentaDiferenciaCodigo.isBlank()) {
                        throw new IllegalArgumentException("Hay una diferencia de " + diferencia
                                + " — indique la cuenta contra la que registrarla.");
                    }
                    String cuentaDif = CuentaLookup.exigir(conn, caja.entidadId(), cuentaDiferenciaCodigo);
                    // Absolute value of the difference, since voucher lines take a positive amount
                    // and the side is chosen below; -50.00 becomes 50.00, posted as Dr difference
                    // account / Cr box.
                    Dinero importe = diferencia.comoBigDecimal().signum() > 0
                            ? diferencia
                            : Dinero.CERO.menos(diferencia);
                    List<LineaComprobanteInput> lineas = diferencia.esPositivo()
                            // sobrante: Dr caja / Cr cuenta de diferencia
                            ? List.of(
                                    LineaComprobanteInput.debito(caja.cuentaId(), importe),
                                    LineaComprobanteInput.credito(cuentaDif, importe))
                            // faltante: Dr cuenta de diferencia / Cr caja
                            : List.of(
                                    LineaComprobanteInput.debito(cuentaDif, importe),
                                    LineaComprobanteInput.credito(caja.cuentaId(), importe));

                    // Posted as an ajuste voucher inside the same transaction, so a failure here
                    // leaves neither the voucher nor the arqueo row.
                    comprobanteDiferenciaId = comprobantes.insertarBorrador(conn, dialecto, caja.entidadId(),
                            ejercicioId, periodoId, fecha, "ajuste",
                            "Ajuste por diferencia de arqueo de caja", "finanzas", lineas);
                    long numero = comprobantes.siguienteNumero(conn, caja.entidadId(), ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteDiferenciaId, numero, null, arqueadoPor);
                }

                String arqueoId = UuidV7.generar().toString();
                // Date and amounts are stored as their string forms; comprobante_diferencia_id is
                // null when the count matched.
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO arqueos_caja
                            (id, caja_id, fecha, saldo_esperado, saldo_contado, diferencia, comprobante_diferencia_id, arqueado_por)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, arqueoId);
                    ps.setString(2, cajaId);
                    ps.setString(3, fecha.toString());
                    ps.setString(4, saldoEsperado.toString());
                    ps.setString(5, saldoContado.toString());
                    ps.setString(6, diferencia.toString());
                    ps.setString(7, comprobanteDiferenciaId);
                    ps.setString(8, arqueadoPor);
                    ps.executeUpdate();
                }
                conn.commit();
                return new ArqueoResultado(arqueoId, saldoEsperado, saldoContado, diferencia, comprobanteDiferenciaId);
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo arquear la caja: " + e.getMessage(), e);
        }
    }

    /** Saldo (débito - crédito) de una cuenta por sus asientos en comprobantes asentados. */
    Dinero saldoDeCuenta(Connection conn, String cuentaId) throws SQLException {
        // Uses the caller's connection and leaves it open, so inside arquear it reads within that
        // transaction. Every voucher whose estado is not borrador counts, with no date filter.
        // Rows are summed one by one: (100.00, 0) and (0, 30.00) give 70.00, and no rows give
        // zero.
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT debito, credito
                FROM asientos a JOIN comprobantes c ON c.id = a.comprobante_id
                WHERE a.cuenta_id = ? AND c.estado <> 'borrador'
                """)) {
            ps.setString(1, cuentaId);
            try (ResultSet rs = ps.executeQuery()) {
                Dinero saldo = Dinero.CERO;
                while (rs.next()) {
                    saldo = saldo.mas(Dinero.de(rs.getString(1))).menos(Dinero.de(rs.getString(2)));
                }
                return saldo;
            }
        }
    }

    /**
     * A missing caja throws IllegalArgumentException, which callers inside a transaction turn into
     * a rollback.
     */
    private String cuentaDeCaja(Connection conn, String cajaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT cuenta_id FROM cajas WHERE id = ?")) {
            ps.setString(1, cajaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe la caja " + cajaId);
                return rs.getString(1);
            }
        }
    }

    private record CajaConEntidad(String entidadId, String cuentaId) {}

    /**
     * Same lookup as cuentaDeCaja plus entidad_id, which arquear needs because it takes no entity
     * parameter.
     */
    private CajaConEntidad buscarCajaConEntidad(Connection conn, String cajaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT entidad_id, cuenta_id FROM cajas WHERE id = ?")) {
            ps.setString(1, cajaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe la caja " + cajaId);
                return new CajaConEntidad(rs.getString(1), rs.getString(2));
            }
        }
    }
}
