/*
 * Records a goods receipt from a supplier and posts it to inventory in a single transaction on one
 * connection. registrar inserts the receipt header and its numbered lines. When an order id is
 * given it updates that purchase order's received quantities through OrdenCompraService, and then
 * it records one InventarioService entry per line before committing. Both helper services are
 * built here on the same DataSource, but registrar calls only their methods that take the open
 * connection, so a failure anywhere rolls back the receipt, the order changes and the inventory
 * entries together.
 */
package com.garrirex.sabal.api.compras;

import com.garrirex.sabal.api.inventarios.InventarioService;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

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
 * Informe de recepción de mercancía de un proveedor y su entrada a inventario.
 *
 * <p>Cada línea recibida genera una entrada de inventario con su costo
 * unitario. Si el informe corresponde a una orden de compra, se actualizan
 * las cantidades recibidas y el estado de la orden.
 */
public final class InformeRecepcionService {

    private final DataSource dataSource;
    private final InventarioService inventarioService;
    private final OrdenCompraService ordenCompraService;

    public InformeRecepcionService(DataSource dataSource) {
        this.dataSource = dataSource;
        this.inventarioService = new InventarioService(dataSource);
        this.ordenCompraService = new OrdenCompraService(dataSource);
    }

    /**
     * Registra el informe de recepción y lo aplica a inventario.
     *
     * @param ordenCompraId orden cuya recepción se está informando, o {@code null}
     */
    public String registrar(String entidadId, String proveedorId, String ordenCompraId,
                            LocalDate fecha, List<LineaRecepcionInput> lineas) {
        // An empty list is rejected before any connection is opened, so nothing is written.
        if (lineas.isEmpty()) {
            throw new IllegalArgumentException("Un informe de recepción sin líneas no se puede crear.");
        }
        // Declared outside the try blocks so it can be returned after the connection closes; that
        // return is reached only after a successful commit.
        String informeId = null;
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                informeId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO informes_recepcion (id, entidad_id, proveedor_id, orden_compra_id, fecha)
                        VALUES (?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, informeId);
                    ps.setString(2, entidadId);
                    ps.setString(3, proveedorId);
                    ps.setString(4, ordenCompraId);
                    ps.setString(5, fecha.toString());
                    ps.executeUpdate();
                }

                // Lines are numbered from 1 in input order, and lineasDe sorts by this number to
                // give them back in the same order.
                int linea = 1;
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO lineas_informe_recepcion
                            (id, informe_recepcion_id, linea, producto_id, almacen_id, cantidad_recibida, costo_unitario)
                        VALUES (?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    for (LineaRecepcionInput l : lineas) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, informeId);
                        ps.setInt(3, linea++);
                        ps.setString(4, l.productoId());
                        ps.setString(5, l.almacenId());
                        // toPlainString avoids exponent notation, so a quantity such as 1E+2 is
                        // stored as "100"; lineasDe parses it back with new BigDecimal.
                        ps.setString(6, l.cantidad().toPlainString());
                        ps.setString(7, l.costoUnitario().toString());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                // With no order id, the receipt only affects inventory. Each line is sent
                // separately, so a product listed twice is added to the order twice, and the order
                // state is recalculated after each call.
                if (ordenCompraId != null) {
                    for (LineaRecepcionInput l : lineas) {
                        ordenCompraService.registrarRecepcionParcial(conn, ordenCompraId,
                                l.productoId(), l.cantidad());
                    }
                }

                // Aplica a inventario en la misma transacción que el informe: si una entrada
                // falla, no queda ni el informe ni ninguna de las entradas.
                for (LineaRecepcionInput l : lineas) {
                    // Every line becomes an entry of type entrada_compra dated with the receipt
                    // date and valued at the line's unit cost.
                    inventarioService.registrarEntrada(conn, entidadId, l.productoId(), l.almacenId(),
                            "entrada_compra", fecha, l.cantidad(), l.costoUnitario());
                }
                conn.commit();
            } catch (RuntimeException | SQLException e) {
                // Rollback on the shared connection undoes the header, lines, order updates and
                // inventory entries together before the exception is rethrown unchecked.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar la recepción: " + e.getMessage(), e);
        }
        return informeId;
    }

    /**
     * Opens its own connection; an unknown receipt id gives an empty list.
     */
    public List<LineaRecepcionRegistro> lineasDe(String informeRecepcionId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     """
                     SELECT producto_id, almacen_id, cantidad_recibida, costo_unitario
                     FROM lineas_informe_recepcion WHERE informe_recepcion_id = ? ORDER BY linea
                     """)) {
            ps.setString(1, informeRecepcionId);
            try (ResultSet rs = ps.executeQuery()) {
                List<LineaRecepcionRegistro> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new LineaRecepcionRegistro(
                            rs.getString("producto_id"), rs.getString("almacen_id"),
                            new BigDecimal(rs.getString("cantidad_recibida")),
                            Dinero.de(rs.getString("costo_unitario"))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * cantidad is stored with toPlainString and costoUnitario with Dinero.toString.
     */
    public record LineaRecepcionInput(String productoId, String almacenId,
                                      BigDecimal cantidad, Dinero costoUnitario) {
    }

    public record LineaRecepcionRegistro(String productoId, String almacenId,
                                         BigDecimal cantidad, Dinero costoUnitario) {
    }
}
