package com.garrirex.sabal.api.finanzas;

import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Conciliación bancaria. El {@code extracto} del banco se carga tal cual viene
 * como {@code movimientos_bancarios} de origen {@code 'extracto'}. Las
 * partidas en tránsito no se almacenan aparte: se calculan a demanda a partir
 * de los movimientos todavía sin conciliar.
 */
public final class ConciliacionBancariaService {

    public record Movimiento(String id, LocalDate fecha, String descripcion, Dinero monto, String origen) {
    }

    public record LineaExtracto(LocalDate fecha, String descripcion, Dinero monto) {
    }

    private final DataSource dataSource;

    public ConciliacionBancariaService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Carga el extracto del banco, tal cual viene. */
    public void cargarExtracto(String cuentaBancariaId, List<LineaExtracto> lineas) {
        try (var conn = dataSource.getConnection();
                var ps = conn.prepareStatement(
                        """
                                INSERT INTO movimientos_bancarios (id, cuenta_bancaria_id, fecha, descripcion, monto, origen)
                                VALUES (?, ?, ?, ?, ?, 'extracto')
                                """)) {
            // An empty list runs an empty batch and inserts nothing.
            for (var l : lineas) {
                ps.setString(1, UuidV7.generar().toString());
                ps.setString(2, cuentaBancariaId);
                ps.setString(3, l.fecha().toString());
                ps.setString(4, l.descripcion());
                ps.setString(5, l.monto().toString());
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cargar el extracto: " + e.getMessage(), e);
        }
    }

    /** Marca un movimiento como conciliado. */
    public void marcarConciliado(String movimientoId) {
        try (var conn = dataSource.getConnection();
                var ps = conn.prepareStatement(
                        "UPDATE movimientos_bancarios SET conciliado = TRUE WHERE id = ?")) {
            ps.setString(1, movimientoId);
            // Zero affected rows means the id does not exist; marking an already reconciled row
            // again still counts as one row.
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("No existe el movimiento " + movimientoId);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Movimientos de la cuenta todavía sin marcar como conciliados, ordenados
     * por fecha. Se derivan de {@code movimientos_bancarios.conciliado = 0}, no
     * se almacenan aparte.
     */
    public List<Movimiento> partidasEnTransito(String cuentaBancariaId) {
        try (var conn = dataSource.getConnection();
                var ps = conn.prepareStatement(
                        """
                                SELECT id, fecha, descripcion, monto, origen FROM movimientos_bancarios
                                WHERE cuenta_bancaria_id = ? AND conciliado = FALSE ORDER BY fecha
                                """)) {
            ps.setString(1, cuentaBancariaId);
            var resultado = new ArrayList<Movimiento>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new Movimiento(rs.getString("id"),
                            LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                            rs.getString("descripcion"), Dinero.de(rs.getString("monto")),
                            rs.getString("origen")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
