/*
 * Checks that four subledgers agree with the general ledger for one entity and fiscal year.
 * verificar opens one connection and handles each subsystem the same way. It pairs a ledger
 * balance, summed from non-draft entries over an account range, with a total recomputed from the
 * subsystem's own tables, and passes both to agregarSiDifiere. That method keeps only pairs whose
 * gap exceeds one cent. verificarYBloquearSiNoCuadra turns a non-empty result into an
 * IllegalStateException listing each gap. Ledger balances are filtered by entity and fiscal year,
 * while subsystem totals are filtered by entity alone.
 */
package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/// Conciliación de los subsistemas de Inventarios, Activos Fijos y Nómina contra la Contabilidad General. Se compara
/// el saldo contable de cada grupo de cuentas del catálogo contra el valor recalculado desde el libro del propio
/// subsistema: Existencias (183-209), Activos Fijos al costo (240-263), Depreciación Acumulada (375-399) y el neto
/// pendiente de pago de Nómina (455-469 y 492).
/// Un subsistema con diferencia mayor a 1 centavo se reporta como diferencia y bloquea el cierre.
public final class ConciliacionSubsistemasService {

    /**
     * A new connection is taken per verificar call, and all four comparisons run on it before
     * try-with-resources closes it.
     */
    private final DataSource dataSource;
    /**
     * Only consulted when building the ledger sums: under SQLITE the debit and credit columns are
     * cast to REAL before summing.
     */
    private final Dialecto dialecto;

    public ConciliacionSubsistemasService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * One out-of-balance subsystem. diferencia is saldoContable minus saldoSubsistema, so a
     * positive value means the ledger holds more than the subsystem. rangosCuentas is only label
     * text and is never parsed.
     */
    public record Diferencia(
            String subsistema,
            String rangosCuentas,
            Dinero saldoContable,
            Dinero saldoSubsistema,
            Dinero diferencia
    ) {
    }

    /// Compara los subsistemas conciliables contra el saldo contable del ejercicio completo. Devuelve solo las
    /// diferencias por encima del umbral; una lista vacía significa que todo cuadra. No publica ni registra nada.
    public List<Diferencia> verificar(String entidadId, String ejercicioId) {
        // Filled in a fixed order (inventory, asset value, depreciation, payroll), so callers and
        // the closing message list gaps in that order.
        List<Diferencia> diferencias = new ArrayList<>();
        try (Connection conn = dataSource.getConnection()) {
            // Inventory is an asset, so its ledger side is a debit balance, compared with quantity
            // times average cost summed over the entity's stock.
            agregarSiDifiere(diferencias, "Inventarios", "183-209",
                    saldoContableDeudor(conn, entidadId, ejercicioId, 183, 209),
                    valorizacionInventario(conn, entidadId));
            agregarSiDifiere(diferencias, "Activos Fijos (valor)", "240-263",
                    saldoContableDeudor(conn, entidadId, ejercicioId, 240, 263),
                    valorActivosFijos(conn, entidadId));
            // Accumulated depreciation is a contra-asset with a credit balance, hence the acreedor
            // variant here.
            agregarSiDifiere(diferencias, "Activos Fijos (depreciación acumulada)", "375-399",
                    saldoContableAcreedor(conn, entidadId, ejercicioId, 375, 399),
                    depreciacionAcumuladaActivosFijos(conn, entidadId));
            // The payroll ledger side adds two credit balances: accounts whose start falls in 455
            // through 469, plus those starting exactly at 492, queried as a one-value range.
            agregarSiDifiere(diferencias, "Nómina", "455-469, 492",
                    saldoContableAcreedor(conn, entidadId, ejercicioId, 455, 469)
                            .mas(saldoContableAcreedor(conn, entidadId, ejercicioId, 492, 492)),
                    netoPendienteDePagoNomina(conn, entidadId));
        } catch (SQLException e) {
            // Any SQL failure aborts the whole check, so a partial list is never returned; the
            // cause is kept for diagnosis.
            throw new RuntimeException("No se pudo verificar la conciliación entre subsistemas: " + e.getMessage(), e);
        }
        return diferencias;
    }

    /**
     * Strict threshold: agregarSiDifiere reports only when the absolute gap is greater than 0.01,
     * so a gap of exactly one cent still passes.
     */
    private static final Dinero TOLERANCIA = Dinero.de("0.01");

    /// Lanza `IllegalStateException` si hay subsistemas que no cuadran.
    public void verificarYBloquearSiNoCuadra(String entidadId, String ejercicioId) {
        // verificar does all the reading; this method only formats the result and throws.
        List<Diferencia> diferencias = verificar(entidadId, ejercicioId);
        if (diferencias.isEmpty()) {
            return;
        }
        // Each failing subsystem gets its own line; strip removes the trailing newline before the
        // exception is thrown.
        StringBuilder mensaje = new StringBuilder(
                "No se puede cerrar: hay subsistemas que no cuadran contra la Contabilidad General (4.0.3).\n");
        for (Diferencia d : diferencias) {
            mensaje.append("- ").append(d.subsistema())
                    .append(" (cuentas ").append(d.rangosCuentas()).append("): ")
                    .append("contable=").append(d.saldoContable())
                    .append(", subsistema=").append(d.saldoSubsistema())
                    .append(", diferencia=").append(d.diferencia())
                    .append("\n");
        }
        throw new IllegalStateException(mensaje.toString().strip());
    }

    private void agregarSiDifiere(List<Diferencia> diferencias, String subsistema, String rangos,
                                   Dinero saldoContable, Dinero saldoSubsistema) {
        // Example: ledger 1000.00 against subsystem 999.98 gives 0.02, which is reported; against
        // 999.99 it gives 0.01 and is dropped. The sign is ignored in the test but kept in the
        // stored difference.
        Dinero diferencia = saldoContable.menos(saldoSubsistema);
        if (diferencia.comoBigDecimal().abs().compareTo(TOLERANCIA.comoBigDecimal()) > 0) {
            diferencias.add(new Diferencia(subsistema, rangos, saldoContable, saldoSubsistema, diferencia));
        }
    }

    /**
     * Balance of an asset-type range: total debits minus total credits, so debits of 500 and
     * credits of 200 give 300.
     */
    private Dinero saldoContableDeudor(Connection conn, String entidadId, String ejercicioId, int desde, int hasta)
            throws SQLException {
        BigDecimal[] totales = totalesDebitoCredito(conn, entidadId, ejercicioId, desde, hasta);
        return Dinero.de(totales[0].subtract(totales[1]));
    }

    /**
     * Mirror of saldoContableDeudor for liability and contra-asset ranges: credits minus debits,
     * so the same 500/200 totals give -300.
     */
    private Dinero saldoContableAcreedor(Connection conn, String entidadId, String ejercicioId, int desde, int hasta)
            throws SQLException {
        BigDecimal[] totales = totalesDebitoCredito(conn, entidadId, ejercicioId, desde, hasta);
        return Dinero.de(totales[1].subtract(totales[0]));
    }

    /**
     * Returns {debit total, credit total} for entries of the entity's non-draft vouchers in the
     * year whose account rango_desde, read as an integer, lies within desde..hasta inclusive. A
     * SUM over no rows is SQL NULL, which becomes zero, so an unused range compares as 0.
     */
    private BigDecimal[] totalesDebitoCredito(Connection conn, String entidadId, String ejercicioId,
                                               int desde, int hasta) throws SQLException {
        String sumaDebito = dialecto == Dialecto.SQLITE ? "SUM(CAST(a.debito AS REAL))" : "SUM(a.debito)";
        String sumaCredito = dialecto == Dialecto.SQLITE ? "SUM(CAST(a.credito AS REAL))" : "SUM(a.credito)";
        String sql = "SELECT " + sumaDebito + ", " + sumaCredito + " "
                + "FROM asientos a "
                + "JOIN comprobantes co ON co.id = a.comprobante_id "
                + "JOIN cuentas c ON c.id = a.cuenta_id "
                + "WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador' "
                + "AND CAST(c.rango_desde AS INTEGER) >= ? AND CAST(c.rango_desde AS INTEGER) <= ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, ejercicioId);
            ps.setInt(3, desde);
            ps.setInt(4, hasta);
            try (ResultSet rs = ps.executeQuery()) {
                // An ungrouped aggregate returns one row; this branch still answers two zeros if
                // none comes back.
                if (!rs.next()) {
                    return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
                }
                BigDecimal debito = rs.getBigDecimal(1);
                BigDecimal credito = rs.getBigDecimal(2);
                return new BigDecimal[]{debito != null ? debito : BigDecimal.ZERO,
                        credito != null ? credito : BigDecimal.ZERO};
            }
        }
    }

    /**
     * Each existencias row contributes quantity times average cost, both cast to double precision
     * before multiplying; the join to productos ties stock to the entity.
     */
    private Dinero valorizacionInventario(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT SUM(CAST(ex.cantidad AS DOUBLE PRECISION) * CAST(ex.costo_promedio AS DOUBLE PRECISION))
                FROM existencias ex
                JOIN productos p ON p.id = ex.producto_id
                WHERE p.entidad_id = ?
                """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // An ungrouped SUM yields one row, so next() is not checked; a NULL sum (no stock)
                // becomes zero.
                rs.next();
                BigDecimal total = rs.getBigDecimal(1);
                return Dinero.de(total != null ? total : BigDecimal.ZERO);
            }
        }
    }

    /**
     * Acquisition cost of assets flagged activo = TRUE only, set against the ledger's 240-263
     * debit balance.
     */
    private Dinero valorActivosFijos(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT SUM(CAST(valor_adquisicion AS DOUBLE PRECISION)) FROM activos_fijos WHERE entidad_id = ? AND activo = TRUE")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                BigDecimal total = rs.getBigDecimal(1);
                return Dinero.de(total != null ? total : BigDecimal.ZERO);
            }
        }
    }

    /**
     * Same asset filter as valorActivosFijos, summing accumulated depreciation for comparison with
     * the 375-399 credit balance.
     */
    private Dinero depreciacionAcumuladaActivosFijos(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT SUM(CAST(depreciacion_acumulada AS DOUBLE PRECISION)) FROM activos_fijos WHERE entidad_id = ? AND activo = TRUE")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                BigDecimal total = rs.getBigDecimal(1);
                return Dinero.de(total != null ? total : BigDecimal.ZERO);
            }
        }
    }

    /**
     * Sums net pay over lines of payrolls in any state other than 'prenomina' or 'pagada'; NULL,
     * meaning no such lines, becomes zero.
     */
    private Dinero netoPendienteDePagoNomina(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT SUM(CAST(ln.neto_a_pagar AS DOUBLE PRECISION))
                FROM lineas_nomina ln
                JOIN nominas n ON n.id = ln.nomina_id
                WHERE n.entidad_id = ? AND n.estado NOT IN ('prenomina', 'pagada')
                """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                BigDecimal total = rs.getBigDecimal(1);
                return Dinero.de(total != null ? total : BigDecimal.ZERO);
            }
        }
    }
}
