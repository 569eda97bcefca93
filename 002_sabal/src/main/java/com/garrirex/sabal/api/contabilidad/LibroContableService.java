package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.DineroJdbc;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

/**
 * Libros contables.
 *
 * <h3>Libro Diario</h3>
 *
 * <p>Lista las l&iacute;neas de los comprobantes <b>asentados</b> de un ejercicio,
 * ordenadas por fecha y n&uacute;mero de comprobante. Si se proporciona periodo_id, se filtra a
 * ese periodo exacto. Si se omite, devuelve el ejercicio completo. Los comprobantes
 * en borrador <b>no aparecen</b>.
 *
 * <h3>Libro Mayor</h3>
 *
 * <p>Dada una cuenta y un rango de fechas, lista los movimientos de esa cuenta con
 * su saldo acumulado. La naturaleza de la cuenta determina como crece el saldo:
 * <ul>
 *   <li>Cuenta <b>deudora</b>: saldo acumulado = sum(d&eacute;bito) - sum(cr&eacute;dito).</li>
 *   <li>Cuenta <b>acreedora</b>: saldo acumulado = sum(cr&eacute;dito) - sum(d&eacute;bito).</li>
 *   <li>Cuenta <b>mixta</b>: se trata como deudora.</li>
 * </ul>
 *
 * <p>El <b>submayor</b> es el mismo listado filtrado por un tipo y valor de
 * an&aacute;lisis espec&iacute;ficos ({@code analisis_tipo} + {@code analisis_id}).
 */
public final class LibroContableService {

    /**
     * Read-only after construction; every method opens and closes its own connection from this
     * source.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    /**
     * The dialect is passed to DineroJdbc.leer so amount columns are read the same way for every
     * database.
     */
    public LibroContableService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    // ------------------------------------------------------------------
    // Libro Diario
    // ------------------------------------------------------------------

    /**
     * L&iacute;nea del Libro Diario.
     *
     * @param fecha         fecha del comprobante
     * @param numero        n&uacute;mero de comprobante (null si no lo tiene)
     * @param serie         serie del comprobante
     * @param tipo          tipo del comprobante
     * @param concepto      concepto del comprobante
     * @param linea         n&uacute;mero de l&iacute;nea dentro del comprobante
     * @param cuentaCodigo  c&oacute;digo de la cuenta
     * @param cuentaNombre  nombre legible de la cuenta
     * @param subcuentaId   ID de la subcuenta auxiliar (null si no aplica)
     * @param debito        importe al debe (0,00 si la l&iacute;nea es al haber)
     * @param credito       importe al haber (0,00 si la l&iacute;nea es al debe)
     */
    public record LineaDiario(
            LocalDate fecha,
            Long      numero,
            String    serie,
            String    tipo,
            String    concepto,
            int       linea,
            String    cuentaCodigo,
            String    cuentaNombre,
            String    subcuentaId,
            Dinero    debito,
            Dinero    credito
    ) {}

    /**
     * Lista las l&iacute;neas del Libro Diario de un ejercicio/periodo.
     *
     * @param entidadId  entidad
     * @param ejercicioId ejercicio
     * @param periodoId   si no null ni vac&iacute;o, filtra al periodo exacto; si no, muestra el
     *                    ejercicio completo
     * @return l&iacute;neas en orden de fecha y n&uacute;mero+l&iacute;nea
     */
    public List<LineaDiario> libroDiario(String entidadId, String ejercicioId, String periodoId) {
        // Posted vouchers are listed, also one annulled by its contraasiento (which is listed too),
        // so drafts never appear. Placeholders 1 and
        // 2 are always entity and fiscal year.
        var sql = new StringBuilder("""
                SELECT co.fecha, co.numero, co.serie, co.tipo, co.concepto, a.linea,
                       c.codigo AS cuenta_codigo, c.nombre AS cuenta_nombre, a.subcuenta_id,
                       a.debito, a.credito
                FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id
                JOIN cuentas c ON c.id = a.cuenta_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador'
                """);
        // A blank periodoId counts as omitted. This check must stay identical to the one before
        // binding parameter 3, or the placeholder count and the bound values drift apart.
        if (periodoId != null && !periodoId.isBlank()) {
            sql.append(" AND co.periodo_id = ?");
        }
        // Sort by date, then voucher number, then line, so the lines of one voucher stay together
        // and in order. Where a null numero sorts depends on the database.
        sql.append(" ORDER BY co.fecha, co.numero, a.linea");

        var resultado = new ArrayList<LineaDiario>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql.toString())) {
            ps.setString(1, entidadId);
            ps.setString(2, ejercicioId);
            // Parameter 3 exists only when the period filter was appended above.
            if (periodoId != null && !periodoId.isBlank()) ps.setString(3, periodoId);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The date is read as text and cut to its first ten characters (yyyy-MM-dd),
                    // so a stored time part is dropped. A shorter value makes substring throw.
                    // numero goes through getObject first because getLong returns 0 for SQL NULL,
                    // and a missing number must stay null.
                    resultado.add(new LineaDiario(
                            LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                            rs.getObject("numero") != null ? rs.getLong("numero") : null,
                            rs.getString("serie"),
                            rs.getString("tipo"),
                            rs.getString("concepto"),
                            rs.getInt("linea"),
                            rs.getString("cuenta_codigo"),
                            rs.getString("cuenta_nombre"),
                            rs.getString("subcuenta_id"),
                            DineroJdbc.leer(rs, "debito", dialecto),
                            DineroJdbc.leer(rs, "credito", dialecto)));
                }
            }
            // An empty list is returned when nothing matches.
            return resultado;
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, with its message and cause kept.
            throw new RuntimeException("No se pudo generar el Libro Diario: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------
    // Libro Mayor y Submayor auxiliar
    // ------------------------------------------------------------------

    /**
     * Movimiento del Libro Mayor / Submayor con saldo acumulado.
     *
     * @param fecha          fecha del comprobante
     * @param numero         n&uacute;mero de comprobante (null si no lo tiene)
     * @param serie          serie
     * @param concepto       concepto del comprobante
     * @param debito         importe al debe
     * @param credito        importe al haber
     * @param saldoAcumulado saldo acumulado tras este movimiento (desde el inicio del rango
     *                       seleccionado)
     */
    public record MovimientoMayor(
            LocalDate fecha,
            Long      numero,
            String    serie,
            String    concepto,
            Dinero    debito,
            Dinero    credito,
            Dinero    saldoAcumulado
    ) {}

    /**
     * Libro Mayor de una cuenta: todos los movimientos de una sola cuenta en un rango de fechas,
     * con saldo acumulado.
     *
     * <p>La naturaleza de la cuenta (deudora/acreedora) determina la direcci&oacute;n del saldo:
     * <ul>
     *   <li>Deudora: saldo += d&eacute;bito; saldo &minus;= cr&eacute;dito.</li>
     *   <li>Acreedora: saldo += cr&eacute;dito; saldo &minus;= d&eacute;bito.</li>
     * </ul>
     *
     * @param entidadId   entidad
     * @param ejercicioId ejercicio
     * @param cuentaId    cuenta cuyo Mayor se genera
     * @param desde       fecha inicio del rango (inclusive); null = desde el principio del ejercicio
     * @param hasta       fecha fin del rango (inclusive); null = hasta el final del ejercicio
     * @return movimientos en orden cronol&oacute;gico con saldo acumulado
     */
    public List<MovimientoMayor> libroMayor(
            String entidadId, String ejercicioId, String cuentaId,
            LocalDate desde, LocalDate hasta) {

        // The nature is read on a separate connection before the listing. An unknown account
        // throws IllegalArgumentException before any query on entries. 'mixta' has already been
        // turned into 'deudora' here.
        String naturaleza = naturalezaDeCuenta(cuentaId);
        var sql = new StringBuilder("""
                SELECT co.fecha, co.numero, co.serie, co.concepto, a.debito, a.credito
                FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador' AND a.cuenta_id = ?
                """);
        // Values are kept in placeholder order. The optional dates are added only together with
        // their condition, so indices stay aligned.
        var params = new ArrayList<>(List.of(entidadId, ejercicioId, cuentaId));
        if (desde != null) {
            // Both bounds are inclusive and compared against the date column using ISO text
            // values.
            sql.append(" AND co.fecha >= ?");
            params.add(desde.toString());
        }
        if (hasta != null) {
            sql.append(" AND co.fecha <= ?");
            params.add(hasta.toString());
        }
        sql.append(" ORDER BY co.fecha, co.numero, a.linea");

        var resultado = new ArrayList<MovimientoMayor>();
        // The running balance starts at zero at the start of the selected range. Movements before
        // desde add nothing to it.
        Dinero saldoAcumulado = Dinero.CERO;
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql.toString())) {
            // Every parameter is bound as a string, including the dates already turned into text.
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, String.valueOf(params.get(i)));
            }
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Example: a movement with debit 100 and credit 30 takes a 'deudora' balance
                    // from 0 to 70 and an 'acreedora' balance to -70. Any nature other than
                    // 'deudora', including null, follows the creditor formula.
                    Dinero debito  = DineroJdbc.leer(rs, "debito",  dialecto);
                    Dinero credito = DineroJdbc.leer(rs, "credito", dialecto);
                    // El saldo acumulado sigue la naturaleza de la cuenta; la mixta llega
                    // aqu&iacute; ya convertida a deudora.
                    saldoAcumulado = "deudora".equals(naturaleza)
                            ? saldoAcumulado.mas(debito).menos(credito)
                            : saldoAcumulado.mas(credito).menos(debito);
                    // Each row carries the balance after its own movement, so the row order set by
                    // ORDER BY decides every intermediate balance.
                    resultado.add(new MovimientoMayor(
                            LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                            rs.getObject("numero") != null ? rs.getLong("numero") : null,
                            rs.getString("serie"),
                            rs.getString("concepto"),
                            debito, credito, saldoAcumulado));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo generar el Libro Mayor: " + e.getMessage(), e);
        }
    }

    /**
     * Submayor auxiliar: Libro Mayor de una cuenta filtrado por un valor concreto de
     * an&aacute;lisis ({@code analisis_tipo} + {@code analisis_id}).
     *
     * <p>La implementaci&oacute;n a&ntilde;ade la condici&oacute;n de an&aacute;lisis a la
     * query del Libro Mayor b&aacute;sico.
     *
     * @param entidadId    entidad
     * @param ejercicioId  ejercicio
     * @param cuentaId     cuenta del Mayor
     * @param analisisTipo ancla de an&aacute;lisis: 'proyecto', 'centro_coste', 'segmento'...
     * @param analisisId   valor del ancla: ID de proyecto, centro de coste, etc.
     * @param desde        fecha inicio (inclusive); null = principio del ejercicio
     * @param hasta        fecha fin (inclusive); null = final del ejercicio
     */
    public List<MovimientoMayor> submayor(
            String entidadId, String ejercicioId, String cuentaId,
            String analisisTipo, String analisisId, LocalDate desde, LocalDate hasta) {

        // Same flow as libroMayor, with two extra fixed placeholders (4 and 5) for the analysis
        // type and id.
        String naturaleza = naturalezaDeCuenta(cuentaId);
        var sql = new StringBuilder("""
                SELECT co.fecha, co.numero, co.serie, co.concepto, a.debito, a.credito
                FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador' AND a.cuenta_id = ?
                  AND a.analisis_tipo = ? AND a.analisis_id = ?
                """);
        // Both analysis values are compared with '=', so a null value matches no row and the
        // result is empty.
        var params = new ArrayList<>(Arrays.asList(entidadId, ejercicioId, cuentaId,
                analisisTipo, analisisId));
        if (desde != null) { sql.append(" AND co.fecha >= ?"); params.add(desde.toString()); }
        if (hasta != null) { sql.append(" AND co.fecha <= ?"); params.add(hasta.toString()); }
        sql.append(" ORDER BY co.fecha, co.numero, a.linea");

        var resultado = new ArrayList<MovimientoMayor>();
        Dinero saldoAcumulado = Dinero.CERO;
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql.toString())) {
            // Parameters are already strings here, so no conversion is needed.
            for (int i = 0; i < params.size(); i++) ps.setString(i + 1, params.get(i));
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    Dinero debito  = DineroJdbc.leer(rs, "debito",  dialecto);
                    Dinero credito = DineroJdbc.leer(rs, "credito", dialecto);
                    // Same sign rule as libroMayor; only the 'deudora' branch adds debits.
                    saldoAcumulado = "deudora".equals(naturaleza)
                            ? saldoAcumulado.mas(debito).menos(credito)
                            : saldoAcumulado.mas(credito).menos(debito);
                    resultado.add(new MovimientoMayor(
                            LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                            rs.getObject("numero") != null ? rs.getLong("numero") : null,
                            rs.getString("serie"),
                            rs.getString("concepto"),
                            debito, credito, saldoAcumulado));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo generar el submayor: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------
    // Auxiliar
    // ------------------------------------------------------------------

    private String naturalezaDeCuenta(String cuentaId) {
        // Uses its own connection, separate from the caller's listing query.
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT naturaleza FROM cuentas WHERE id = ?")) {
            ps.setString(1, cuentaId);
            try (var rs = ps.executeQuery()) {
                // A missing account is reported as IllegalArgumentException. The SQLException
                // catch below does not wrap it.
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la cuenta " + cuentaId);
                }
                // Only 'mixta' is rewritten. Any other value, null included, is returned as
                // stored.
                String nat = rs.getString(1);
                // Mixta se trata como deudora para el saldo acumulado.
                return "mixta".equals(nat) ? "deudora" : nat;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo leer la naturaleza de la cuenta: " + e.getMessage(), e);
        }
    }
}
