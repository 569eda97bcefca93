/*
 * Builds read-only purchase reports from an entity's purchase invoices whose estado is
 * 'confirmada'. Each method runs one aggregate query that joins invoices to their lines and opens
 * and closes its own connection. It maps each result row by column position into one of the nested
 * records and rethrows SQLException as RuntimeException. Amounts are cast to DOUBLE PRECISION and
 * summed in SQL, then read with getBigDecimal, so totals come from floating-point sums rather than
 * from Dinero arithmetic.
 */
package com.garrirex.sabal.api.compras;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Reportes de compras leídos desde las facturas confirmadas.
 */
public final class CompraReporteService {

    private final DataSource dataSource;

    public CompraReporteService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Total de compras consolidado por proveedor. */
    public List<TotalPorProveedor> porProveedor(String entidadId) {
        // COUNT(DISTINCT fc.id) is needed because the join to lines repeats each invoice once per
        // line; an invoice with three lines would otherwise count as three. Invoices with no lines
        // drop out of the inner join, and the largest total comes first.
        String sql = """
                SELECT p.id, p.nombre, COUNT(DISTINCT fc.id) cantidad, SUM(CAST(l.importe AS DOUBLE PRECISION)) total
                FROM facturas_compra fc
                JOIN proveedores p ON p.id = fc.proveedor_id
                JOIN lineas_factura_compra l ON l.factura_compra_id = fc.id
                WHERE fc.entidad_id = ? AND fc.estado = 'confirmada'
                GROUP BY p.id, p.nombre ORDER BY total DESC
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                List<TotalPorProveedor> resultado = new ArrayList<>();
                while (rs.next()) {
                    // Positions 1 to 4 follow the SELECT order: id, name, invoice count and total.
                    resultado.add(new TotalPorProveedor(rs.getString(1), rs.getString(2),
                            rs.getInt(3), rs.getBigDecimal(4)));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Cantidad y total comprado por producto, a partir de las líneas de factura. */
    public List<TotalPorProducto> porProducto(String entidadId) {
        // Quantities of one product are added across all lines and invoices as plain numbers.
        // Lines whose producto_id matches no row in productos are left out by the inner join.
        String sql = """
                SELECT pr.id, pr.descripcion, SUM(CAST(l.cantidad AS DOUBLE PRECISION)) cantidad, SUM(CAST(l.importe AS DOUBLE PRECISION)) total
                FROM facturas_compra fc
                JOIN lineas_factura_compra l ON l.factura_compra_id = fc.id
                JOIN productos pr ON pr.id = l.producto_id
                WHERE fc.entidad_id = ? AND fc.estado = 'confirmada'
                GROUP BY pr.id, pr.descripcion ORDER BY total DESC
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                List<TotalPorProducto> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new TotalPorProducto(rs.getString(1), rs.getString(2),
                            rs.getBigDecimal(3), rs.getBigDecimal(4)));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Total de compras agrupado por la fecha de la factura dentro del rango. */
    public List<TotalPorPeriodo> porPeriodo(String entidadId, LocalDate desde, LocalDate hasta) {
        // BETWEEN includes both bounds, which are bound as ISO yyyy-MM-dd text. Only dates that
        // have at least one confirmed invoice with lines appear, in ascending order.
        String sql = """
                SELECT fc.fecha, COUNT(DISTINCT fc.id) cantidad, SUM(CAST(l.importe AS DOUBLE PRECISION)) total
                FROM facturas_compra fc
                JOIN lineas_factura_compra l ON l.factura_compra_id = fc.id
                WHERE fc.entidad_id = ? AND fc.estado = 'confirmada' AND fc.fecha BETWEEN ? AND ?
                GROUP BY fc.fecha ORDER BY fc.fecha
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, desde.toString());
            ps.setString(3, hasta.toString());
            try (ResultSet rs = ps.executeQuery()) {
                List<TotalPorPeriodo> resultado = new ArrayList<>();
                while (rs.next()) {
                    // The date is returned exactly as stored, as a string, not parsed.
                    resultado.add(new TotalPorPeriodo(rs.getString(1), rs.getInt(2), rs.getBigDecimal(3)));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Facturas que generan cuentas por pagar, con los días transcurridos desde su fecha. */
    public List<SaldoConAntiguedad> antiguedadSaldos(String entidadId, LocalDate hoy) {
        // Only invoices flagged generar_cxp are included. The total is the sum of the invoice's
        // lines; this query reads no payments, so it is not reduced by them.
        String sql = """
                SELECT fc.id, p.nombre, fc.fecha, SUM(CAST(l.importe AS DOUBLE PRECISION)) total
                FROM facturas_compra fc
                JOIN proveedores p ON p.id = fc.proveedor_id
                JOIN lineas_factura_compra l ON l.factura_compra_id = fc.id
                WHERE fc.entidad_id = ? AND fc.estado = 'confirmada' AND fc.generar_cxp = TRUE
                GROUP BY fc.id, p.nombre, fc.fecha ORDER BY fc.fecha
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                List<SaldoConAntiguedad> resultado = new ArrayList<>();
                while (rs.next()) {
                    // Taking the first ten characters keeps the yyyy-MM-dd part whether the stored
                    // value is a bare date or carries a time after it.
                    LocalDate fecha = LocalDate.parse(rs.getString(3).substring(0, 10));
                    // Counted from the invoice date up to hoy: an invoice dated ten days before
                    // hoy gives 10, and one dated after hoy gives a negative count.
                    long dias = ChronoUnit.DAYS.between(fecha, hoy);
                    resultado.add(new SaldoConAntiguedad(rs.getString(1), rs.getString(2), fecha,
                            rs.getBigDecimal(4), dias));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * cantidadFacturas counts distinct invoices, not lines.
     */
    public record TotalPorProveedor(String proveedorId, String nombre,
                                    int cantidadFacturas, BigDecimal total) {
    }

    public record TotalPorProducto(String productoId, String descripcion,
                                   BigDecimal cantidad, BigDecimal total) {
    }

    /**
     * fecha keeps the stored text of the invoice date.
     */
    public record TotalPorPeriodo(String fecha, int cantidadFacturas, BigDecimal total) {
    }

    /**
     * diasDeAntiguedad is measured against the hoy passed to antiguedadSaldos, not the system
     * clock.
     */
    public record SaldoConAntiguedad(String facturaCompraId, String proveedorNombre,
                                     LocalDate fecha, BigDecimal total, long diasDeAntiguedad) {
    }
}
