package com.garrirex.sabal.api.inventarios;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.sql.DataSource;

/**
 * Inventario físico: registra lo contado y, si no coincide con el sistema,
 * genera el movimiento de inventario y el comprobante de ajuste contra la
 * cuenta de investigación.
 *
 * Si cantidadContada == existencia de sistema, NO se genera movimiento de
 * inventario ni comprobante (un conteo que cuadra no ajusta nada).
 */
public final class ConteoFisicoService {

    /**
     * Quantities are BigDecimal and the difference is counted minus system, so it is negative when
     * stock is missing.
     */
    public record ResultadoConteo(String id, BigDecimal cantidadSistema, BigDecimal cantidadContada,
                                  BigDecimal diferencia, String comprobanteId) {}

    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final InventarioService inventarioService;
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public ConteoFisicoService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        // Creates its own InventarioService on the same DataSource; the adjustment movement runs on
        // the connection of the adjustment voucher's transaction.
        this.inventarioService = new InventarioService(dataSource);
    }

    public ConteoFisicoService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /**
     * Registra el conteo físico. Si hay diferencia, genera el movimiento de
     * inventario (sobrante o faltante) y el comprobante de ajuste en la cuenta
     * de investigación. contadoPor queda en el renglón del conteo.
     */
    public ResultadoConteo registrarConteo(String entidadId, String productoId, String almacenId,
                                           LocalDate fecha, BigDecimal cantidadContada,
                                           String cuentaInvestigacionCodigo,
                                           String ejercicioId, String periodoId, String contadoPor) {
        // The system stock is read before any adjustment. That value is the one stored in
        // cantidad_sistema.
        InventarioService.Existencia existencia = inventarioService.existenciaDe(productoId, almacenId);
        BigDecimal diferencia = cantidadContada.subtract(existencia.cantidad());

        String comprobanteId = null;
        if (diferencia.signum() != 0) {
            // A missing account is refused here and an unknown one just below, both before any
            // movement is written, so neither leaves a partial adjustment.
            if (cuentaInvestigacionCodigo == null || cuentaInvestigacionCodigo.isBlank()) {
                throw new IllegalArgumentException("Hay una diferencia de " + diferencia
                        + " — indique la cuenta de investigación (332-333/555-564).");
            }
            String cuentaInventarioId;
            String cuentaInvestigacion;
            // The inventory account comes from the product. An unknown product fails here, before
            // the movement is recorded.
            try (java.sql.Connection conn = dataSource.getConnection()) {
                cuentaInventarioId = cuentaInventarioDe(conn, productoId);
                cuentaInvestigacion = CuentaLookup.exigir(conn, entidadId, cuentaInvestigacionCodigo);
            } catch (java.sql.SQLException e) {
                throw new RuntimeException(e);
            }

            // El cerrojo de existencias serializa el movimiento, que va en la transacción del
            // comprobante de ajuste: si el comprobante falla, la existencia queda como estaba.
            synchronized (InventarioService.CERROJO_EXISTENCIAS) {
                try (java.sql.Connection conn = dataSource.getConnection()) {
                    conn.setAutoCommit(false);
                    try {
                        // 1. Movimiento de inventario de ajuste
                        Dinero importe;
                        // A surplus is brought in at the current average cost, so importe = average cost ×
                        // difference. For example, 4 units at 12.50 give 50.00.
                        if (diferencia.signum() > 0) {
                            inventarioService.registrarEntrada(conn, entidadId, productoId, almacenId, "entrada_sobrante",
                                    fecha, diferencia, existencia.costoPromedio());
                            importe = existencia.costoPromedio().por(diferencia);
                        } else {
                            // A shortfall is valued at whatever cost registrarSalida reports for the outgoing
                            // quantity, passed as a positive number.
                            Dinero costoSalida = inventarioService.registrarSalida(conn, entidadId, productoId, almacenId,
                                    "salida_faltante", fecha, diferencia.abs());
                            importe = costoSalida;
                        }

                        // 2. Comprobante de ajuste: Dr inventario / Cr cuenta de investigación si sobra;
                        //    Dr cuenta de investigación / Cr inventario si falta.
                        java.util.List<LineaComprobanteInput> lineas = diferencia.signum() > 0
                                ? java.util.List.of(
                                        LineaComprobanteInput.debito(cuentaInventarioId, importe),
                                        LineaComprobanteInput.credito(cuentaInvestigacion, importe))
                                : java.util.List.of(
                                        LineaComprobanteInput.debito(cuentaInvestigacion, importe),
                                        LineaComprobanteInput.credito(cuentaInventarioId, importe));

                        comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                                fecha, "ajuste", "Ajuste por inventario físico (5.5)", "inventarios", lineas);
                        long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                        // The person who counted is also recorded as the one who posted the
                        // adjustment.
                        comprobantes.asentar(conn, comprobanteId, numero, null, contadoPor);
                        conn.commit();
                    } catch (RuntimeException | java.sql.SQLException e) {
                        conn.rollback();
                        throw e instanceof RuntimeException re ? re : new RuntimeException(e);
                    }
                } catch (java.sql.SQLException e) {
                    throw new RuntimeException("No se pudo asentar el ajuste del conteo: " + e.getMessage(), e);
                }
            }
        }

        // The count row is saved in its own connection, after the adjustment and whether or not
        // there was a difference.
        String conteoId = UuidV7.generar().toString();
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement("""
                     INSERT INTO conteos_fisicos
                         (id, entidad_id, producto_id, almacen_id, fecha, cantidad_sistema, cantidad_contada,
                          diferencia, comprobante_id, contado_por)
                     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                     """)) {
            ps.setString(1, conteoId);
            ps.setString(2, entidadId);
            ps.setString(3, productoId);
            ps.setString(4, almacenId);
            ps.setString(5, fecha.toString());
            // toPlainString keeps the stored text free of exponent notation.
            ps.setString(6, existencia.cantidad().toPlainString());
            ps.setString(7, cantidadContada.toPlainString());
            ps.setString(8, diferencia.toPlainString());
            ps.setString(9, comprobanteId);
            ps.setString(10, contadoPor);
            ps.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }

        return new ResultadoConteo(conteoId, existencia.cantidad(), cantidadContada, diferencia, comprobanteId);
    }

    private String cuentaInventarioDe(java.sql.Connection conn, String productoId) throws java.sql.SQLException {
        try (java.sql.PreparedStatement ps = conn.prepareStatement(
                "SELECT cuenta_inventario_id FROM productos WHERE id = ?")) {
            ps.setString(1, productoId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe el producto " + productoId);
                return rs.getString(1);
            }
        }
    }
}
