package com.garrirex.sabal.api.puntoventa;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.inventarios.InventarioService;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Registro de una venta completa del punto de venta. Da salida al inventario por cada línea y genera
 * el asiento contable que documenta la venta como un solo comprobante tipo diario.
 *
 * <p>Cada medio de pago debita una cuenta de Activo (efectivo/banco/cuentas por cobrar), el total
 * acredita Ventas y, solo si la venta tiene costo, se debita Costo y se acredita cada cuenta de
 * Inventario.
 */
public final class PosVentaService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final InventarioService inventarioService;
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public PosVentaService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.inventarioService = new InventarioService(dataSource);
    }

    public PosVentaService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    public enum TipoMedioPago {
        COBRO_EFECTIVO,
        COBRO_BANCO,
        PENDIENTE_COBRO
    }

    // =========================================================================
    // Registro de una venta
    // =========================================================================

    public record LineaVentaInput(String productoId, BigDecimal cantidad, Dinero precioUnitario) {}

    public record PagoInput(TipoMedioPago tipo, Dinero monto) {}

    public String registrarVenta(
            String entidadId,
            String ejercicioId,
            String periodoId,
            String almacenId,
            LocalDate fecha,
            List<LineaVentaInput> lineas,
            List<PagoInput> pagos,
            String vendedor) {
        return registrarVenta(entidadId, ejercicioId, periodoId, almacenId, fecha, lineas, pagos, vendedor,
                null, null);
    }

    /** {@code turnoId} se usa para el reporte de cierre del turno; puede ser {@code null} si la venta no pasa por un turno. */
    public String registrarVenta(
            String entidadId,
            String ejercicioId,
            String periodoId,
            String almacenId,
            LocalDate fecha,
            List<LineaVentaInput> lineas,
            List<PagoInput> pagos,
            String vendedor,
            String turnoId) {
        return registrarVenta(entidadId, ejercicioId, periodoId, almacenId, fecha, lineas, pagos, vendedor,
                turnoId, null);
    }

    /**
     * {@code rolQueRegistra}: solo un vendedor ({@code "vendedor"}), el propietario ({@code "propietario"}),
     * un contador ({@code "contador"}) o el Administrador de sistema ({@code "administrador_sistema"})
     * puede registrar una venta con una fecha de procesamiento distinta de "hoy". Cualquier otro
     * operador solo puede capturar ventas con fecha del sistema. {@code null} significa que no se
     * restringe nada.
     */
    private static final Set<String> ROLES_CON_CAMBIO_DE_FECHA =
            Set.of("vendedor", "propietario", "contador", "administrador_sistema");

    public String registrarVenta(
            String entidadId,
            String ejercicioId,
            String periodoId,
            String almacenId,
            LocalDate fecha,
            List<LineaVentaInput> lineas,
            List<PagoInput> pagos,
            String vendedor,
            String turnoId,
            String rolQueRegistra) {
        if (lineas.isEmpty()) {
            throw new IllegalArgumentException("Una venta sin líneas no se puede registrar.");
        }
        if (pagos.isEmpty()) {
            throw new IllegalArgumentException("Una venta sin medios de pago no se puede registrar.");
        }
        // The date check applies only when a role is given; the shorter overloads pass null and
        // skip it.
        if (rolQueRegistra != null
                && !fecha.equals(LocalDate.now())
                && !ROLES_CON_CAMBIO_DE_FECHA.contains(rolQueRegistra)) {
            throw new IllegalStateException(
                    "Su rol no está autorizado a capturar una venta con una fecha de procesamiento distinta de hoy.");
        }

        Dinero totalVenta = Dinero.CERO;
        for (LineaVentaInput l : lineas) {
            // Worked example: lines 2 × 10.00 and 1 × 5.50 give a total of 25.50, which the
            // payments must match exactly.
            totalVenta = totalVenta.mas(l.precioUnitario().por(l.cantidad()));
        }

        Dinero totalPagos = Dinero.CERO;
        for (PagoInput p : pagos) {
            totalPagos = totalPagos.mas(p.monto());
        }

        // Equality on Dinero is strict, so payments of 25.49 against 25.50 are rejected instead of
        // leaving an unbalanced entry.
        if (!totalVenta.equals(totalPagos)) {
            throw new IllegalStateException(
                    "La suma de los medios de pago (" + totalPagos + ") no coincide con el total de la venta ("
                            + totalVenta + ").");
        }

        // El cerrojo de existencias serializa las salidas, que van en la transacción del asiento:
        // si el asiento falla, la mercancía vuelve con el rollback.
        synchronized (InventarioService.CERROJO_EXISTENCIAS) {
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    Dinero costoTotal = Dinero.CERO;
                    Map<String, Dinero> costoPorCuentaInventario = new LinkedHashMap<>();
                    for (LineaVentaInput l : lineas) {
                        Dinero costoLinea = inventarioService.registrarSalida(
                                conn, entidadId, l.productoId(), almacenId, "salida_venta", fecha, l.cantidad());
                        costoTotal = costoTotal.mas(costoLinea);
                        // El costo se agrega por cuenta de inventario, de modo que el asiento lleva un solo
                        // crédito por cuenta en vez de una línea por producto. Worked example: two
                        // products on account A costing 3.00 and 4.00 and one on B costing 2.00 give
                        // credits A 7.00 and B 2.00; LinkedHashMap keeps first-seen order.
                        costoPorCuentaInventario.merge(cuentaInventarioDe(conn, l.productoId()), costoLinea, Dinero::mas);
                    }

                    List<LineaComprobanteInput> lineasComprobante = new ArrayList<>();

                    // Every payment becomes its own debit, even when two share a type and therefore
                    // the same account.
                    for (PagoInput p : pagos) {
                        String cuentaCobro = switch (p.tipo()) {
                            case COBRO_EFECTIVO -> CuentaLookup.exigir(conn, entidadId, "101-108");
                            case COBRO_BANCO -> CuentaLookup.exigir(conn, entidadId, "109-119");
                            case PENDIENTE_COBRO -> CuentaLookup.exigir(conn, entidadId, "135-139");
                        };
                        lineasComprobante.add(LineaComprobanteInput.debito(cuentaCobro, p.monto()));
                    }

                    String cuentaVentas = CuentaLookup.exigir(conn, entidadId, "900-913");
                    lineasComprobante.add(LineaComprobanteInput.credito(cuentaVentas, totalVenta));

                    // With zero cost no Cost or Inventory lines are written, keeping the entry
                    // balanced with only receipts against sales.
                    if (costoTotal.esPositivo()) {
                        String cuentaCosto = CuentaLookup.exigir(conn, entidadId, "814-817");
                        lineasComprobante.add(LineaComprobanteInput.debito(cuentaCosto, costoTotal));
                        costoPorCuentaInventario.forEach((cuentaInv, importe) ->
                                lineasComprobante.add(LineaComprobanteInput.credito(cuentaInv, importe)));
                    }

                    String comprobanteId = comprobantes.insertarBorrador(
                            conn,
                            dialecto,
                            entidadId,
                            ejercicioId,
                            periodoId,
                            fecha,
                            "diario",
                            "Venta de Punto de Venta",
                            "punto_venta",
                            lineasComprobante);
                    // The number is taken and the entry posted inside the same transaction as the
                    // draft, so a rollback leaves no posted entry behind.
                    long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, vendedor);

                    // Only sales made within a shift get a ventas_pos row; a null or blank turnoId
                    // leaves the sale out of every shift report.
                    if (turnoId != null && !turnoId.isBlank()) {
                        Dinero totalEfectivo = Dinero.CERO;
                        Dinero totalBanco = Dinero.CERO;
                        Dinero totalPendiente = Dinero.CERO;
                        for (PagoInput p : pagos) {
                            switch (p.tipo()) {
                                case COBRO_EFECTIVO -> totalEfectivo = totalEfectivo.mas(p.monto());
                                case COBRO_BANCO -> totalBanco = totalBanco.mas(p.monto());
                                case PENDIENTE_COBRO -> totalPendiente = totalPendiente.mas(p.monto());
                            }
                        }
                        try (PreparedStatement ps = conn.prepareStatement(
                                """
                                        INSERT INTO ventas_pos
                                            (id, turno_id, comprobante_id, fecha, total_venta, total_efectivo, total_banco, total_pendiente)
                                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                                        """)) {
                            ps.setString(1, UuidV7.generar().toString());
                            ps.setString(2, turnoId);
                            ps.setString(3, comprobanteId);
                            ps.setString(4, fecha.toString());
                            ps.setString(5, totalVenta.toString());
                            ps.setString(6, totalEfectivo.toString());
                            ps.setString(7, totalBanco.toString());
                            ps.setString(8, totalPendiente.toString());
                            ps.executeUpdate();
                        }
                    }

                    conn.commit();
                    return comprobanteId;
                } catch (RuntimeException | SQLException e) {
                    conn.rollback();
                    throw e instanceof RuntimeException re ? re : new RuntimeException(e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("No se pudo registrar la venta: " + e.getMessage(), e);
            }
        }
    }

    /** Cuenta de inventario configurada para el producto. */
    private String cuentaInventarioDe(Connection conn, String productoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT cuenta_inventario_id FROM productos WHERE id = ?")) {
            ps.setString(1, productoId);
            try (ResultSet rs = ps.executeQuery()) {
                // Assumes the product exists: the result of next() is ignored, so a missing
                // product fails on reading the row instead of returning null.
                rs.next();
                return rs.getString(1);
            }
        }
    }
}
