/*
 * Records tools and implements, each with an acquisition value, an accumulated wear value and a
 * wear account, and posts their monthly wear to accounting. registrarDesgaste reads the item
 * through buscar, caps the cuotaMensual installment at the remaining balance, then in one
 * transaction re-checks the stored accumulated value, posts a journal voucher through
 * ComprobanteRepository, raises valor_desgastado and logs a movimientos_desgaste_util row.
 * darDeBaja sets the estado value that registrarDesgaste rejects, and buscar and listarPorEntidad
 * build Util records through mapear.
 */
package com.garrirex.sabal.api.inventarios;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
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
import java.util.Optional;

import javax.sql.DataSource;

public final class UtilYHerramientaService {

    private final DataSource dataSource;
    /**
     * Only used when inserting the draft voucher, where ComprobanteRepository receives it.
     */
    private final Dialecto dialecto;
    /**
     * One repository per service, created here rather than passed in.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public UtilYHerramientaService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    public UtilYHerramientaService(DataSource dataSource) {
        // Without an explicit dialect, SQLite is assumed.
        this(dataSource, Dialecto.SQLITE);
    }

    public String darDeAlta(String entidadId, String codigo, String descripcion,
                            String custodio, String cuentaDesgasteCodigo,
                            Dinero valorAdquisicion, LocalDate fechaAlta) {
        try (Connection conn = dataSource.getConnection()) {
            // The wear account code is resolved to its id before the insert, so the row stores the
            // id.
            String cuentaDesgasteId = CuentaLookup.exigir(conn, entidadId, cuentaDesgasteCodigo);
            String id = UuidV7.generar().toString();
            // valor_desgastado and estado are not in this insert, so their starting values come
            // from the table definition.
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO utiles_herramientas
                        (id, entidad_id, codigo, descripcion, custodio, cuenta_desgaste_id, valor_adquisicion, fecha_alta)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, descripcion);
                ps.setString(5, custodio);
                ps.setString(6, cuentaDesgasteId);
                ps.setString(7, valorAdquisicion.toString());
                ps.setString(8, fechaAlta.toString());
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo dar de alta el útil/herramienta: " + e.getMessage(), e);
        }
    }

    /**
     * Registra el desgaste del mes. La cuota mensual es valor de adquisición / 24,
     * pero nunca supera el saldo pendiente: en el ultimo mes se carga solo lo que
     * falte, segun el acumulado de este mismo registro.
     */
    public String registrarDesgaste(String utilId, String entidadId, String ejercicioId,
                                    String periodoId, LocalDate fecha, String cuentaGastoCodigo,
                                    String asentadoPor) {
        // The item is read outside the transaction that writes the new accumulated value; the
        // transaction locks the row and rejects the call if that value changed in between.
        Util util = buscar(utilId)
                .orElseThrow(() -> new IllegalArgumentException("No existe el útil " + utilId));
        // A retired item is refused before any installment is computed or any connection is
        // opened.
        if ("dado_de_baja".equals(util.estado())) {
            throw new IllegalStateException("El útil " + utilId + " ya está dado de baja.");
        }
        Dinero desgasteMensual = cuotaMensual(util);
        Dinero saldoDisponible = util.valorAdquisicion().menos(util.valorDesgastado());
        // Example: a 1000.00 item has installments of 41.67; after 23 of them 958.41 is
        // accumulated, the balance 41.59 is below 41.67, so the last month charges 41.59.
        Dinero cuota = desgasteMensual.comoBigDecimal().compareTo(saldoDisponible.comoBigDecimal()) > 0
                ? saldoDisponible : desgasteMensual;
        // When nothing remains, the capped installment is zero or less and the call fails instead
        // of posting an empty voucher.
        if (!cuota.esPositivo()) {
            throw new IllegalStateException("El útil " + utilId + " ya está totalmente desgastado.");
        }

        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE utiles_herramientas SET valor_desgastado = valor_desgastado WHERE id = ?")) {
                    ps.setString(1, utilId);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT valor_desgastado FROM utiles_herramientas WHERE id = ?")) {
                    ps.setString(1, utilId);
                    try (ResultSet rs = ps.executeQuery()) {
                        // compareTo ignores scale, so "10.0" and "10.00" count as equal; a row
                        // that has disappeared is treated as a change too.
                        if (!rs.next() || Dinero.de(rs.getString(1)).comoBigDecimal()
                                .compareTo(util.valorDesgastado().comoBigDecimal()) != 0) {
                            throw new IllegalStateException("El desgaste del útil " + utilId
                                    + " cambió durante el registro.");
                        }
                    }
                }
                String cuentaGasto = CuentaLookup.exigir(conn, entidadId, cuentaGastoCodigo);
                List<LineaComprobanteInput> lineas = List.of(
                        LineaComprobanteInput.debito(cuentaGasto, cuota),
                        LineaComprobanteInput.credito(util.cuentaDesgasteId(), cuota));
                // The draft, its number and its posting all run on this connection, inside the
                // same transaction as the updates below.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto,
                        entidadId, ejercicioId, periodoId, fecha, "diario",
                        "Desgaste de útil/herramienta " + util.codigo(),
                        "inventarios", lineas);
                // The number is requested only after the draft exists, and posting uses it
                // together with the given asentadoPor.
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE utiles_herramientas SET valor_desgastado = ? WHERE id = ?")) {
                    // The new total is computed from the value read before the transaction, which
                    // was checked against the locked row above.
                    ps.setString(1, util.valorDesgastado().mas(cuota).toString());
                    ps.setString(2, utilId);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO movimientos_desgaste_util (id, util_id, fecha, monto, comprobante_id)
                        VALUES (?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, UuidV7.generar().toString());
                    ps.setString(2, utilId);
                    ps.setString(3, fecha.toString());
                    // The movement amount equals the installment and points to the voucher just
                    // posted, linking the two records.
                    ps.setString(4, cuota.toString());
                    ps.setString(5, comprobanteId);
                    ps.executeUpdate();
                }
                conn.commit();
                // The voucher id is returned only after the commit succeeds.
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                // Any failure, including in voucher posting, rolls back the lock update, voucher,
                // new total and movement together.
                conn.rollback();
                throw (e instanceof RuntimeException re) ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar el desgaste: " + e.getMessage(), e);
        }
    }

    /** 24 cuotas mensuales iguales, redondeadas al centavo. */
    private Dinero cuotaMensual(Util util) {
        // Example: 1000.00 / 24 = 41.666..., rounded HALF_UP to 41.67; over 24 months the last
        // capped installment absorbs the rounding.
        return Dinero.de(util.valorAdquisicion().comoBigDecimal()
                .divide(new BigDecimal("24"), 2, RoundingMode.HALF_UP));
    }

    /** Baja formal: ya no admite asientos de desgaste. NO mueve el acumulado. */
    public void darDeBaja(String utilId) {
        // Only the state changes; the acquisition and accumulated values stay as they are.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE utiles_herramientas SET estado = 'dado_de_baja' WHERE id = ?")) {
            ps.setString(1, utilId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An unknown id yields Optional.empty, which registrarDesgaste turns into
     * IllegalArgumentException.
     */
    public Optional<Util> buscar(String utilId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, entidad_id, codigo, descripcion, custodio, cuenta_desgaste_id,
                            valor_adquisicion, valor_desgastado, estado
                     FROM utiles_herramientas WHERE id = ?
                     """)) {
            ps.setString(1, utilId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapear(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rows come sorted by codigo; an entity with no items gives an empty list.
     */
    public List<Util> listarPorEntidad(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, entidad_id, codigo, descripcion, custodio, cuenta_desgaste_id,
                            valor_adquisicion, valor_desgastado, estado
                     FROM utiles_herramientas WHERE entidad_id = ? ORDER BY codigo
                     """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                List<Util> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(mapear(rs));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both queries select exactly the columns read here; money columns are parsed from text
     * through Dinero.de.
     */
    private Util mapear(ResultSet rs) throws SQLException {
        return new Util(rs.getString("id"), rs.getString("entidad_id"), rs.getString("codigo"),
                rs.getString("descripcion"), rs.getString("custodio"), rs.getString("cuenta_desgaste_id"),
                Dinero.de(rs.getString("valor_adquisicion")),
                Dinero.de(rs.getString("valor_desgastado")),
                rs.getString("estado"));
    }

    public record Util(String id, String entidadId, String codigo, String descripcion,
                       String custodio, String cuentaDesgasteId, Dinero valorAdquisicion,
                       Dinero valorDesgastado, String estado) {
    }

}
