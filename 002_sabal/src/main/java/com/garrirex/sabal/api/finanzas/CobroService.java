/*
 * Records customer payments against issued invoices, derives each invoice's outstanding balance
 * and its age, and books a bad-debt provision. aplicarCobro and provisionarCuentasIncobrables each
 * run one transaction that builds a two-line voucher through ComprobanteRepository, numbers it and
 * posts it, then commits or rolls everything back together. aplicarCobro also inserts the cobros
 * row and, for non-cash payments, a bank movement. The balance is never stored: saldoPendiente
 * recomputes it from invoice lines minus recorded payments, and both aplicarCobro and
 * antiguedadDeSaldos rely on it.
 */
package com.garrirex.sabal.api.finanzas;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Aplica el cobro de una factura ya emitida (saldo en CxC) y calcula las
 * antigüedades de saldo. Cada cobro es su propio comprobante contabilizado
 * ({@code D Caja/Bancos / C Cuentas por cobrar, 135-139}); acumulativo: solo
 * cuando la suma de cobros iguala el total de la factura esta deja de
 * considerarse pendiente.
 */
public final class CobroService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Shared by both posting methods; each call is handed the current connection so its writes
     * join this service's transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    /**
     * Without an explicit dialect the service uses SQLite.
     */
    public CobroService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    public CobroService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Registra un cobro contra la factura, lo contabiliza (D Caja/Bancos / C CxC
     * 135-139) y lo deja vinculado al asiento. Devuelve el id del comprobante.
     */
    public String aplicarCobro(String entidadId, String facturaId, LocalDate fecha, Dinero monto,
            String medio, String cajaId, String cuentaBancariaId, String ejercicioId,
            String periodoId, String asentadoPor) {
        // Rejected before any connection is opened, so a zero or negative amount touches no data.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto del cobro debe ser positivo.");
        }
        try (var conn = dataSource.getConnection()) {
            // Auto-commit off makes the voucher, its posting, the cobros row and the bank movement
            // succeed or fail as one unit.
            conn.setAutoCommit(false);
            try {
                var estado = estadoDeFactura(conn, facturaId);
                // The constant comes first, so a null state also fails this check instead of
                // throwing NullPointerException.
                if (!"emitida".equals(estado)) {
                    throw new IllegalStateException(
                            "Solo se puede aplicar un cobro a una factura emitida (estado actual: "
                                    + estado + ").");
                }
                var saldo = saldoPendiente(conn, facturaId);
                // Overpaying is refused but paying the exact balance is allowed: total 100 with 60
                // already collected leaves 40, so 50 fails and 40 succeeds, bringing the balance
                // to zero.
                if (monto.compareTo(saldo) > 0) {
                    throw new IllegalStateException(
                            "El cobro (" + monto + ") supera el saldo pendiente (" + saldo + ").");
                }

                var cuentaCxC = CuentaLookup.exigir(conn, entidadId, "135-139");
                // Any medio other than "efectivo" is treated as a bank payment, so only cajaId or
                // only cuentaBancariaId needs to be supplied.
                String cuentaDestino = "efectivo".equals(medio)
                        ? cuentaDeCaja(conn, cajaId)
                        : cuentaDeCuentaBancaria(conn, cuentaBancariaId);

                var lineas = List.of(
                        LineaComprobanteInput.debito(cuentaDestino, monto),
                        LineaComprobanteInput.credito(cuentaCxC, monto));
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId,
                        ejercicioId, periodoId, fecha, "diario", "Cobro aplicado a factura",
                        "finanzas", lineas);
                // The next number is read on the same connection and used right away, so numbering
                // and posting belong to the same uncommitted transaction.
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                String cobroId = UuidV7.generar().toString();
                try (var ps = conn.prepareStatement(
                        """
                                INSERT INTO cobros (id, entidad_id, factura_id, fecha, monto, medio, \
                                caja_id, cuenta_bancaria_id, comprobante_id)
                                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                                """)) {
                    ps.setString(1, cobroId);
                    ps.setString(2, entidadId);
                    ps.setString(3, facturaId);
                    ps.setString(4, fecha.toString());
                    ps.setString(5, monto.toString());
                    ps.setString(6, medio);
                    // Only the id that matches the medium is stored; the other column is set to
                    // null even if the caller passed a value.
                    ps.setString(7, "efectivo".equals(medio) ? cajaId : null);
                    ps.setString(8, "efectivo".equals(medio) ? null : cuentaBancariaId);
                    ps.setString(9, comprobanteId);
                    ps.executeUpdate();
                }
                // Un cobro por transferencia también queda como movimientos_bancarios (origen
                // registrado), para la conciliación.
                if (!"efectivo".equals(medio)) {
                    registrarMovimientoBancario(conn, cuentaBancariaId, fecha, "Cobro de factura",
                            monto, comprobanteId);
                }
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                // Rollback covers both domain checks, thrown as RuntimeException, and SQL errors;
                // runtime exceptions are rethrown unchanged so callers keep their message, while
                // an SQLException is wrapped.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // Reached by failures outside the inner block, such as getting the connection,
            // switching auto-commit, rolling back or closing.
            throw new RuntimeException("No se pudo aplicar el cobro: " + e.getMessage(), e);
        }
    }

    /** Saldo pendiente = total de la factura menos los cobros ya aplicados. */
    public Dinero saldoPendiente(String facturaId) {
        // Opens its own connection; the private overload is used where the query must see the open
        // transaction's state.
        try (var conn = dataSource.getConnection()) {
            return saldoPendiente(conn, facturaId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: invoice lines of 70 and 30 give a total of 100, and payments of 25 and 25 leave 50;
     * with no payments the balance equals the total.
     */
    private Dinero saldoPendiente(Connection conn, String facturaId) throws SQLException {
        Dinero total = totalDeFactura(conn, facturaId);
        Dinero cobrado = Dinero.CERO;
        try (var ps = conn.prepareStatement("SELECT monto FROM cobros WHERE factura_id = ?")) {
            ps.setString(1, facturaId);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    cobrado = cobrado.mas(Dinero.de(rs.getString(1)));
                }
            }
        }
        return total.menos(cobrado);
    }

    /**
     * Adds up the importe of every invoice line, parsed with Dinero.de; an invoice with no lines
     * totals Dinero.CERO.
     */
    private Dinero totalDeFactura(Connection conn, String facturaId) throws SQLException {
        try (var ps = conn.prepareStatement(
                "SELECT importe FROM lineas_factura WHERE factura_id = ?")) {
            ps.setString(1, facturaId);
            try (var rs = ps.executeQuery()) {
                Dinero total = Dinero.CERO;
                while (rs.next()) {
                    total = total.mas(Dinero.de(rs.getString(1)));
                }
                return total;
            }
        }
    }

    private String estadoDeFactura(Connection conn, String facturaId) throws SQLException {
        try (var ps = conn.prepareStatement("SELECT estado FROM facturas WHERE id = ?")) {
            ps.setString(1, facturaId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // A missing invoice is an argument error, distinct from the state error raised
                    // for an invoice that exists but is not issued.
                    throw new IllegalArgumentException("No existe la factura " + facturaId);
                }
                return rs.getString(1);
            }
        }
    }

    private String cuentaDeCaja(Connection conn, String cajaId) throws SQLException {
        // Null or blank ids fail before querying, so the message asks for the missing cash
        // register instead of reporting an unknown one.
        if (cajaId == null || cajaId.isBlank()) {
            throw new IllegalArgumentException("Indique la caja que recibe el cobro.");
        }
        try (var ps = conn.prepareStatement("SELECT cuenta_id FROM cajas WHERE id = ?")) {
            ps.setString(1, cajaId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la caja " + cajaId);
                }
                return rs.getString(1);
            }
        }
    }

    private String cuentaDeCuentaBancaria(Connection conn, String cuentaBancariaId) throws SQLException {
        if (cuentaBancariaId == null || cuentaBancariaId.isBlank()) {
            throw new IllegalArgumentException("Indique la cuenta bancaria que recibe el cobro.");
        }
        try (var ps = conn.prepareStatement(
                "SELECT cuenta_id FROM cuentas_bancarias WHERE id = ?")) {
            ps.setString(1, cuentaBancariaId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la cuenta bancaria " + cuentaBancariaId);
                }
                String cuenta = rs.getString(1);
                // A bank account without a linked ledger account cannot be debited, so the payment
                // stops here and is rolled back.
                if (cuenta == null) {
                    throw new IllegalStateException("Esa cuenta bancaria no tiene una cuenta contable asociada — configúrela primero.");
                }
                return cuenta;
            }
        }
    }

    /**
     * Marked with origen 'registrado' and tied to the voucher id, which sets it apart from
     * statement rows loaded with origen 'extracto' for reconciliation.
     */
    private void registrarMovimientoBancario(Connection conn, String cuentaBancariaId,
            LocalDate fecha, String descripcion, Dinero monto, String comprobanteId)
            throws SQLException {
        try (var ps = conn.prepareStatement(
                """
                        INSERT INTO movimientos_bancarios (id, cuenta_bancaria_id, fecha, descripcion, monto, origen, comprobante_id)
                        VALUES (?, ?, ?, ?, ?, 'registrado', ?)
                        """)) {
            ps.setString(1, UuidV7.generar().toString());
            ps.setString(2, cuentaBancariaId);
            ps.setString(3, fecha.toString());
            ps.setString(4, descripcion);
            ps.setString(5, monto.toString());
            ps.setString(6, comprobanteId);
            ps.executeUpdate();
        }
    }

    /** Antigüedad de saldos por factura con saldo pendiente a {@code hoy}. */
    public List<SaldoVencido> antiguedadDeSaldos(String entidadId, LocalDate hoy) {
        try (var conn = dataSource.getConnection();
                var ps = conn.prepareStatement(
                        """
                                SELECT f.id, f.numero, f.serie, f.fecha, c.nombre AS cliente
                                FROM facturas f JOIN clientes c ON c.id = f.cliente_id
                                WHERE f.entidad_id = ? AND f.estado = 'emitida'
                                """)) {
            ps.setString(1, entidadId);
            var resultado = new ArrayList<SaldoVencido>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String facturaId = rs.getString("id");
                    // The balance is computed on the same connection while the invoice result set
                    // is still open, with two more queries per invoice.
                    Dinero saldo = saldoPendiente(conn, facturaId);
                    // Only an exact zero balance is skipped; any other value is listed.
                    if (saldo.esCero()) {
                        continue; // totalmente cobrada
                    }
                    // Only the first ten characters of the stored date are parsed, so a value that
                    // carries a time part still yields the date; a shorter value throws.
                    LocalDate fecha = LocalDate.parse(rs.getString("fecha").substring(0, 10));
                    // Counted in whole days from the invoice date to hoy: an invoice issued 45
                    // days earlier gives 45, and a hoy before the invoice date gives a negative
                    // number.
                    long dias = ChronoUnit.DAYS.between(fecha, hoy);
                    resultado.add(new SaldoVencido(facturaId, rs.getString("cliente"), fecha,
                            saldo, dias));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Un saldo con su antigüedad en días (vencido = días desde la emisión). */
    public record SaldoVencido(String facturaId, String cliente, LocalDate fecha, Dinero saldo,
            long diasVencido) {
    }

    /**
     * Registra la provisión para cuentas incobrables por el monto estimado:
     * {@code D cuenta de gasto indicada / C Provisión para cuentas incobrables (369)}.
     */
    public String provisionarCuentasIncobrables(String entidadId, Dinero montoEstimado,
            String cuentaGastoCodigo, String ejercicioId, String periodoId, LocalDate fecha,
            String asentadoPor) {
        // Same early rejection as for payments: the estimated amount must be above zero.
        if (montoEstimado.esCero() || montoEstimado.esNegativo()) {
            throw new IllegalArgumentException("El monto de la provisión debe ser positivo.");
        }
        try (var conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                var cuentaGasto = CuentaLookup.exigir(conn, entidadId, cuentaGastoCodigo);
                // The credit account is always the one with code 369, while the code of the debit
                // account comes from the caller.
                var cuentaProvision = CuentaLookup.exigir(conn, entidadId, "369");
                var lineas = List.of(
                        LineaComprobanteInput.debito(cuentaGasto, montoEstimado),
                        LineaComprobanteInput.credito(cuentaProvision, montoEstimado));
                // Stored as an "ajuste" voucher, while payments use "diario".
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId,
                        ejercicioId, periodoId, fecha, "ajuste",
                        "Provisión para cuentas incobrables (3.8)", "finanzas", lineas);
                // Se asienta de inmediato, en la misma transacción.
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar la provisión: " + e.getMessage(), e);
        }
    }
}
