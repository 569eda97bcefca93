/*
 * Records supplier payments against confirmed purchase invoices and reports how old their unpaid
 * balances are. aplicarPago runs in one transaction. It checks the invoice state and its pending
 * balance, then resolves the payables account and the source account (cash box or bank account).
 * Next it inserts and posts a two-line voucher through ComprobanteRepository and stores the
 * payment row, adding a negative bank movement when the payment is not cash. Any failure rolls
 * back every write. The pending balance is never stored: saldoPendiente recomputes it from invoice
 * lines minus recorded payments, and aplicarPago, the public overload and antiguedadDeSaldos all
 * rely on it.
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
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Pagos a proveedores.
 *
 * <p>El registro del pago vive en su propia tabla {@code pagos}.</p>
 */
public final class PagoService {

    private final DataSource dataSource;
    private final Dialecto dialecto;

    /**
     * Every repository call receives the caller's connection, so voucher writes join the payment's
     * transaction instead of committing on their own.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public PagoService(DataSource dataSource) {
        // Callers that give no dialect get Dialecto.SQLITE; the dialect is only handed on to
        // insertarBorrador.
        this(dataSource, Dialecto.SQLITE);
    }

    public PagoService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Registra un pago a un proveedor por una factura de compra confirmada.
     *
     * @param medio {@code efectivo} (emite por una caja) o {@code banco} (emite por una cuenta
     *              bancaria, con su movimiento bancario)
     * @param cajaId caja que emite el pago; usado solo con {@code efectivo}
     * @param cuentaBancariaId cuenta bancaria que emite el pago; usado en los demás medios
     * @return el id del comprobante generado
     * @throws IllegalArgumentException si {@code monto} no es positivo o no existe la factura, la caja
     *                                  o la cuenta bancaria
     * @throws IllegalStateException    si la factura de compra no está confirmada, excede su saldo, o la
     *                                  cuenta bancaria elegida no tiene cuenta contable vinculada
     * @throws RuntimeException         por error de persistencia
     */
    public String aplicarPago(String entidadId, String facturaCompraId, LocalDate fecha, Dinero monto,
                               String medio, String cajaId, String cuentaBancariaId,
                               String ejercicioId, String periodoId, String asentadoPor) {
        // Checked before any connection is opened, so a zero or negative amount fails without
        // touching the database.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto del pago debe ser positivo.");
        }

        try (Connection conn = dataSource.getConnection()) {
            // Auto-commit is off so that the voucher, the payment row and the bank movement are
            // committed together or not at all.
            conn.setAutoCommit(false);
            try {
                String estado = estadoDeFacturaCompra(conn, facturaCompraId);
                if (!"confirmada".equals(estado)) {
                    throw new IllegalStateException("Solo se puede aplicar un pago a una factura de compra "
                            + "confirmada (estado actual: " + estado + ").");
                }
                Dinero saldo = saldoPendiente(conn, facturaCompraId);
                // Paying exactly the balance is allowed: with lines totalling 1000 and 600 already
                // paid, the balance is 400, so a payment of 400 passes and 400.01 fails. The
                // balance is read in the same transaction, before this payment's own row is
                // inserted.
                if (monto.compareTo(saldo) > 0) {
                    throw new IllegalStateException("El pago (" + monto + ") supera el saldo pendiente ("
                            + saldo + ").");
                }

                // The payables account is resolved with the code string "405-415";
                // CuentaLookup.exigir is expected to throw when the entity has no matching
                // account.
                String cuentaCxP = CuentaLookup.exigir(conn, entidadId, "405-415");
                // Only the exact string "efectivo" selects the cash box; every other value, null
                // included, takes the bank-account path.
                String cuentaOrigen = "efectivo".equals(medio)
                        ? cuentaDeCaja(conn, cajaId)
                        : cuentaDeCuentaBancaria(conn, cuentaBancariaId);

                // The voucher is balanced by construction: the same amount is debited to payables
                // and credited to the source account.
                List<LineaComprobanteInput> lineas = List.of(
                        LineaComprobanteInput.debito(cuentaCxP, monto),       // cancela la deuda
                        LineaComprobanteInput.credito(cuentaOrigen, monto));  // sale la caja/banco

                // The voucher is first inserted as a draft, then it gets the next number for the
                // entity and fiscal year, and only then is it posted; asentar needs the id
                // returned here.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId,
                        ejercicioId, periodoId, fecha, "diario", "Pago aplicado a factura de compra",
                        "finanzas", lineas);

                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                String pagoId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO pagos (id, entidad_id, factura_compra_id, fecha, monto, medio, caja_id, cuenta_bancaria_id, comprobante_id)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n")) {
                    ps.setString(1, pagoId);
                    ps.setString(2, entidadId);
                    ps.setString(3, facturaCompraId);
                    // Date and amount are stored as text; saldoPendiente later parses the amount
                    // back with Dinero.de.
                    ps.setString(4, fecha.toString());
                    ps.setString(5, monto.toString());
                    ps.setString(6, medio);
                    // Only the account that matches the medium is stored; the other column is left
                    // null even if the caller passed a value for it.
                    ps.setString(7, "efectivo".equals(medio) ? cajaId : null);
                    ps.setString(8, "efectivo".equals(medio) ? null : cuentaBancariaId);
                    ps.setString(9, comprobanteId);
                    ps.executeUpdate();
                }

                // Pago bancario: la transferencia al proveedor registra su movimiento en el banco.
                if (!"efectivo".equals(medio)) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO movimientos_bancarios (id, cuenta_bancaria_id, fecha, descripcion, monto, origen, comprobante_id)\n"
                            + "VALUES (?, ?, ?, 'Pago a proveedor', ?, 'registrado', ?)\n")) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, cuentaBancariaId);
                        ps.setString(3, fecha.toString());
                        // The outflow is stored as a negative amount, so a payment of 250 writes
                        // -250 to the bank movement.
                        ps.setString(4, Dinero.CERO.menos(monto).toString());
                        ps.setString(5, comprobanteId);
                        ps.executeUpdate();
                    }
                }

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                // Rolling back undoes the voucher and the payment row. Runtime exceptions such as
                // the validation errors above are rethrown unchanged, while SQL errors are
                // wrapped.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // Only reached by SQL errors from getConnection, setAutoCommit, rollback or close,
            // because the inner block rethrows everything as unchecked.
            throw new RuntimeException("No se pudo aplicar el pago: " + e.getMessage(), e);
        }
    }

    /** El saldo pendiente de una factura de compra ({@code total − pagos}). */
    public Dinero saldoPendiente(String facturaCompraId) {
        try (Connection conn = dataSource.getConnection()) {
            return saldoPendiente(conn, facturaCompraId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sums every line of the invoice and every payment with no status filter. For example, lines
     * of 600 and 400 with one payment of 300 give 700. An invoice with no lines gives a total of
     * zero, and the result goes negative if payments exceed the total.
     */
    private Dinero saldoPendiente(Connection conn, String facturaCompraId) throws SQLException {
        Dinero total = Dinero.CERO;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT importe FROM lineas_factura_compra WHERE factura_compra_id = ?")) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) total = total.mas(Dinero.de(rs.getString(1)));
            }
        }

        Dinero pagado = Dinero.CERO;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT monto FROM pagos WHERE factura_compra_id = ?")) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) pagado = pagado.mas(Dinero.de(rs.getString(1)));
            }
        }
        return total.menos(pagado);
    }

    private String estadoDeFacturaCompra(Connection conn, String facturaCompraId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT estado FROM facturas_compra WHERE id = ?")) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing invoice raises IllegalArgumentException, which in aplicarPago goes
                // through the rollback like any other failure.
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la factura de compra " + facturaCompraId);
                }
                return rs.getString(1);
            }
        }
    }

    private String cuentaDeCaja(Connection conn, String cajaId) throws SQLException {
        // A blank or null id is rejected before querying, so the caller gets a specific message
        // instead of "not found".
        if (cajaId == null || cajaId.isBlank()) {
            throw new IllegalArgumentException("Indique la caja que emite el pago.");
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT cuenta_id FROM cajas WHERE id = ?")) {
            ps.setString(1, cajaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe la caja " + cajaId);
                return rs.getString(1);
            }
        }
    }

    private String cuentaDeCuentaBancaria(Connection conn, String cuentaBancariaId) throws SQLException {
        if (cuentaBancariaId == null || cuentaBancariaId.isBlank()) {
            throw new IllegalArgumentException("Indique la cuenta bancaria que emite el pago.");
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT cuenta_id FROM cuentas_bancarias WHERE id = ?")) {
            ps.setString(1, cuentaBancariaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe la cuenta bancaria " + cuentaBancariaId);
                String cuentaId = rs.getString(1);
                // Bank accounts can be created without an accounting account, so this link is
                // checked before it is used as the credit side.
                if (cuentaId == null) {
                    throw new IllegalStateException("Esa cuenta bancaria no tiene una cuenta contable "
                            + "asociada — configúrela primero.");
                }
                return cuentaId;
            }
        }
    }

    /** Antigüedad de saldos de las facturas de compra confirmadas con saldo pendiente. */
    public List<SaldoVencido> antiguedadDeSaldos(String entidadId, LocalDate hoy) {
        // For each confirmed invoice, saldoPendiente runs two more queries on the same connection
        // while this result set is still open.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT fc.id, fc.fecha, p.nombre AS proveedor\n"
                     + "FROM facturas_compra fc JOIN proveedores p ON p.id = fc.proveedor_id\n"
                     + "WHERE fc.entidad_id = ? AND fc.estado = 'confirmada'\n")) {
            ps.setString(1, entidadId);
            List<SaldoVencido> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString("id");
                    Dinero saldo = saldoPendiente(conn, id);
                    // Only balances that are exactly zero are skipped; a negative balance from
                    // overpayment is still reported.
                    if (saldo.esCero()) continue;
                    // Keeps the first ten characters, the yyyy-MM-dd part, so a stored value with
                    // a time suffix still parses; a shorter string would throw.
                    LocalDate fecha = LocalDate.parse(rs.getString("fecha").substring(0, 10));
                    // The day count is negative when the invoice date is later than hoy.
                    long dias = ChronoUnit.DAYS.between(fecha, hoy);
                    resultado.add(new SaldoVencido(id, rs.getString("proveedor"), fecha, saldo, dias));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One row of the aging report: the invoice, the supplier's name, the invoice date, the pending
     * balance and the days elapsed up to the reference date.
     */
    public record SaldoVencido(String facturaCompraId, String proveedor, LocalDate fecha,
                                Dinero saldo, long diasVencido) {}
}
