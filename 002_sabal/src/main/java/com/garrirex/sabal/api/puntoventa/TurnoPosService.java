/*
 * Opens and closes cash-register shifts in turnos_pos and reports their sales totals. abrirTurno
 * refuses a caja that already has a row with estado 'abierto'. reporteX and cerrarTurno both go
 * through calcularReporte, which reads the shift's opening float and sums the ventas_pos rows that
 * PosVentaService writes when a sale carries a turnoId. cerrarTurno adds the expected and counted
 * cash and their difference, and marks the row 'cerrado'.
 */
package com.garrirex.sabal.api.puntoventa;

import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Apertura y cierre de turnos de caja del punto de venta. Una caja tiene a lo sumo un turno abierto
 * a la vez; el turno agrupa las ventas registradas entre su apertura y su cierre.
 */
public final class TurnoPosService {

    private final DataSource dataSource;

    public TurnoPosService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String abrirTurno(String entidadId, String cajaId, Dinero fondoInicial, String abiertoPor) {
        try (Connection conn = dataSource.getConnection()) {
            // The open-shift check and the insert are separate statements without a transaction,
            // so they enforce one open shift per caja only when calls for a caja do not overlap.
            if (turnoAbiertoDe(conn, cajaId).isPresent()) {
                throw new IllegalStateException(
                        "Esta caja ya tiene un turno abierto. Ciérrelo antes de abrir otro.");
            }
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                            INSERT INTO turnos_pos (id, entidad_id, caja_id, fecha_apertura, fondo_inicial, abierto_por)
                            VALUES (?, ?, ?, ?, ?, ?)
                            """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, cajaId);
                // Opening and closing dates come from the system clock, not from a caller
                // argument.
                ps.setString(4, LocalDate.now().toString());
                ps.setString(5, fondoInicial.toString());
                ps.setString(6, abiertoPor);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo abrir el turno: " + e.getMessage(), e);
        }
    }

    /**
     * Empty when the caja has no open shift. If several rows were open, the first one the query
     * returns is used.
     */
    public Optional<String> turnoAbiertoDe(String cajaId) {
        try (Connection conn = dataSource.getConnection()) {
            return turnoAbiertoDe(conn, cajaId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Versión que reutiliza la conexión del llamante. */
    private Optional<String> turnoAbiertoDe(Connection conn, String cajaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM turnos_pos WHERE caja_id = ? AND estado = 'abierto'")) {
            ps.setString(1, cajaId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    /** Reporte X: totales del turno en este instante sin cerrarlo. */
    public ReporteTurno reporteX(String turnoId) {
        try (Connection conn = dataSource.getConnection()) {
            return calcularReporte(conn, turnoId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reporte Z: cierra el turno y guarda el efectivo contado contra el efectivo esperado. */
    public ReporteTurno cerrarTurno(String turnoId, Dinero saldoContadoEfectivo, String cerradoPor) {
        // A turnoId that does not exist fails inside calcularReporte with IllegalArgumentException
        // before anything is updated.
        try (Connection conn = dataSource.getConnection()) {
            ReporteTurno reporte = calcularReporte(conn, turnoId);
            // Only cash payments count toward the drawer. For example, an opening float of 100.00
            // with 250.00 in cash sales expects 350.00; a count of 340.00 gives diferencia -10.00,
            // and a count of 360.00 gives +10.00.
            Dinero saldoEsperadoEfectivo = reporte.fondoInicial().mas(reporte.totalEfectivo());
            Dinero diferencia = saldoContadoEfectivo.menos(saldoEsperadoEfectivo);
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                            UPDATE turnos_pos SET estado = 'cerrado', fecha_cierre = ?, saldo_esperado_efectivo = ?,
                                   saldo_contado_efectivo = ?, diferencia = ?, cerrado_por = ?
                            WHERE id = ? AND estado = 'abierto'
                            """)) {
                ps.setString(1, LocalDate.now().toString());
                ps.setString(2, saldoEsperadoEfectivo.toString());
                ps.setString(3, saldoContadoEfectivo.toString());
                ps.setString(4, diferencia.toString());
                ps.setString(5, cerradoPor);
                ps.setString(6, turnoId);
                // The estado = 'abierto' guard makes a second close update zero rows, so a closed
                // shift's stored figures are never overwritten. The report computed above is then
                // discarded.
                if (ps.executeUpdate() == 0) {
                    throw new IllegalStateException("El turno " + turnoId + " ya está cerrado.");
                }
            }
            // Rebuilds the report with the three cash-reconciliation fields that calcularReporte
            // leaves null.
            return new ReporteTurno(
                    reporte.turnoId(),
                    reporte.fondoInicial(),
                    reporte.cantidadVentas(),
                    reporte.totalVentas(),
                    reporte.totalEfectivo(),
                    reporte.totalBanco(),
                    reporte.totalPendiente(),
                    saldoEsperadoEfectivo,
                    saldoContadoEfectivo,
                    diferencia);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cerrar el turno: " + e.getMessage(), e);
        }
    }

    /**
     * Runs two queries on the caller's connection: first the opening float, then every ventas_pos
     * row of the shift. A shift with no sales returns zero counts and totals.
     */
    private ReporteTurno calcularReporte(Connection conn, String turnoId) throws SQLException {
        Dinero fondoInicial;
        try (PreparedStatement ps = conn.prepareStatement("SELECT fondo_inicial FROM turnos_pos WHERE id = ?")) {
            ps.setString(1, turnoId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe el turno " + turnoId);
                // Amounts are stored as text and parsed back through Dinero.de, matching the
                // toString values written on insert.
                fondoInicial = Dinero.de(rs.getString(1));
            }
        }

        int cantidad = 0;
        Dinero totalVentas = Dinero.CERO;
        Dinero totalEfectivo = Dinero.CERO;
        Dinero totalBanco = Dinero.CERO;
        Dinero totalPendiente = Dinero.CERO;
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        SELECT total_venta, total_efectivo, total_banco, total_pendiente FROM ventas_pos WHERE turno_id = ?
                        """)) {
            ps.setString(1, turnoId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // cantidadVentas counts ventas_pos rows. Each registered sale with this
                    // turnoId inserts exactly one row.
                    cantidad++;
                    totalVentas = totalVentas.mas(Dinero.de(rs.getString(1)));
                    totalEfectivo = totalEfectivo.mas(Dinero.de(rs.getString(2)));
                    totalBanco = totalBanco.mas(Dinero.de(rs.getString(3)));
                    totalPendiente = totalPendiente.mas(Dinero.de(rs.getString(4)));
                }
            }
        }
        // The last three fields are null here; only cerrarTurno fills them, so a reporteX result
        // carries no expected or counted cash.
        return new ReporteTurno(
                turnoId, fondoInicial, cantidad, totalVentas, totalEfectivo, totalBanco, totalPendiente, null, null, null);
    }

    public record ReporteTurno(
            String turnoId,
            Dinero fondoInicial,
            int cantidadVentas,
            Dinero totalVentas,
            Dinero totalEfectivo,
            Dinero totalBanco,
            Dinero totalPendiente,
            Dinero saldoEsperadoEfectivo,
            Dinero saldoContadoEfectivo,
            Dinero diferencia) {}
}
