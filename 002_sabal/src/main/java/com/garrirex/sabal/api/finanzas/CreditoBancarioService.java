/*
 * Manages bank loans: it records a loan with its monthly installment schedule, accrues each
 * installment's interest as a posted journal voucher, moves capital due within twelve months to
 * short-term accounts, and keeps collateral records. Each write operation opens its own connection
 * from the DataSource. The multi-step writes turn off auto-commit and roll back everything if any
 * step fails, so a partial loan, installment or voucher is never left behind. Voucher creation
 * always follows the same order through ComprobanteRepository: insert a draft, take the next
 * number for the fiscal year, then post it. The installments written by registrarCredito are the
 * data that devengarInteres and reclasificarTodosACortoPlazo later read.
 */
package com.garrirex.sabal.api.finanzas;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.DineroJdbc;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Crédito bancario: registro del préstamo con cuotas mensuales de capital
 * constante, devengo de intereses, reclasificación a corto plazo y garantías.
 *
 * <p>Intereses en 0 no generan comprobante (no se devenga nada). Interés > 0
 * genera un comprobante de dos líneas (gasto por intereses + cuenta principal).
 */
public final class CreditoBancarioService {

    /**
     * Every public method borrows a connection from this pool and closes it before returning.
     */
    private final DataSource dataSource;
    /**
     * SQL dialect passed to ComprobanteRepository and DineroJdbc so money values are bound and
     * read to suit the target database.
     */
    private final Dialecto dialecto;
    /**
     * One repository instance shared by all calls; it receives the caller's open connection, so
     * its writes join that caller's transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public CreditoBancarioService(DataSource dataSource) {
        // Defaults to the SQLite dialect when none is given.
        this(dataSource, Dialecto.SQLITE);
    }

    public CreditoBancarioService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Registra el crédito y su cronograma de cuotas (capital constante). No
     * genera comprobante contable.
     *
     * @param tasaAnual tasa anual en porcentaje (ej. 12 para 12%)
     * @param plazoMeses número de cuotas mensuales
     * @param cuentaPrincipalCodigo código de la cuenta principal del crédito
     */
    public String registrarCredito(String entidadId, String tipo, String contraparte, String moneda,
                                   Dinero monto, BigDecimal tasaAnual, int plazoMeses,
                                   LocalDate fechaOtorgamiento, String cuentaPrincipalCodigo) {
        // A zero plazo would divide by zero when the capital per installment is computed below, so
        // it is rejected first.
        if (plazoMeses <= 0) {
            throw new IllegalArgumentException("El plazo debe ser mayor que cero meses.");
        }
        // Zero and negative amounts are both rejected, so every installment schedule starts from a
        // positive balance.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto del crédito debe ser positivo.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // Loan row and installments are written as one unit; the rollback below discards the
            // loan if any installment insert fails.
            conn.setAutoCommit(false);
            try {
                // The account code is resolved to its id inside the transaction, before any
                // insert, so an unknown code aborts the registration with nothing written.
                String cuentaPrincipalId = CuentaLookup.exigir(conn, entidadId, cuentaPrincipalCodigo);
                // The same generated id links the loan row to each of its installment rows.
                String creditoId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO creditos_bancarios
                            (id, entidad_id, tipo, contraparte, moneda, monto, tasa_anual, plazo_meses,
                             fecha_otorgamiento, cuenta_principal_id)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, creditoId);
                    ps.setString(2, entidadId);
                    ps.setString(3, tipo);
                    ps.setString(4, contraparte);
                    ps.setString(5, moneda);
                    // Amount and rate are stored as their decimal text; cronogramaDe and listar
                    // rebuild them with Dinero.de.
                    ps.setString(6, monto.toString());
                    ps.setString(7, tasaAnual.toString());
                    ps.setInt(8, plazoMeses);
                    ps.setString(9, fechaOtorgamiento.toString());
                    ps.setString(10, cuentaPrincipalId);
                    ps.executeUpdate();
                }
                // Cronograma de cuotas: capital constante, interés sobre saldo pendiente.
                BigDecimal capitalPorCuota = monto.comoBigDecimal()
                    .divide(BigDecimal.valueOf(plazoMeses), 2, RoundingMode.HALF_UP);
                // Tracks capital still owed; each installment's interest is computed on it before
                // that installment's capital is subtracted.
                BigDecimal saldoPendiente = monto.comoBigDecimal();
                // Converts an annual percentage to a monthly fraction by dividing by 100 and by
                // 12; 12 gives 0.0100000000, using ten decimals so the rate itself adds no visible
                // rounding.
                BigDecimal tasaMensual = tasaAnual.divide(BigDecimal.valueOf(1200), 10, RoundingMode.HALF_UP);
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO cuotas_credito (id, credito_id, numero, fecha_vencimiento, capital, interes)
                        VALUES (?, ?, ?, ?, ?, ?)
                        """)) {
                    // Example: 1000.00 over 3 months at 12 gives capital 333.33, 333.33, 334.34?
                    // No: the last is 1000.00 minus 666.66, which is 333.34; interest is 10.00,
                    // then 666.67 × 0.01 = 6.67, then 333.34 × 0.01 = 3.33.
                    for (int n = 1; n <= plazoMeses; n++) {
                        // La última cuota absorbe cualquier redondeo pendiente.
                        BigDecimal capitalCuota = (n == plazoMeses) ? saldoPendiente : capitalPorCuota;
                        BigDecimal interesCuota = saldoPendiente.multiply(tasaMensual)
                            .setScale(2, RoundingMode.HALF_UP);
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, creditoId);
                        ps.setInt(3, n);
                        // Installment n falls due n calendar months after the grant date;
                        // plusMonths clamps to the month's last day, so a grant on the 31st yields
                        // the 30th or 28th/29th in shorter months.
                        ps.setString(4, fechaOtorgamiento.plusMonths(n).toString());
                        ps.setString(5, capitalCuota.toString());
                        ps.setString(6, interesCuota.toString());
                        // Rows are batched and sent together after the loop; nothing reaches the
                        // table until executeBatch.
                        ps.addBatch();
                        saldoPendiente = saldoPendiente.subtract(capitalCuota);
                    }
                    ps.executeBatch();
                }
                conn.commit();
                return creditoId;
            } catch (RuntimeException | SQLException e) {
                // Undoes the loan row and any installments already sent before the exception
                // reaches the caller.
                conn.rollback();
                // Runtime exceptions pass through unchanged; a checked SQLException is wrapped so
                // the method throws only unchecked exceptions.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // Reached only when opening the connection, setting auto-commit or rolling back fails,
            // since the inner block already rethrows as unchecked.
            throw new RuntimeException("No se pudo registrar el crédito: " + e.getMessage(), e);
        }
    }

    /** Cronograma (plan de pagos) de un crédito, ordenado por número de cuota. */
    public List<Cuota> cronogramaDe(String creditoId) {
        // Returns an empty list for an unknown credit id rather than throwing.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                SELECT id, numero, fecha_vencimiento, capital, interes, devengada
                FROM cuotas_credito WHERE credito_id = ? ORDER BY numero
                """)) {
            ps.setString(1, creditoId);
            List<Cuota> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new Cuota(rs.getString("id"), rs.getInt("numero"),
                        LocalDate.parse(rs.getString("fecha_vencimiento").substring(0, 10)),
                        Dinero.de(rs.getString("capital")), Dinero.de(rs.getString("interes")),
                        rs.getBoolean("devengada")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists an entity's loans, newest grant date first; the estado column is passed through as
     * stored text.
     */
    public List<CreditoInfo> listar(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                SELECT id, tipo, contraparte, monto, estado
                FROM creditos_bancarios WHERE entidad_id = ? ORDER BY fecha_otorgamiento DESC
                """)) {
            ps.setString(1, entidadId);
            List<CreditoInfo> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new CreditoInfo(rs.getString("id"), rs.getString("tipo"),
                        rs.getString("contraparte"), Dinero.de(rs.getString("monto")),
                        rs.getString("estado")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Devenga el interés de la cuota: 835-838 a favor de la cuenta principal del
     * crédito. Si el interés es 0, no genera comprobante (no se devenga nada) y
     * el método devuelve {@code null} pero marca la cuota como devengada.
     */
    public String devengarInteres(String cuotaId, String ejercicioId, String periodoId, String asentadoPor) {
        // Each call handles a single installment and creates at most one voucher.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Looked up before the claim so an unknown installment id fails with a not-found
                // message instead of looking already accrued.
                CuotaConCredito cuota = buscarCuota(conn, cuotaId);
                // The conditional update is the guard against accruing twice: a second call, even
                // a concurrent one, updates no row and gets this exception.
                if (!reclamarCuotaParaDevengo(conn, cuotaId)) {
                    throw new IllegalStateException("Esta cuota ya tiene el interés devengado.");
                }
                // With zero interest the accrued flag is still committed, so later calls for this
                // installment will fail the claim above.
                if (cuota.interes().esCero()) {
                    conn.commit();
                    return null;
                }
                // The expense account is looked up by a fixed code in the installment's own
                // entity; the credit line goes to the loan's principal account for the same
                // interest amount, keeping the two lines balanced.
                String cuentaGastoFinanciero = CuentaLookup.exigir(conn, cuota.entidadId(), "835-838");
                List<LineaComprobanteInput> lineas = List.of(
                    LineaComprobanteInput.debito(cuentaGastoFinanciero, cuota.interes()),
                    LineaComprobanteInput.credito(cuota.cuentaPrincipalId(), cuota.interes()));
                // The voucher is dated on the installment due date, not on the day this method
                // runs.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, cuota.entidadId(), ejercicioId, periodoId,
                    cuota.fechaVencimiento(), "diario", "Devengo de interés — cuota " + cuota.numero(),
                    "finanzas", lineas);
                // Numbering happens inside the same transaction as the draft insert, so a rollback
                // leaves no posted voucher and no link on the installment.
                long numero = comprobantes.siguienteNumero(conn, cuota.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                // Links the installment to its voucher; done last so the link is written only
                // after posting succeeds.
                registrarComprobanteDeCuota(conn, cuotaId, comprobanteId);
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo devengar el interés: " + e.getMessage(), e);
        }
    }

    /** Marca la cuota como devengada solo si aún no lo estaba; devuelve si la marcó. */
    private boolean reclamarCuotaParaDevengo(Connection conn, String cuotaId) throws SQLException {
        // Succeeds only for a row still marked FALSE; the returned count tells the caller whether
        // this call won the claim.
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE cuotas_credito SET devengada = TRUE WHERE id = ? AND devengada = FALSE")) {
            ps.setString(1, cuotaId);
            // Exactly one row means the installment existed and was not yet accrued.
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Stores the voucher id on the installment; a missing installment id updates nothing and
     * raises no error.
     */
    private void registrarComprobanteDeCuota(Connection conn, String cuotaId, String comprobanteId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE cuotas_credito SET comprobante_id = ? WHERE id = ?")) {
            ps.setString(1, comprobanteId);
            ps.setString(2, cuotaId);
            ps.executeUpdate();
        }
    }

    /**
     * Joins the installment to its loan to get the entity and principal account that the accrual
     * voucher needs.
     */
    private CuotaConCredito buscarCuota(Connection conn, String cuotaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT cc.numero, cc.fecha_vencimiento, cc.interes, cc.devengada,
                       cb.entidad_id, cb.cuenta_principal_id
                FROM cuotas_credito cc JOIN creditos_bancarios cb ON cb.id = cc.credito_id
                WHERE cc.id = ?
                """)) {
            ps.setString(1, cuotaId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id throws here, which inside devengarInteres triggers the rollback.
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la cuota " + cuotaId);
                }
                return new CuotaConCredito(rs.getInt("numero"),
                    LocalDate.parse(rs.getString("fecha_vencimiento").substring(0, 10)),
                    Dinero.de(rs.getString("interes")), rs.getBoolean("devengada"),
                    rs.getString("entidad_id"), rs.getString("cuenta_principal_id"));
            }
        }
    }

    /**
     * Reclasifica, para cada crédito vigente, el capital con vencimiento dentro
     * de los próximos 12 meses desde {@code fecha} a las cuentas de corto plazo
     * equivalentes (obligaciones financieras 520-524 → 470-479; préstamos
     * 221-224 → 142).
     *
     * <p>Idempotente: el comprobante solo se genera por la diferencia entre lo que
     * ahora cae a 12 meses y lo ya reclasificado acumuladamente por ese crédito.
     * Si el saldo no ha crecido desde la última reclasificación, el crédito se omite.
     */
    public List<String> reclasificarTodosACortoPlazo(String entidadId, String ejercicioId, String periodoId,
                                                     LocalDate fecha, String asentadoPor) {
        // All vigente loans of the entity are handled in one transaction: a failure on any loan
        // rolls back the vouchers and saved balances of every loan in this run.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                List<String> comprobantesGenerados = new ArrayList<>();
                for (CreditoVigente credito : creditosVigentes(conn, entidadId)) {
                    // The principal account's code, not its id, decides whether a short-term
                    // equivalent exists and which side each line takes.
                    String codigoPrincipal = codigoDeCuenta(conn, credito.cuentaPrincipalId());
                    String codigoCorto = CUENTA_LARGO_A_CORTO.get(codigoPrincipal);
                    if (codigoCorto == null) {
                        // Unmapped loans are skipped silently and produce no voucher.
                        continue; // la cuenta principal no tiene equivalente de corto plazo
                    }
                    // Counts capital of every installment due up to twelve months after fecha,
                    // including ones already due earlier, so the figure grows as installments
                    // enter the window.
                    Dinero capitalDentroDe12Meses = capitalConVencimientoHasta(conn, credito.id(), fecha.plusMonths(12));
                    Dinero yaReclasificado = saldoReclasificadoDe(conn, credito.id());
                    // Example: earlier runs saved 666.66 and installments due in the window now
                    // sum to 999.99, so the voucher moves only 333.33.
                    Dinero incremento = capitalDentroDe12Meses.menos(yaReclasificado);
                    if (!incremento.esPositivo()) {
                        continue; // ya fue reclasificado hasta este punto
                    }
                    String cuentaCorto = CuentaLookup.exigir(conn, entidadId, codigoCorto);
                    // Pasivo: débito a largo plazo / crédito a corto plazo; activo: al revés.
                    boolean esPasivo = "520-524".equals(codigoPrincipal);
                    List<LineaComprobanteInput> lineas = esPasivo
                        ? List.of(
                            LineaComprobanteInput.debito(credito.cuentaPrincipalId(), incremento),
                            LineaComprobanteInput.credito(cuentaCorto, incremento))
                        : List.of(
                            LineaComprobanteInput.credito(credito.cuentaPrincipalId(), incremento),
                            LineaComprobanteInput.debito(cuentaCorto, incremento));
                    // Dated on fecha with type ajuste; the contraparte in the description is the
                    // only per-loan text on the voucher.
                    String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                        fecha, "ajuste", "Reclasificación a corto plazo — crédito " + credito.contraparte(),
                        "finanzas", lineas);
                    long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                    try (PreparedStatement ps = conn.prepareStatement(
                            "UPDATE creditos_bancarios SET saldo_reclasificado_corto_plazo = ? WHERE id = ?")) {
                        // Stores the cumulative window total rather than the increment, which is
                        // what makes the next run subtract and repeat nothing.
                        DineroJdbc.bind(ps, 1, capitalDentroDe12Meses, dialecto);
                        ps.setString(2, credito.id());
                        ps.executeUpdate();
                    }
                    // The returned list holds one voucher id per loan actually reclassified, in
                    // the order the query returned the loans.
                    comprobantesGenerados.add(comprobanteId);
                }
                conn.commit();
                return comprobantesGenerados;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo reclasificar los créditos a corto plazo: " + e.getMessage(), e);
        }
    }

    /** Mapa código de cuenta (largo plazo) → código equivalente de corto plazo. */
    private static final Map<String, String> CUENTA_LARGO_A_CORTO = Map.of(
        "520-524", "470-479",
        "221-224", "142"
    );

    /**
     * Only loans whose estado is exactly 'vigente' are reclassified; the query sets no order.
     */
    private List<CreditoVigente> creditosVigentes(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT id, contraparte, cuenta_principal_id FROM creditos_bancarios
                WHERE entidad_id = ? AND estado = 'vigente'
                """)) {
            ps.setString(1, entidadId);
            List<CreditoVigente> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new CreditoVigente(rs.getString("id"), rs.getString("contraparte"),
                        rs.getString("cuenta_principal_id")));
                }
            }
            return resultado;
        }
    }

    /**
     * Throws if the principal account id no longer matches a row in cuentas.
     */
    private String codigoDeCuenta(Connection conn, String cuentaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT codigo FROM cuentas WHERE id = ?")) {
            ps.setString(1, cuentaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("No existe la cuenta " + cuentaId);
                }
                return rs.getString(1);
            }
        }
    }

    /**
     * Sums capital of a loan's installments due on or before limite; due dates are stored as ISO
     * text by registrarCredito, so text comparison follows date order.
     */
    private Dinero capitalConVencimientoHasta(Connection conn, String creditoId, LocalDate limite) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT capital FROM cuotas_credito WHERE credito_id = ? AND fecha_vencimiento <= ?")) {
            ps.setString(1, creditoId);
            ps.setString(2, limite.toString());
            // Starts from zero so a loan with no installments in range yields zero and is skipped
            // by the caller.
            Dinero total = Dinero.CERO;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    total = total.mas(Dinero.de(rs.getString("capital")));
                }
            }
            return total;
        }
    }

    /**
     * Reads the loan's cumulative reclassified capital saved by earlier runs of
     * reclasificarTodosACortoPlazo.
     */
    private Dinero saldoReclasificadoDe(Connection conn, String creditoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT saldo_reclasificado_corto_plazo FROM creditos_bancarios WHERE id = ?")) {
            ps.setString(1, creditoId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return DineroJdbc.leer(rs, "saldo_reclasificado_corto_plazo", dialecto);
            }
        }
    }

    /**
     * Registra una garantía (pignoración de inventario o factoraje de CXC) sobre
     * un crédito bancario. No genera comprobante contable: es un registro
     * informativo.
     */
    public String registrarGarantia(String creditoId, String tipo, String descripcion, Dinero monto, LocalDate fecha) {
        // Only the two types in TIPOS_GARANTIA_VALIDOS are accepted; the message lists them.
        if (!TIPOS_GARANTIA_VALIDOS.contains(tipo)) {
            throw new IllegalArgumentException("Tipo de garantía inválido: '" + tipo + "'. Debe ser uno de "
                + TIPOS_GARANTIA_VALIDOS + ".");
        }
        // Zero and negative amounts are rejected before any connection is opened.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto de la garantía debe ser positivo.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // Checking the loan first reports an unknown credit id with a clear message before any
            // insert is attempted.
            try (PreparedStatement existe = conn.prepareStatement("SELECT 1 FROM creditos_bancarios WHERE id = ?")) {
                existe.setString(1, creditoId);
                try (ResultSet rs = existe.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No existe el crédito " + creditoId);
                    }
                }
            }
            // The collateral's generated id is returned so callers can refer to it; no voucher is
            // created.
            String garantiaId = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO garantias_credito (id, credito_id, tipo, descripcion, monto, fecha)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, garantiaId);
                ps.setString(2, creditoId);
                ps.setString(3, tipo);
                ps.setString(4, descripcion);
                // Uses DineroJdbc with the dialect, the same way garantiasDe reads the amount
                // back.
                DineroJdbc.bind(ps, 5, monto, dialecto);
                ps.setString(6, fecha.toString());
                ps.executeUpdate();
            }
            return garantiaId;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar la garantía: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the loan's collateral ordered by date, or an empty list when it has none.
     */
    public List<Garantia> garantiasDe(String creditoId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                SELECT id, tipo, descripcion, monto, fecha FROM garantias_credito
                WHERE credito_id = ? ORDER BY fecha
                """)) {
            ps.setString(1, creditoId);
            List<Garantia> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new Garantia(rs.getString("id"), rs.getString("tipo"), rs.getString("descripcion"),
                        DineroJdbc.leer(rs, "monto", dialecto), LocalDate.parse(rs.getString("fecha").substring(0, 10))));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Allowed collateral types: inventory pledge and receivables factoring, matching the
     * registrarGarantia description.
     */
    private static final Set<String> TIPOS_GARANTIA_VALIDOS = Set.of("pignoracion_inventario", "factoraje_cxc");

    /**
     * Minimal loan data needed for reclassification: the id for queries, contraparte for the
     * voucher text and the principal account.
     */
    private record CreditoVigente(String id, String contraparte, String cuentaPrincipalId) {}

    public record Garantia(String id, String tipo, String descripcion, Dinero monto, LocalDate fecha) {}

    /**
     * One installment as returned by cronogramaDe; devengada reports whether its interest has been
     * claimed for accrual.
     */
    public record Cuota(String id, int numero, LocalDate fechaVencimiento, Dinero capital, Dinero interes, boolean devengada) {}

    /**
     * Summary row returned by listar.
     */
    public record CreditoInfo(String id, String tipo, String contraparte, Dinero monto, String estado) {}

    /**
     * Installment joined with its loan's entity and principal account, as read by buscarCuota for
     * the accrual voucher.
     */
    private record CuotaConCredito(int numero, LocalDate fechaVencimiento, Dinero interes, boolean devengada,
                                   String entidadId, String cuentaPrincipalId) {}
}
