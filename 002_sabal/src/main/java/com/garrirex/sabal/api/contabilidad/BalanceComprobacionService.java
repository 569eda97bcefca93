package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * BalanceComprobacionService — SUM(débito) / SUM(crédito) de las líneas de
 * todos los comprobantes asentados del ejercicio (también los anulados por un
 * contraasiento, que este compensa), agrupado por
 * cuenta, con el saldo calculado según la naturaleza de cada cuenta
 * (deudora: débito - crédito; en otro caso: crédito - débito).
 *
 * No calcula un total global de débitos vs créditos del ejercicio.
 *
 * Estrictamente lectura: no escribe nada.
 */
public final class BalanceComprobacionService {

    public record SaldoCuenta(
            String cuentaId, String codigo, String nombre, String naturaleza,
            Dinero totalDebito, Dinero totalCredito, Dinero saldo) {}

    private final DataSource dataSource;
    private final Dialecto dialecto;

    public BalanceComprobacionService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * There is one row per account with lines in asentado comprobantes. Accounts with no such
     * lines do not appear, and the result is an empty list when there are none.
     */
    public List<SaldoCuenta> calcular(String entidadId, String ejercicioId) {
        // En SQLite los montos pueden estar guardados como texto: se fuerza
        // CAST a REAL para sumarlos numéricamente.
        String sql = """
                SELECT a.cuenta_id, c.codigo, c.nombre, c.naturaleza,
                       SUM(a.debito) AS total_debito, SUM(a.credito) AS total_credito
                FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id
                JOIN cuentas c ON c.id = a.cuenta_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador'
                GROUP BY a.cuenta_id, c.codigo, c.nombre, c.naturaleza
                ORDER BY c.codigo
                """;
        // The replacement depends on the exact text "SUM(a.debito)" and "SUM(a.credito)" in the
        // query above. Respelling either one there silently drops the cast.
        if (dialecto == Dialecto.SQLITE) {
            sql = sql.replace("SUM(a.debito)", "SUM(CAST(a.debito AS REAL))")
                    .replace("SUM(a.credito)", "SUM(CAST(a.credito AS REAL))");
        }

        List<SaldoCuenta> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, ejercicioId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // SQLite sums are read as double and passed through String.valueOf into
                    // Dinero; other dialects read BigDecimal directly.
                    Dinero totalDebito = dialecto == Dialecto.SQLITE
                            ? Dinero.de(String.valueOf(rs.getDouble("total_debito")))
                            : Dinero.de(rs.getBigDecimal("total_debito"));
                    Dinero totalCredito = dialecto == Dialecto.SQLITE
                            ? Dinero.de(String.valueOf(rs.getDouble("total_credito")))
                            : Dinero.de(rs.getBigDecimal("total_credito"));
                    String naturaleza = rs.getString("naturaleza");
                    // Any naturaleza other than "deudora", including null, uses credit minus
                    // debit. For example, with debit 100 and credit 30, a deudora account has
                    // saldo 70 and any other has -30.
                    Dinero saldo = "deudora".equals(naturaleza)
                            ? totalDebito.menos(totalCredito)
                            : totalCredito.menos(totalDebito);
                    resultado.add(new SaldoCuenta(
                            rs.getString("cuenta_id"),
                            rs.getString("codigo"),
                            rs.getString("nombre"),
                            naturaleza,
                            totalDebito,
                            totalCredito,
                            saldo));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo calcular el balance de comprobación: " + e.getMessage(), e);
        }
        return resultado;
    }
}
