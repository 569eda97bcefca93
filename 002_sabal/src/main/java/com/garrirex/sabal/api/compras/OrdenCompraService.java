/*
 * Manages purchase orders and their lines. crear inserts the order and its numbered lines in one
 * transaction. registrarRecepcionParcial is package-private and runs on a connection supplied by
 * the receipt service without committing. It spreads a received quantity over the order's lines
 * for one product, then sets the order estado to "cerrada" when no line is still below its ordered
 * quantity and to "parcial" otherwise. buscar and lineasDe open their own connections to read back
 * orders and lines.
 */
package com.garrirex.sabal.api.compras;

import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Orden de compra a proveedor.
 *
 * <p>El estado de la orden depende de las cantidades recibidas en sus líneas.
 */
public final class OrdenCompraService {

    private final DataSource dataSource;

    public OrdenCompraService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Crea una orden de compra con sus líneas y devuelve su id. */
    public String crear(String entidadId, String proveedorId, LocalDate fecha,
                        List<LineaOrdenInput> lineas) {
        // An empty list is rejected before a connection is opened.
        if (lineas.isEmpty()) {
            throw new IllegalArgumentException("Una orden de compra sin líneas no se puede crear.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // The order header and all its lines commit together, or the catch below rolls back
            // all of them.
            conn.setAutoCommit(false);
            try {
                String ordenId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO ordenes_compra (id, entidad_id, proveedor_id, fecha) VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, ordenId);
                    ps.setString(2, entidadId);
                    ps.setString(3, proveedorId);
                    ps.setString(4, fecha.toString());
                    ps.executeUpdate();
                }

                int linea = 1;
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO lineas_orden_compra
                            (id, orden_compra_id, linea, producto_id, cantidad_pedida, costo_unitario_estimado)
                        VALUES (?, ?, ?, ?, ?, ?)
                        """)) {
                    for (LineaOrdenInput l : lineas) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, ordenId);
                        ps.setInt(3, linea++);
                        ps.setString(4, l.productoId());
                        // The quantity is stored as plain text without an exponent, and the
                        // estimated cost with Dinero.toString; lineasDe parses them back with new
                        // BigDecimal and Dinero.de.
                        ps.setString(5, l.cantidadPedida().toPlainString());
                        ps.setString(6, l.costoUnitarioEstimado().toString());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                conn.commit();
                return ordenId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la orden de compra: " + e.getMessage(), e);
        }
    }

    /** Suma lo recibido a la línea y recalcula el estado de la orden. */
    void registrarRecepcionParcial(Connection conn, String ordenCompraId, String productoId,
                                   BigDecimal cantidadRecibida) throws SQLException {
        // Lines of this product, in line order: id, ordered and received quantity. With no
        // matching line nothing is updated.
        List<String[]> lineas = new ArrayList<>();
        // Runs on the caller's connection, so it sees quantities already updated earlier in the
        // same open transaction.
        try (PreparedStatement ps = conn.prepareStatement(
                """
                SELECT id, cantidad_pedida, cantidad_recibida FROM lineas_orden_compra
                WHERE orden_compra_id = ? AND producto_id = ? ORDER BY linea
                """)) {
            ps.setString(1, ordenCompraId);
            ps.setString(2, productoId);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    lineas.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
                }
            }
        }
        // If one product appears on several lines, the quantity fills each line up to its ordered
        // quantity in line order, and the last line takes any excess.
        BigDecimal restante = cantidadRecibida;
        // Example: a product on two lines, ordered 10 with 4 received and ordered 5 with none,
        // receiving 9. The first line's gap is 6, so it takes min(9, 6) = 6 and rises to 10,
        // leaving 3, which the last line takes. Receiving 15 would put 9 on the last line, above
        // its 5. The max with zero keeps an over-received earlier line from taking a negative
        // part.
        for (int i = 0; i < lineas.size(); i++) {
            BigDecimal cantidadPrevia = new BigDecimal(lineas.get(i)[2]);
            BigDecimal parte = i == lineas.size() - 1 ? restante
                    : restante.min(new BigDecimal(lineas.get(i)[1]).subtract(cantidadPrevia).max(BigDecimal.ZERO));
            restante = restante.subtract(parte);
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE lineas_orden_compra SET cantidad_recibida = ? WHERE id = ?")) {
                // The stored value always has three decimals with HALF_UP rounding, so 2.5 is
                // written as 2.500.
                ps.setString(1, cantidadPrevia.add(parte).setScale(3, RoundingMode.HALF_UP).toPlainString());
                ps.setString(2, lineas.get(i)[0]);
                ps.executeUpdate();
            }
        }

        // ¿Queda alguna línea pendiente? Entonces la orden sigue abierta.
        boolean completa;
        // Checks every line of the order, not only this product's, comparing as DOUBLE PRECISION.
        // COUNT(*) always returns exactly one row, so a single next() is enough.
        try (PreparedStatement ps = conn.prepareStatement(
                """
                SELECT COUNT(*) FROM lineas_orden_compra
                WHERE orden_compra_id = ? AND CAST(cantidad_recibida AS DOUBLE PRECISION) < CAST(cantidad_pedida AS DOUBLE PRECISION)
                """)) {
            ps.setString(1, ordenCompraId);
            try (var rs = ps.executeQuery()) {
                rs.next();
                completa = rs.getInt(1) == 0;
            }
        }
        // Runs even when no line matched the product, so the estado is still recalculated from the
        // lines as they stand.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE ordenes_compra SET estado = ? WHERE id = ?")) {
            ps.setString(1, completa ? "cerrada" : "parcial");
            ps.setString(2, ordenCompraId);
            ps.executeUpdate();
        }
    }

    /**
     * Only the first ten characters of fecha are parsed, which tolerates a stored time part after
     * the date.
     */
    public Optional<OrdenCompra> buscar(String ordenId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, entidad_id, proveedor_id, fecha, estado FROM ordenes_compra WHERE id = ?")) {
            ps.setString(1, ordenId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new OrdenCompra(rs.getString("id"), rs.getString("entidad_id"),
                        rs.getString("proveedor_id"), LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                        rs.getString("estado")));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lines come back in their stored line order; an unknown order gives an empty list.
     */
    public List<LineaOrdenRegistro> lineasDe(String ordenId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     """
                     SELECT producto_id, cantidad_pedida, cantidad_recibida, costo_unitario_estimado
                     FROM lineas_orden_compra WHERE orden_compra_id = ? ORDER BY linea
                     """)) {
            ps.setString(1, ordenId);
            try (var rs = ps.executeQuery()) {
                List<LineaOrdenRegistro> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new LineaOrdenRegistro(
                            rs.getString("producto_id"),
                            new BigDecimal(rs.getString("cantidad_pedida")),
                            new BigDecimal(rs.getString("cantidad_recibida")),
                            Dinero.de(rs.getString("costo_unitario_estimado"))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public record LineaOrdenInput(String productoId, BigDecimal cantidadPedida,
                                  Dinero costoUnitarioEstimado) {
    }

    /**
     * estado holds the raw stored text, including the values "parcial" and "cerrada" written by
     * registrarRecepcionParcial.
     */
    public record OrdenCompra(String id, String entidadId, String proveedorId,
                              LocalDate fecha, String estado) {
    }

    public record LineaOrdenRegistro(String productoId, BigDecimal cantidadPedida,
                                     BigDecimal cantidadRecibida, Dinero costoUnitarioEstimado) {
    }
}
