/*
 * Records advances paid to suppliers and tracks how much of each has been used. registrarAnticipo
 * opens its own connection and transaction. It posts a two-line voucher through
 * ComprobanteRepository and inserts the advance row linked to that voucher, so either all of it
 * commits or none does. aplicar instead runs on a connection the caller passes in and does not
 * commit, so the caller's transaction decides whether the new applied amount and state are kept.
 * The read methods open their own connections and rebuild each Anticipo from text columns with
 * Dinero.de.
 */
package com.garrirex.sabal.api.compras;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Anticipo a proveedor con aplicación parcial.
 *
 * <p>Flujo: {@link #registrarAnticipo} asienta un anticipo (débito 146-149
 * Anticipos a proveedores / crédito 109-119 Bancos). Después, {@link #aplicar}
 * consume parte o todo su saldo; una aplicación parcial deja el resto
 * disponible para aplicaciones posteriores.
 */
public final class AnticipoProveedorService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Built with no arguments; every call below passes the connection explicitly, so voucher work
     * runs inside the same transaction as the advance row.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public AnticipoProveedorService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    public AnticipoProveedorService(DataSource dataSource) {
        // Callers that give no dialect get Dialecto.SQLITE.
        this(dataSource, Dialecto.SQLITE);
    }

    /** Registra y asienta el anticipo entregado al proveedor; devuelve su id. */
    public String registrarAnticipo(String entidadId, String proveedorId, String ejercicioId,
                                    String periodoId, LocalDate fecha, Dinero monto,
                                    String asentadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            // Auto-commit is off so that the account lookups, voucher draft, numbering, posting
            // and advance insert form one unit that the catch below can roll back.
            conn.setAutoCommit(false);
            try {
                String cuentaAnticipos = CuentaLookup.exigir(conn, entidadId, "146-149");
                String cuentaBanco = CuentaLookup.exigir(conn, entidadId, "109-119");

                // Debit and credit carry the same monto, so the voucher balances by construction;
                // the accounts are whatever CuentaLookup.exigir returned for the two codes.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId,
                        periodoId, fecha, "diario", "Anticipo a suministrador", "compras",
                        List.of(LineaComprobanteInput.debito(cuentaAnticipos, monto),
                                LineaComprobanteInput.credito(cuentaBanco, monto)));
                // The number is requested only after the draft exists and right before posting, on
                // the same connection, so a failure later in this method rolls it back with
                // everything else.
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                String anticipoId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO anticipos_proveedor (id, entidad_id, proveedor_id, fecha, monto, comprobante_id)
                        VALUES (?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, anticipoId);
                    ps.setString(2, entidadId);
                    ps.setString(3, proveedorId);
                    // Date and amount are stored as text; buscarConConexion reads the amount back
                    // with Dinero.de, so the two formats must stay compatible.
                    ps.setString(4, fecha.toString());
                    ps.setString(5, monto.toString());
                    ps.setString(6, comprobanteId);
                    ps.executeUpdate();
                }

                conn.commit();
                return anticipoId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar el anticipo: " + e.getMessage(), e);
        }
    }

    /** Saldo todavía disponible del anticipo (monto menos lo ya aplicado). */
    public Dinero saldoPendiente(String anticipoId) {
        // Reads through buscar on a fresh connection, so it does not see applications still
        // uncommitted in another transaction. Example: monto 1000 with 250 applied gives 750.
        Anticipo a = buscar(anticipoId).orElseThrow(() -> new IllegalArgumentException(
                "No existe el anticipo " + anticipoId));
        return a.monto().menos(a.montoAplicado());
    }

    /**
     * Aplica {@code montoAAplicar} del anticipo sobre la conexión recibida,
     * sin confirmar la transacción. Actualiza el estado:
     * {@code aplicado_parcial} o {@code aplicado_total} según el saldo.
     */
    void aplicar(Connection conn, String anticipoId, Dinero montoAAplicar) throws SQLException {
        // Reads on the caller's connection, so applications made earlier in the same open
        // transaction count toward the applied total.
        Anticipo a = buscarConConexion(conn, anticipoId).orElseThrow(() -> new IllegalArgumentException(
                "No existe el anticipo " + anticipoId));
        Dinero nuevoAplicado = a.montoAplicado().mas(montoAAplicar);
        // BigDecimal compareTo ignores scale, so 1000.00 equals 1000. Example with monto 1000 and
        // 600 applied: applying 500 gives 1100 and throws; 400 gives exactly 1000 and sets
        // aplicado_total; 300 gives 900 and sets aplicado_parcial.
        if (nuevoAplicado.comoBigDecimal().compareTo(a.monto().comoBigDecimal()) > 0) {
            throw new IllegalArgumentException("El anticipo " + anticipoId + " no tiene saldo suficiente: disponible "
                    + a.monto().menos(a.montoAplicado()) + ", se pidió aplicar " + montoAAplicar + ".");
        }
        String estado = nuevoAplicado.comoBigDecimal().compareTo(a.monto().comoBigDecimal()) == 0
                ? "aplicado_total" : "aplicado_parcial";
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE anticipos_proveedor SET monto_aplicado = ?, estado = ? WHERE id = ?")) {
            ps.setString(1, nuevoAplicado.toString());
            ps.setString(2, estado);
            ps.setString(3, anticipoId);
            ps.executeUpdate();
        }
    }

    /**
     * Opens its own connection and turns SQLException into RuntimeException; an unknown id gives
     * an empty Optional rather than an exception.
     */
    public Optional<Anticipo> buscar(String anticipoId) {
        try (Connection conn = dataSource.getConnection()) {
            return buscarConConexion(conn, anticipoId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Row mapping shared by buscar and aplicar; pendientesDe repeats the same mapping, so column
     * changes must be made in both places.
     */
    private Optional<Anticipo> buscarConConexion(Connection conn, String anticipoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                SELECT id, entidad_id, proveedor_id, monto, monto_aplicado, estado
                FROM anticipos_proveedor WHERE id = ?
                """)) {
            ps.setString(1, anticipoId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new Anticipo(rs.getString("id"), rs.getString("entidad_id"),
                        rs.getString("proveedor_id"), Dinero.de(rs.getString("monto")),
                        Dinero.de(rs.getString("monto_aplicado")), rs.getString("estado")));
            }
        }
    }

    /** Anticipos de la entidad que todavía no están aplicados por completo. */
    public List<Anticipo> pendientesDe(String entidadId) {
        // Keeps every state except aplicado_total, so untouched and partly applied advances are
        // both returned; an entity with none gives an empty list.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     """
                     SELECT id, entidad_id, proveedor_id, monto, monto_aplicado, estado
                     FROM anticipos_proveedor WHERE entidad_id = ? AND estado != 'aplicado_total'
                     """)) {
            ps.setString(1, entidadId);
            try (var rs = ps.executeQuery()) {
                List<Anticipo> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new Anticipo(rs.getString("id"), rs.getString("entidad_id"),
                            rs.getString("proveedor_id"), Dinero.de(rs.getString("monto")),
                            Dinero.de(rs.getString("monto_aplicado")), rs.getString("estado")));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Amounts are Dinero and estado is the raw text stored in the table.
     */
    public record Anticipo(String id, String entidadId, String proveedorId,
                           Dinero monto, Dinero montoAplicado, String estado) {
    }
}
