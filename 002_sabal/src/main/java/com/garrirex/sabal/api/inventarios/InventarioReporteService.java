/*
 * Builds read-only inventory reports; each method opens its own connection, runs one query and
 * maps the rows into a list of result records. Quantities and amounts are read as text and parsed
 * into BigDecimal or Dinero, while the SQL stock filter casts cantidad to REAL.
 * existenciasPorAlmacen values current stock, and kardexDe rebuilds a running balance from the
 * movements. ociosos and lentoMovimiento scan an entity's positive existencias rows against a
 * reference date supplied by the caller rather than the clock.
 */
package com.garrirex.sabal.api.inventarios;

import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Reportes de inventarios: existencias por almacén, kárdex por producto,
 * productos ociosos y de lento movimiento.
 */
public final class InventarioReporteService {

    public record LineaExistencia(String codigo, String descripcion, BigDecimal cantidad,
                                   Dinero costoPromedio, Dinero valorTotal) {}

    /**
     * cantidad is signed, positive for entries and negative for exits; saldo is the running
     * balance after that movement.
     */
    public record LineaKardex(LocalDate fecha, String tipo, BigDecimal cantidad, Dinero costoUnitario,
                               BigDecimal saldo) {}

    public record ProductoOcioso(String codigo, String descripcion, BigDecimal cantidad,
                                  LocalDate ultimoMovimiento, long diasSinMovimiento) {}

    private final DataSource dataSource;

    public InventarioReporteService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Only rows with positive quantity are listed, ordered by product code; valorTotal is computed
     * here, e.g. 12.5 units at 4.00 give 50.00.
     */
    public List<LineaExistencia> existenciasPorAlmacen(String almacenId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT p.codigo, p.descripcion, e.cantidad, e.costo_promedio
                     FROM existencias e JOIN productos p ON p.id = e.producto_id
                     WHERE e.almacen_id = ? AND CAST(e.cantidad AS REAL) > 0
                     ORDER BY p.codigo
                     """)) {
            ps.setString(1, almacenId);
            List<LineaExistencia> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal cantidad = new BigDecimal(rs.getString("cantidad"));
                    Dinero costoPromedio = Dinero.de(rs.getString("costo_promedio"));
                    resultado.add(new LineaExistencia(rs.getString("codigo"), rs.getString("descripcion"),
                            cantidad, costoPromedio, costoPromedio.por(cantidad)));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Kárdex con saldo corrido. */
    public List<LineaKardex> kardexDe(String productoId, String almacenId) {
        // Ordering by fecha and then id gives same-day movements a fixed order, so the running
        // balance is reproducible.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT fecha, tipo, cantidad, costo_unitario FROM movimientos_inventario
                     WHERE producto_id = ? AND almacen_id = ? ORDER BY fecha, id
                     """)) {
            ps.setString(1, productoId);
            ps.setString(2, almacenId);
            List<LineaKardex> resultado = new ArrayList<>();
            // The balance starts at zero and comes from the movements alone, not from the
            // existencias table.
            BigDecimal saldo = BigDecimal.ZERO;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tipo = rs.getString("tipo");
                    BigDecimal cantidad = new BigDecimal(rs.getString("cantidad"));
                    // Any tipo starting with entrada adds and every other tipo subtracts; an
                    // entrada of 10 then a salida of 4 give lines +10 (saldo 10) and -4 (saldo 6).
                    boolean esEntrada = tipo.startsWith("entrada");
                    saldo = esEntrada ? saldo.add(cantidad) : saldo.subtract(cantidad);
                    // Only the first ten characters of fecha are parsed, so a stored timestamp
                    // yields just its date part.
                    resultado.add(new LineaKardex(
                            LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                            tipo, esEntrada ? cantidad : cantidad.negate(),
                            Dinero.de(rs.getString("costo_unitario")), saldo));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Productos ociosos: existencia > 0 sin ningún movimiento de inventario en
     * los últimos diasUmbral días, respecto a hoy. Los que nunca tuvieron
     * movimiento se reportan con -1 días sin movimiento.
     */
    public List<ProductoOcioso> ociosos(String entidadId, LocalDate hoy, int diasUmbral) {
        // The correlated subquery takes the latest movement date for the same product and almacen,
        // so each almacen holding stock is judged separately and may add its own result.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT p.id, p.codigo, p.descripcion, e.almacen_id, e.cantidad,
                            (SELECT MAX(m.fecha) FROM movimientos_inventario m
                             WHERE m.producto_id = p.id AND m.almacen_id = e.almacen_id) AS ultimo_movimiento
                     FROM existencias e JOIN productos p ON p.id = e.producto_id
                     WHERE p.entidad_id = ? AND CAST(e.cantidad AS REAL) > 0
                     """)) {
            ps.setString(1, entidadId);
            List<ProductoOcioso> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ultimoMovimientoStr = rs.getString("ultimo_movimiento");
                    LocalDate ultimoMovimiento = ultimoMovimientoStr == null
                            ? null : LocalDate.parse(ultimoMovimientoStr.substring(0, 10));
                    // Long.MAX_VALUE marks a product never moved, so it always passes the
                    // threshold and is reported as -1. A last movement 45 days before hoy with
                    // diasUmbral 30 is reported with 45; one at 20 days is skipped.
                    long dias = ultimoMovimiento == null
                            ? Long.MAX_VALUE
                            : java.time.temporal.ChronoUnit.DAYS.between(ultimoMovimiento, hoy);
                    if (dias >= diasUmbral) {
                        resultado.add(new ProductoOcioso(rs.getString("codigo"), rs.getString("descripcion"),
                                new BigDecimal(rs.getString("cantidad")), ultimoMovimiento,
                                dias == Long.MAX_VALUE ? -1 : dias));
                    }
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * coberturaMeses is null when the product had no exits in the window.
     */
    public record ProductoLentoMovimiento(String codigo, String descripcion, BigDecimal existencia,
                                           BigDecimal coberturaMeses) {}

    /**
     * Productos de lento movimiento: cuántos meses duraría la existencia actual
     * al ritmo de salidas de los últimos mesesHistoria meses
     * (cobertura = existencia / consumoMensualPromedio). Se reportan los que
     * superan coberturaUmbralMeses o no tuvieron salidas en el periodo.
     */
    public List<ProductoLentoMovimiento> lentoMovimiento(String entidadId, LocalDate hoy,
                                                         int mesesHistoria, BigDecimal coberturaUmbralMeses) {
        // The window runs from hoy minus mesesHistoria months to hoy, both ends inclusive in the
        // query's comparisons.
        LocalDate desde = hoy.minusMonths(mesesHistoria);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT p.codigo, p.descripcion, e.almacen_id, e.cantidad AS existencia,
                            (SELECT COALESCE(SUM(CAST(m.cantidad AS DOUBLE PRECISION)), 0) FROM movimientos_inventario m
                             WHERE m.producto_id = p.id AND m.almacen_id = e.almacen_id
                               AND m.tipo LIKE 'salida_%' AND m.fecha >= ? AND m.fecha <= ?) AS total_salidas
                     FROM existencias e JOIN productos p ON p.id = e.producto_id
                     WHERE p.entidad_id = ? AND CAST(e.cantidad AS REAL) > 0
                     """)) {
            // Parameter order follows the SQL text: the subquery's two dates come before the
            // entity filter.
            ps.setString(1, desde.toString());
            ps.setString(2, hoy.toString());
            ps.setString(3, entidadId);
            List<ProductoLentoMovimiento> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal existencia = new BigDecimal(rs.getString("existencia"));
                    // Only tipos matching salida_% are summed; the SQL total arrives as a double
                    // and becomes a BigDecimal through its decimal string.
                    double totalSalidas = rs.getDouble("total_salidas");
                    // mesesHistoria must be nonzero or this division throws ArithmeticException.
                    // Example: 30 units out over 6 months give 5.000000 a month, so a stock of 40
                    // covers 8.00 months and is reported when the threshold is 6.
                    BigDecimal consumoMensualPromedio = BigDecimal.valueOf(totalSalidas)
                            .divide(BigDecimal.valueOf(mesesHistoria), 6, java.math.RoundingMode.HALF_UP);

                    // No exits means no finite coverage, so it is null and the product is always
                    // reported.
                    BigDecimal coberturaMeses = consumoMensualPromedio.signum() == 0
                            ? null
                            : existencia.divide(consumoMensualPromedio, 2, java.math.RoundingMode.HALF_UP);

                    boolean esLento = coberturaMeses == null || coberturaMeses.compareTo(coberturaUmbralMeses) > 0;
                    if (esLento) {
                        resultado.add(new ProductoLentoMovimiento(rs.getString("codigo"), rs.getString("descripcion"),
                                existencia, coberturaMeses));
                    }
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
