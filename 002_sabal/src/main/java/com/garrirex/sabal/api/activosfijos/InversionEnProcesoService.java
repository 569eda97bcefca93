/*
 * Keeps work-in-progress investments in inversiones_en_proceso and posts their accounting entries
 * through ComprobanteRepository. abrir creates the row with zero cost. registrarGasto debits the
 * investment account and subaccount, credits a counter account and adds the amount to
 * costo_acumulado. aperturarEjercicio re-posts that cost onto the subaccount once per ejercicio.
 * traspasarAActivoFijo creates the fixed asset, moves the cost out of the investment account and
 * marks the row traspasada, after which every write method rejects it. Apart from abrir, each
 * write runs through enTransaccion, so the entry, the detail row and the cost update commit or
 * roll back together.
 */
package com.garrirex.sabal.api.activosfijos;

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
 * Inversiones en proceso: obras o montajes que acumulan su costo en una cuenta de inversión (con
 * una subcuenta propia por inversión) hasta que se terminan y se traspasan a un activo fijo.
 */
public final class InversionEnProcesoService {

    /**
     * One row of inversiones_en_proceso. exigirEnProceso accepts only the estado en_proceso; the
     * transfer sets it to traspasada and fills activoFijoId.
     */
    public record InversionRegistro(String id, String entidadId, String descripcion, String cuentaId,
                                    String subcuentaId, LocalDate fechaInicio, String estado,
                                    Dinero costoAcumulado, String activoFijoId) {}

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Created here, not passed in; every call hands it the connection of the current transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    private final ActivoFijoService activos;

    public InversionEnProcesoService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        // Built on the same data source and dialect. The transfer passes it the transaction's
        // connection, so the new asset is part of the same commit or rollback.
        this.activos = new ActivoFijoService(dataSource, dialecto);
    }

    /** Abre una inversión sobre su cuenta; la subcuenta indicada se crea si aún no existe. */
    public String abrir(String entidadId, String descripcion, String cuentaCodigo, String subcuentaCodigo,
                        LocalDate fechaInicio) {
        if (descripcion == null || descripcion.isBlank()) {
            throw new IllegalArgumentException("La inversión necesita una descripción.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // An unknown account code fails in CuentaLookup.exigir. A null or blank subaccount
            // code leaves subcuenta_id null, and aperturarEjercicio then posts nothing for this
            // investment.
            String cuentaId = CuentaLookup.exigir(conn, entidadId, cuentaCodigo);
            String subcuentaId = subcuentaCodigo == null || subcuentaCodigo.isBlank()
                    ? null : asegurarSubcuenta(conn, cuentaId, subcuentaCodigo, descripcion);
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO inversiones_en_proceso
                        (id, entidad_id, descripcion, cuenta_id, subcuenta_id, fecha_inicio, costo_acumulado)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, descripcion);
                ps.setString(4, cuentaId);
                ps.setString(5, subcuentaId);
                ps.setString(6, fechaInicio.toString());
                // Money is stored as the text of a Dinero, starting from CERO, and dates as ISO
                // text; mapear reads both back from that form.
                ps.setString(7, Dinero.CERO.toString());
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo abrir la inversión: " + e.getMessage(), e);
        }
    }

    /** Carga un gasto a la inversión contra la cuenta de contrapartida; devuelve el comprobante. */
    public String registrarGasto(String inversionId, LocalDate fecha, String tipo, Dinero importe,
                                 String cuentaContrapartidaCodigo, String ejercicioId, String periodoId,
                                 String asentadoPor) {
        // Null, zero and negative amounts are rejected before any connection is opened.
        if (importe == null || !importe.esPositivo()) {
            throw new IllegalArgumentException("El importe del gasto debe ser mayor que cero.");
        }
        return enTransaccion("registrar el gasto", conn -> {
            InversionRegistro inv = exigirEnProceso(conn, inversionId);
            String contrapartida = CuentaLookup.exigir(conn, inv.entidadId(), cuentaContrapartidaCodigo);
            // The entry debits the investment account on its subcuenta, which may be null, and
            // credits the counter account for the same amount, so the entry balances.
            String comprobanteId = asentar(conn, inv.entidadId(), ejercicioId, periodoId, fecha,
                    "Gasto de inversión (" + tipo + "): " + inv.descripcion(), asentadoPor, List.of(
                            new LineaComprobanteInput(inv.cuentaId(), inv.subcuentaId(), importe, Dinero.CERO),
                            LineaComprobanteInput.credito(contrapartida, importe)));
            // Each expense is also kept as a detail row linked to the comprobante just posted.
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO gastos_inversion (id, inversion_id, fecha, tipo, importe, comprobante_id)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, UuidV7.generar().toString());
                ps.setString(2, inversionId);
                ps.setString(3, fecha.toString());
                ps.setString(4, tipo);
                ps.setString(5, importe.toString());
                ps.setString(6, comprobanteId);
                ps.executeUpdate();
            }
            // The new cost is the value read at the start of this transaction plus the amount. For
            // example, an accumulated 1000 and an expense of 250 store 1250.
            actualizar(conn, inversionId, "UPDATE inversiones_en_proceso SET costo_acumulado = ? WHERE id = ?",
                    inv.costoAcumulado().mas(importe).toString());
            return comprobanteId;
        });
    }

    /** Termina la inversión: da de alta el activo por el costo acumulado y salda la cuenta de inversión. */
    public String traspasarAActivoFijo(String inversionId, String codigoInterno, String descripcion,
                                       String cuentaActivoDestinoCodigo, String cuentaDepreciacionCodigo,
                                       int vidaUtilMeses, LocalDate fecha, String ejercicioId, String periodoId,
                                       String asentadoPor) {
        return enTransaccion("traspasar la inversión", conn -> {
            InversionRegistro inv = exigirEnProceso(conn, inversionId);
            // An investment with no accumulated cost cannot be transferred, so no zero-value asset
            // is created.
            if (!inv.costoAcumulado().esPositivo()) {
                throw new IllegalStateException("La inversión no tiene costo acumulado que traspasar.");
            }
            // The asset is registered at the full accumulated cost with the string inversion among
            // its arguments. Because it receives this transaction's connection, a failure in the
            // entry below undoes the asset too.
            String activoId = activos.darDeAlta(conn, new ActivoFijoService.SolicitudAlta(inv.entidadId(),
                    codigoInterno, descripcion, cuentaActivoDestinoCodigo, cuentaDepreciacionCodigo, fecha,
                    inv.costoAcumulado(), vidaUtilMeses, false, null, null, null, null, "inversion",
                    Dinero.CERO, null, false));
            // The destination account is resolved again here because the transfer entry needs its
            // id, not its code.
            String cuentaActivo = CuentaLookup.exigir(conn, inv.entidadId(), cuentaActivoDestinoCodigo);
            // Debits the asset account and credits the investment account on its subcuenta by the
            // whole cost, reversing what registrarGasto accumulated. For example, a cost of 1250
            // gives a debit of 1250 on the asset and a credit of 1250 on the subaccount.
            asentar(conn, inv.entidadId(), ejercicioId, periodoId, fecha,
                    "Traspaso a activo fijo: " + inv.descripcion(), asentadoPor, List.of(
                            LineaComprobanteInput.debito(cuentaActivo, inv.costoAcumulado()),
                            new LineaComprobanteInput(inv.cuentaId(), inv.subcuentaId(), Dinero.CERO,
                                    inv.costoAcumulado())));
            // Once the row is traspasada, exigirEnProceso refuses it, so no further expense,
            // opening or transfer is possible. costo_acumulado keeps its last value.
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE inversiones_en_proceso SET estado = 'traspasada', activo_fijo_id = ? WHERE id = ?")) {
                ps.setString(1, activoId);
                ps.setString(2, inversionId);
                ps.executeUpdate();
            }
            return activoId;
        });
    }

    /**
     * Al abrir un ejercicio nuevo, el asiento de apertura trae el saldo de la cuenta de inversión sin
     * su subcuenta; esto lo devuelve a la subcuenta de la inversión, una sola vez por ejercicio.
     */
    public void aperturarEjercicio(String inversionId, LocalDate fecha, String ejercicioId, String periodoId,
                                   String asentadoPor) {
        enTransaccion("aperturar la inversión", conn -> {
            InversionRegistro inv = exigirEnProceso(conn, inversionId);
            // ejercicio_apertura_id holds the last ejercicio opened. Calling again with the same
            // ejercicioId fails, while a different ejercicioId is allowed.
            if (ejercicioId.equals(ejercicioApertura(conn, inversionId))) {
                throw new IllegalStateException("La inversión ya fue aperturada en este ejercicio.");
            }
            // Nothing is posted when there is no subcuenta or the cost is zero, but the ejercicio
            // is still recorded, so the call cannot be repeated. With a cost of 1250, the entry
            // debits the account on its subcuenta by 1250 and credits the same account by 1250
            // through credito, which takes no subcuenta.
            if (inv.subcuentaId() != null && inv.costoAcumulado().esPositivo()) {
                asentar(conn, inv.entidadId(), ejercicioId, periodoId, fecha,
                        "Apertura de inversión en proceso: " + inv.descripcion(), asentadoPor, List.of(
                                new LineaComprobanteInput(inv.cuentaId(), inv.subcuentaId(), inv.costoAcumulado(),
                                        Dinero.CERO),
                                LineaComprobanteInput.credito(inv.cuentaId(), inv.costoAcumulado())));
            }
            actualizar(conn, inversionId, "UPDATE inversiones_en_proceso SET ejercicio_apertura_id = ? WHERE id = ?",
                    ejercicioId);
            // Returns null only because Trabajo must produce a value.
            return null;
        });
    }

    /**
     * Reads without a transaction, ordered by start date and then by id as a tie-break.
     */
    public List<InversionRegistro> listar(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(SELECT + " WHERE entidad_id = ? ORDER BY fecha_inicio, id")) {
            ps.setString(1, entidadId);
            List<InversionRegistro> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(mapear(rs));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar las inversiones: " + e.getMessage(), e);
        }
    }

    /**
     * The column order here is what mapear reads by position, so adding a column means changing
     * both.
     */
    private static final String SELECT = "SELECT id, entidad_id, descripcion, cuenta_id, subcuenta_id, fecha_inicio, "
            + "estado, costo_acumulado, activo_fijo_id FROM inversiones_en_proceso";

    /**
     * Reads by position following SELECT. fecha_inicio must be ISO text and costo_acumulado text
     * that Dinero.de accepts, as abrir and the updates write them.
     */
    private InversionRegistro mapear(ResultSet rs) throws SQLException {
        return new InversionRegistro(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                rs.getString(5), LocalDate.parse(rs.getString(6)), rs.getString(7),
                Dinero.de(rs.getString(8)), rs.getString(9));
    }

    /**
     * An unknown id throws IllegalArgumentException and a transferred investment throws
     * IllegalStateException. Inside enTransaccion, either one rolls back the connection before
     * reaching the caller.
     */
    private InversionRegistro exigirEnProceso(Connection conn, String inversionId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(SELECT + " WHERE id = ?")) {
            ps.setString(1, inversionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la inversión " + inversionId);
                }
                InversionRegistro inv = mapear(rs);
                if (!"en_proceso".equals(inv.estado())) {
                    throw new IllegalStateException("La inversión ya fue traspasada a activo fijo.");
                }
                return inv;
            }
        }
    }

    /**
     * Returns null when the row is missing or no ejercicio has been recorded yet, so the first
     * opening always passes the check.
     */
    private String ejercicioApertura(Connection conn, String inversionId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ejercicio_apertura_id FROM inversiones_en_proceso WHERE id = ?")) {
            ps.setString(1, inversionId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Posts an entry in three steps: insert a draft of type diario with origin activos_fijos, take
     * the next number for the entity and ejercicio, then mark it posted under that number by
     * asentadoPor. Everything happens on the given connection, so a rollback also removes the
     * entry.
     */
    private String asentar(Connection conn, String entidadId, String ejercicioId, String periodoId, LocalDate fecha,
                           String concepto, String asentadoPor, List<LineaComprobanteInput> lineas) throws SQLException {
        String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                fecha, "diario", concepto, "activos_fijos", lineas);
        long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
        comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
        return comprobanteId;
    }

    /**
     * Reuses the subcuenta with this code under the account if one exists. Otherwise it creates
     * one named after the investment description, with obligatoria set to FALSE. Two investments
     * given the same code therefore share one subcuenta.
     */
    private String asegurarSubcuenta(Connection conn, String cuentaId, String codigo, String nombre) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM subcuentas WHERE cuenta_id = ? AND codigo = ?")) {
            ps.setString(1, cuentaId);
            ps.setString(2, codigo);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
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
    }

    /**
     * Runs an update with two placeholders: the first is the new value and the second the
     * investment id, so any SQL passed in must keep that order.
     */
    private void actualizar(Connection conn, String inversionId, String sql, String valor) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, valor);
            ps.setString(2, inversionId);
            ps.executeUpdate();
        }
    }

    /**
     * Work that runs inside one transaction; it receives the shared connection and may throw
     * SQLException for enTransaccion to handle.
     */
    private interface Trabajo<T> {
        T ejecutar(Connection conn) throws SQLException;
    }

    /**
     * Turns off auto-commit, runs the work and commits. On a RuntimeException or SQLException,
     * including one from commit, it rolls back and rethrows. Runtime errors keep their type, while
     * SQL errors are wrapped in a plain RuntimeException without the action text. Only failures to
     * get the connection, change auto-commit or roll back reach the outer catch, which adds accion
     * to the message.
     */
    private <T> T enTransaccion(String accion, Trabajo<T> trabajo) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                T resultado = trabajo.ejecutar(conn);
                conn.commit();
                return resultado;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo " + accion + ": " + e.getMessage(), e);
        }
    }
}
