package com.garrirex.sabal.api.facturacion;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.ComprobanteService;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.inventarios.InventarioService;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Ciclo de vida de una factura: nace en {@code borrador} (editable, sin efecto
 * contable), pasa a {@code emitida} al asentarse su comprobante — en la misma
 * emisión se descarga el inventario de las líneas vinculadas a un producto — y
 * después solo puede anularse por nota de crédito, recibir notas de débito o
 * registrar devoluciones.
 *
 * <p>Una factura puede emitirse en una moneda distinta al CUP indicando la
 * moneda y su tasa de cambio; sin ellas se emite en CUP.
 */
public final class FacturaService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final ClienteRepository clientes = new ClienteRepository();
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    private final InventarioService inventarioService;

    public FacturaService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.inventarioService = new InventarioService(dataSource);
    }

    public FacturaService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /** Forma de pago de la factura: decide la cuenta de débito al emitir ({@link #emitir}). */
    public enum TipoPago {
        /** Se cobra en el momento: débito a la cuenta de efectivo. */
        CONTADO,
        /** Queda como cuenta por cobrar al cliente. */
        CREDITO
    }

    /** Línea de entrada para crear un borrador: sin importe, lo calcula el servicio. */
    public record LineaFacturaInput(
            String descripcion,
            BigDecimal cantidad,
            Dinero precioUnitario,
            String productoId,
            String almacenId) {

        /** Línea de servicio, sin producto de inventario. */
        public LineaFacturaInput(String descripcion, BigDecimal cantidad, Dinero precioUnitario) {
            this(descripcion, cantidad, precioUnitario, null, null);
        }
    }

    /**
     * Qué línea de la factura original se devuelve, y en qué cantidad. La
     * cantidad no puede superar lo aún no devuelto de esa línea.
     */
    public record DevolucionLineaInput(String lineaFacturaId, BigDecimal cantidad) {}

    /** Datos de una factura registrada, listos para imprimirla. */
    public record DatosFacturaImpresa(
            String nombreEmisor,
            String nitEmisor,
            String reeupEmisor,
            String nombreReceptor,
            String nitReceptor,
            String numero,
            String serie,
            LocalDate fecha,
            List<LineaFacturaRegistro> lineas,
            Dinero subtotal,
            Dinero impuesto,
            Dinero total,
            String moneda,
            String tasaCambio) {}

    /** Una línea de una factura ya creada, tal como está guardada. */
    public record LineaFacturaRegistro(
            String id,
            String descripcion,
            BigDecimal cantidad,
            Dinero precioUnitario,
            Dinero importe,
            String productoId,
            String almacenId,
            BigDecimal cantidadDevueltaPrevia) {}

    /** Crea una factura en borrador con sus líneas, en una sola transacción. */
    public String crearBorrador(String entidadId, String clienteId, LocalDate fecha, List<LineaFacturaInput> lineas) {
        if (lineas.isEmpty()) {
            throw new IllegalArgumentException("Una factura sin líneas no se puede crear.");
        }

        try (Connection conn = dataSource.getConnection()) {
            // The factura and its lines are committed together. A failed line leaves no header
            // without lines.
            conn.setAutoCommit(false);
            try {
                String facturaId = UuidV7.generar().toString();
                insertarFactura(conn, facturaId, entidadId, clienteId, fecha, "borrador", null, null);
                insertarLineas(conn, facturaId, lineas);
                conn.commit();
                return facturaId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                // SQLException is wrapped unchecked. RuntimeException is rethrown as is, after the
                // rollback.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la factura: " + e.getMessage(), e);
        }
    }

    private void insertarFactura(
            Connection conn,
            String facturaId,
            String entidadId,
            String clienteId,
            LocalDate fecha,
            String estado,
            String notaCreditoDe,
            String notaDebitoDe) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                INSERT INTO facturas (id, entidad_id, cliente_id, fecha, estado, nota_credito_de, nota_debito_de)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, facturaId);
            ps.setString(2, entidadId);
            ps.setString(3, clienteId);
            ps.setString(4, fecha.toString());
            ps.setString(5, estado);
            ps.setString(6, notaCreditoDe);
            ps.setString(7, notaDebitoDe);
            ps.executeUpdate();
        }
    }

    private void insertarLineas(Connection conn, String facturaId, List<LineaFacturaInput> lineas) throws SQLException {
        // The line number starts at 1 and follows the list order. lineasDe uses it to return the
        // lines in that same order.
        int linea = 1;
        try (PreparedStatement ps = conn.prepareStatement(
                """
                INSERT INTO lineas_factura
                    (id, factura_id, linea, descripcion, cantidad, precio_unitario, importe, producto_id, almacen_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            for (LineaFacturaInput l : lineas) {
                // A product line without a warehouse could not be discharged at emission. It is
                // rejected here, and the whole draft is rolled back.
                if (l.productoId() != null && l.almacenId() == null) {
                    throw new IllegalArgumentException(
                            "La línea \"" + l.descripcion() + "\" referencia un producto pero no indica el almacén.");
                }
                // The amount is fixed when the draft is created. Emission adds up these stored
                // amounts and does not recalculate them from price × quantity.
                Dinero importe = l.precioUnitario().por(l.cantidad());
                ps.setString(1, UuidV7.generar().toString());
                ps.setString(2, facturaId);
                ps.setInt(3, linea++);
                ps.setString(4, l.descripcion());
                ps.setString(5, l.cantidad().toPlainString());
                ps.setString(6, l.precioUnitario().toString());
                ps.setString(7, importe.toString());
                ps.setString(8, l.productoId());
                ps.setString(9, l.almacenId());
                // All lines are inserted in a single batch. A failure in any line stops the batch
                // and the caller rolls back.
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Convierte un borrador en su asiento contable permanente y descarga el
     * inventario de las líneas que referencian un producto. {@code tipoPago}
     * decide la cuenta de débito (efectivo o cuentas por cobrar). Usa las
     * cuentas configuradas para la entidad ({@link #configurarCuentas}) o, si
     * no las hay, la cuenta del rango correspondiente del plan.
     *
     * <p>Equivale a {@link #emitir(String, String, String, String, TipoPago, String, BigDecimal, String, BigDecimal)}
     * sin impuesto, en CUP y sin tasa de cambio.
     */
    public String emitir(
            String facturaId,
            String ejercicioId,
            String periodoId,
            String serie,
            TipoPago tipoPago,
            String asentadoPor) {
        return emitir(facturaId, ejercicioId, periodoId, serie, tipoPago, asentadoPor, BigDecimal.ZERO, null, null);
    }

    /**
     * Igual que {@link #emitir(String, String, String, String, TipoPago, String)}
     * pero acepta una tasa de impuesto, una moneda y una tasa de cambio frente
     * al CUP.
     *
     * <p>{@code tasaImpuesto} es el porcentaje que se liquida sobre el
     * subtotal ({@code 0} o {@code null}: sin impuesto). Si falta {@code moneda}
     * o {@code tasaCambio}, la factura se contabiliza con tasa 1; la tasa
     * indica cuántos CUP equivale una unidad de la moneda.
     */
    public String emitir(
            String facturaId,
            String ejercicioId,
            String periodoId,
            String serie,
            TipoPago tipoPago,
            String asentadoPor,
            BigDecimal tasaImpuesto,
            String moneda,
            BigDecimal tasaCambio) {
        // El cerrojo de existencias serializa los movimientos de inventario.
        synchronized (InventarioService.CERROJO_EXISTENCIAS) {
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    Factura factura = buscarFactura(conn, facturaId)
                            .orElseThrow(() -> new IllegalArgumentException("No existe la factura " + facturaId));
                    // Emitting an invoice twice would post a second entry and discharge stock
                    // twice. Only the 'borrador' state lets emission proceed.
                    if (!"borrador".equals(factura.estado())) {
                        throw new IllegalStateException("Solo una factura en borrador se puede emitir.");
                    }
                    ClienteRepository.Cliente cliente = clientes.buscar(conn, factura.clienteId())
                            .orElseThrow(() -> new IllegalStateException("La factura referencia un cliente inexistente."));

                    // Un emisor sin NIT no puede emitir facturas.
                    exigirNitDelEmisor(conn, factura.entidadId());

                    // Un cliente persona jurídica necesita NIT; una persona
                    // natural puede omitirlo.
                    if (cliente.esPersonaJuridica() && (cliente.nit() == null || cliente.nit().isBlank())) {
                        throw new IllegalStateException(
                                "No se puede emitir la factura: el cliente es una entidad (persona jurídica) "
                                        + "y no tiene NIT configurado. Una persona natural sí puede omitirlo (4.5).");
                    }

                    List<LineaFacturaRegistro> lineas = lineasDe(conn, facturaId);

                    // Sin moneda y tasa explícitas, la factura se contabiliza
                    // exactamente por el importe de sus líneas.
                    BigDecimal factorCambio = moneda != null && tasaCambio != null ? tasaCambio : BigDecimal.ONE;

                    // Subtotal e impuesto se calculan en la moneda de la
                    // operación y se convierten a CUP al asentar.
                    Dinero subtotalOperacion = Dinero.CERO;
                    for (LineaFacturaRegistro l : lineas) {
                        subtotalOperacion = subtotalOperacion.mas(l.importe());
                    }
                    // Zero and negative subtotals are both rejected. This covers lines with
                    // negative prices that cancel out the rest.
                    if (subtotalOperacion.esCero() || subtotalOperacion.esNegativo()) {
                        throw new IllegalStateException("El importe total de la factura debe ser positivo.");
                    }
                    // The tax is computed in the operation currency, before conversion. This
                    // stored operation-currency value is the one written to impuesto_total below.
                    Dinero impuestoOperacion =
                            calcularImpuesto(subtotalOperacion, tasaImpuesto);

                    // Example: a subtotal of 100.00 at a rate of 24 posts 2400.00 CUP to sales. A
                    // tax of 10.00 posts 240.00, so the debit is 2640.00.
                    Dinero subtotalBase = subtotalOperacion.por(factorCambio);
                    Dinero impuestoBase = impuestoOperacion.por(factorCambio);
                    Dinero totalBase = subtotalBase.mas(impuestoBase);

                    // Costo de lo vendido: lo devuelve la salida de inventario
                    // de cada línea con producto, sin conversión de moneda.
                    Dinero costoTotalBase = Dinero.CERO;
                    Map<String, Dinero> costoPorCuentaInventario = new LinkedHashMap<>();
                    // The exit runs on the same connection and transaction. If anything after this
                    // fails, the rollback also undoes the stock discharge.
                    for (LineaFacturaRegistro l : lineas) {
                        if (l.productoId() == null) continue;
                        // The returned cost is already in CUP, so the exchange factor is not
                        // applied to it.
                        Dinero costoLinea = inventarioService.registrarSalida(
                                conn, factura.entidadId(), l.productoId(), l.almacenId(), "salida_venta",
                                factura.fecha(), l.cantidad());
                        costoTotalBase = costoTotalBase.mas(costoLinea);
                        // El costo se acredita en la cuenta de inventario de
                        // cada producto descargado.
                        String cuentaInv = cuentaInventarioDe(conn, l.productoId());
                        // Several lines of products sharing one inventory account end up as a
                        // single credit. LinkedHashMap keeps the entry lines in first-appearance
                        // order.
                        costoPorCuentaInventario.merge(cuentaInv, costoLinea, Dinero::mas);
                    }

                    ConfiguracionFacturacion config = configuracionDe(conn, factura.entidadId());

                    // La cuenta de ingresos configurada depende de si la
                    // factura es solo de servicios o incluye bienes.
                    boolean hayBienes = lineas.stream().anyMatch(l -> l.productoId() != null);
                    boolean haySoloServicios = lineas.stream().allMatch(l -> l.productoId() == null);

                    // The ranges are resolved from the entity's chart of accounts.
                    // CuentaLookup.exigir is used because emission cannot go ahead without a debit
                    // account.
                    String cuentaDebito = tipoPago == TipoPago.CONTADO
                            ? CuentaLookup.exigir(conn, factura.entidadId(), "101-108")
                            : CuentaLookup.exigir(conn, factura.entidadId(), "135-139");

                    List<LineaComprobanteInput> lineasComprobante = new ArrayList<>();
                    // The single debit is the full total, including tax. The credits below (sales
                    // plus tax) add up to the same amount. The cost debit matches the sum of its
                    // inventory credits.
                    lineasComprobante.add(LineaComprobanteInput.debito(cuentaDebito, totalBase));

                    // A configured account is used only when it matches the invoice type. A mixed
                    // or goods invoice without a goods account falls back to the 900-913 range,
                    // even if a services account is configured.
                    String cuentaVentas = haySoloServicios && config.cuentaIngresoServicios() != null
                            ? config.cuentaIngresoServicios()
                            : hayBienes && !haySoloServicios && config.cuentaIngresoBienes() != null
                                    ? config.cuentaIngresoBienes()
                                    : CuentaLookup.exigir(conn, factura.entidadId(), "900-913");
                    lineasComprobante.add(LineaComprobanteInput.credito(cuentaVentas, subtotalBase));

                    // El impuesto se acredita en su propia cuenta, separada de
                    // la de ventas.
                    if (impuestoBase.esPositivo()) {
                        String cuentaImpuesto = CuentaLookup.exigir(conn, factura.entidadId(), "805-809");
                        lineasComprobante.add(LineaComprobanteInput.credito(cuentaImpuesto, impuestoBase));
                    }

                    // Service-only invoices produce no cost lines. Goods with zero cost produce
                    // none either, because only a positive cost is posted.
                    if (costoTotalBase.esPositivo()) {
                        String cuentaCosto = config.cuentaCostoBienes() != null
                                ? config.cuentaCostoBienes()
                                : CuentaLookup.exigir(conn, factura.entidadId(), "814-817");
                        lineasComprobante.add(LineaComprobanteInput.debito(cuentaCosto, costoTotalBase));
                        // Un abono por cada cuenta de inventario, con su
                        // importe exacto.
                        costoPorCuentaInventario.forEach((cuentaInv, importe) ->
                                lineasComprobante.add(LineaComprobanteInput.credito(cuentaInv, importe)));
                    }

                    // The entry is created as a draft and posted on the same connection. A failure
                    // in either step rolls back the whole emission.
                    String comprobanteId = comprobantes.insertarBorrador(
                            conn, dialecto, factura.entidadId(), ejercicioId, periodoId,
                            factura.fecha(), "diario", "Factura de venta a " + cliente.nombre(),
                            "facturacion", lineasComprobante);
                    // The entry number is taken inside the open transaction, just before posting.
                    long numero = comprobantes.siguienteNumero(conn, factura.entidadId(), ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                    // The invoice number is MAX+1 within the (entity, series) pair. It is read in
                    // the same transaction as the update that stores it.
                    long numeroFactura = siguienteNumeroFactura(conn, factura.entidadId(), serie);
                    try (PreparedStatement ps = conn.prepareStatement(
                            """
                            UPDATE facturas SET estado = 'emitida', numero = ?, serie = ?, comprobante_id = ?,
                                moneda = ?, tasa_cambio = ?, impuesto_total = ? WHERE id = ?
                            """)) {
                        ps.setLong(1, numeroFactura);
                        ps.setString(2, serie);
                        ps.setString(3, comprobanteId);
                        // A null currency is stored as "CUP". The rate is stored only if it was
                        // provided, even when the currency is missing.
                        ps.setString(4, moneda != null ? moneda : "CUP");
                        ps.setString(5, tasaCambio != null ? tasaCambio.toPlainString() : null);
                        // impuesto_total holds the tax in the operation currency, not in CUP.
                        // datosParaImprimir adds it as is to the line subtotal.
                        ps.setString(6, impuestoOperacion.toString());
                        ps.setString(7, facturaId);
                        ps.executeUpdate();
                    }

                    conn.commit();
                    return comprobanteId;
                } catch (RuntimeException | SQLException e) {
                    conn.rollback();
                    throw e instanceof RuntimeException re ? re : new RuntimeException(e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("No se pudo emitir la factura: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Calcula el impuesto sobre el subtotal agregado, no línea a línea, para
     * redondear una sola vez.
     */
    private Dinero calcularImpuesto(Dinero subtotal, BigDecimal tasaImpuesto) {
        if (tasaImpuesto == null || tasaImpuesto.signum() == 0) {
            return Dinero.CERO;
        }
        // The percentage becomes a fraction with 6 decimals. For example, 16 becomes 0.160000, and
        // on a subtotal of 250.00 that gives 40.00. Rates with more decimals are rounded HALF_UP
        // at this step.
        BigDecimal fraccion = tasaImpuesto.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
        return subtotal.por(fraccion);
    }

    /**
     * Exige que la entidad emisora tenga NIT. Un NIT en blanco se trata igual
     * que uno ausente.
     */
    private void exigirNitDelEmisor(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT nit FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing entity is an argument error. An entity without a NIT is a state error.
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe la entidad " + entidadId);
                }
                String nit = rs.getString(1);
                if (nit == null || nit.isBlank()) {
                    throw new IllegalStateException(
                            "No se puede emitir la factura: la entidad emisora no tiene NIT configurado (4.5). "
                                    + "Configúrelo en Sabal Base antes de facturar.");
                }
            }
        }
    }

    private ConfiguracionFacturacion configuracionDe(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                SELECT cuenta_ingreso_bienes_id, cuenta_ingreso_servicios_id, cuenta_costo_bienes_id,
                       cuenta_resultado_cambiario_id
                FROM configuracion_facturacion WHERE entidad_id = ?
                """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // With no configuration row, every account is null, so each emission falls back to
                // the plan ranges.
                if (!rs.next()) {
                    return new ConfiguracionFacturacion(null, null, null, null);
                }
                return new ConfiguracionFacturacion(
                        rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
            }
        }
    }

    /**
     * Configura qué cuenta usa la entidad para cada tipo de ingreso y costo al
     * emitir facturas. Cualquiera puede ser {@code null}; en ese caso la
     * emisión usa la cuenta del rango 900-913 o 814-817 del plan.
     */
    public void configurarCuentas(
            String entidadId,
            String cuentaIngresoBienesId,
            String cuentaIngresoServiciosId,
            String cuentaCostoBienesId,
            String cuentaResultadoCambiarioId) {
        // This is an upsert per entity. Each call overwrites all four accounts, so passing null
        // clears a previously configured account.
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO configuracion_facturacion
                            (entidad_id, cuenta_ingreso_bienes_id, cuenta_ingreso_servicios_id, cuenta_costo_bienes_id,
                             cuenta_resultado_cambiario_id)
                        VALUES (?, ?, ?, ?, ?)
                        ON CONFLICT (entidad_id) DO UPDATE SET
                            cuenta_ingreso_bienes_id = excluded.cuenta_ingreso_bienes_id,
                            cuenta_ingreso_servicios_id = excluded.cuenta_ingreso_servicios_id,
                            cuenta_costo_bienes_id = excluded.cuenta_costo_bienes_id,
                            cuenta_resultado_cambiario_id = excluded.cuenta_resultado_cambiario_id
                        """)) {
            ps.setString(1, entidadId);
            ps.setString(2, cuentaIngresoBienesId);
            ps.setString(3, cuentaIngresoServiciosId);
            ps.setString(4, cuentaCostoBienesId);
            ps.setString(5, cuentaResultadoCambiarioId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo guardar la configuración de facturación: " + e.getMessage(), e);
        }
    }

    /**
     * Anula una factura emitida: rectifica su comprobante con un contraasiento,
     * devuelve al almacén lo vendido y aún no devuelto, y registra la nota de
     * crédito que lo documenta.
     *
     * <p>Devuelve el id de la nueva nota de crédito.
     */
    public String anularPorNotaCredito(String facturaId, String serieNotaCredito, String asentadoPor) {
        final Factura factura;
        try (Connection conn = dataSource.getConnection()) {
            // The factura is read and its state checked on a short connection, outside the
            // transaction that records the note.
            factura = buscarFactura(conn, facturaId)
                    .orElseThrow(() -> new IllegalArgumentException("No existe la factura " + facturaId));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (!"emitida".equals(factura.estado())) {
            throw new IllegalStateException("Solo una factura emitida se puede anular por nota de crédito.");
        }

        // El comprobante original ya está asentado: corregirlo exige un
        // contraasiento.
        ComprobanteService comprobanteService = new ComprobanteService(dataSource, dialecto);
        // rectificar commits its counter-entry separately. From here on, a failure leaves that
        // entry posted, as the final error message reports.
        String contraasientoId = comprobanteService.rectificar(factura.comprobanteId(), LocalDate.now(), asentadoPor);

        // El contraasiento ya quedó asentado en su propia transacción; lo que
        // sigue no lo deshace si falla.
        try (Connection conn = dataSource.getConnection()) {
            // The invoice is marked 'anulada' at once, in autocommit, so that it cannot be annulled
            // again over the counter-entry already posted.
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE facturas SET estado = 'anulada' WHERE id = ?")) {
                ps.setString(1, facturaId);
                ps.executeUpdate();
            }
            conn.setAutoCommit(false);
            try {
                // Lo vendido y aún no devuelto reingresa al costo promedio vigente, como en una
                // devolución: el contraasiento ya devolvió su costo a la cuenta de inventario.
                for (LineaFacturaRegistro l : lineasDe(conn, facturaId)) {
                    BigDecimal pendiente = l.cantidad().subtract(l.cantidadDevueltaPrevia());
                    if (l.productoId() != null && pendiente.signum() > 0) {
                        inventarioService.registrarEntrada(conn, factura.entidadId(), l.productoId(), l.almacenId(),
                                "entrada_devolucion_cliente", LocalDate.now(), pendiente,
                                inventarioService.existenciaDe(l.productoId(), l.almacenId()).costoPromedio());
                    }
                }

                String notaCreditoId = UuidV7.generar().toString();
                // The credit note uses the same per-(entity, series) numbering as invoices. With a
                // series shared with invoices, it continues that sequence.
                long numeroNota = siguienteNumeroFactura(conn, factura.entidadId(), serieNotaCredito);
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO facturas
                            (id, entidad_id, cliente_id, numero, serie, fecha, estado, comprobante_id, nota_credito_de)
                        VALUES (?, ?, ?, ?, ?, ?, 'emitida', ?, ?)
                        """)) {
                    ps.setString(1, notaCreditoId);
                    ps.setString(2, factura.entidadId());
                    ps.setString(3, factura.clienteId());
                    ps.setLong(4, numeroNota);
                    ps.setString(5, serieNotaCredito);
                    // The note and its counter-entry carry today's date, not the date of the
                    // original invoice.
                    ps.setString(6, LocalDate.now().toString());
                    // The note is born 'emitida' and points to the counter-entry. It has no lines
                    // of its own.
                    ps.setString(7, contraasientoId);
                    ps.setString(8, facturaId);
                    ps.executeUpdate();
                }
                conn.commit();
                return notaCreditoId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("La factura quedó anulada y el contraasiento " + contraasientoId
                    + " asentado, pero no se pudo registrar el documento de nota de crédito: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Emite una nota de débito sobre una factura emitida por un importe
     * adicional: acredita la cuenta de ventas y carga a efectivo o a cuentas
     * por cobrar según {@code tipoPago}.
     */
    public String emitirNotaDebito(
            String facturaOriginalId,
            LocalDate fecha,
            String ejercicioId,
            String periodoId,
            String serieNotaDebito,
            List<LineaFacturaInput> lineasAdicionales,
            TipoPago tipoPago,
            String asentadoPor) {
        if (lineasAdicionales.isEmpty()) {
            throw new IllegalArgumentException("Una nota de débito sin líneas no se puede emitir.");
        }

        final Factura original;
        try (Connection conn = dataSource.getConnection()) {
            original = buscarFactura(conn, facturaOriginalId)
                    .orElseThrow(() -> new IllegalArgumentException("No existe la factura " + facturaOriginalId));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (!"emitida".equals(original.estado())) {
            throw new IllegalStateException("Solo se puede emitir una nota de débito sobre una factura emitida.");
        }

        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                Dinero total = Dinero.CERO;
                for (LineaFacturaInput l : lineasAdicionales) {
                    // The total is calculated from the input lines with the same formula
                    // insertarLineas uses. The entry amount therefore matches the stored line
                    // amounts.
                    total = total.mas(l.precioUnitario().por(l.cantidad()));
                }
                if (total.esCero() || total.esNegativo()) {
                    throw new IllegalStateException("El importe de la nota de débito debe ser positivo.");
                }

                String cuentaDebito = tipoPago == TipoPago.CONTADO
                        ? CuentaLookup.exigir(conn, original.entidadId(), "101-108")
                        : CuentaLookup.exigir(conn, original.entidadId(), "135-139");
                // The debit note always credits the 900-913 range. It does not consult the
                // entity's configured accounts.
                String cuentaVentas = CuentaLookup.exigir(conn, original.entidadId(), "900-913");
                String comprobanteId = comprobantes.insertarBorrador(
                        conn, dialecto, original.entidadId(), ejercicioId, periodoId, fecha,
                        "diario", "Nota de débito sobre factura " + facturaOriginalId, "facturacion",
                        List.of(
                                LineaComprobanteInput.debito(cuentaDebito, total),
                                LineaComprobanteInput.credito(cuentaVentas, total)));
                long numero = comprobantes.siguienteNumero(conn, original.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                String notaDebitoId = UuidV7.generar().toString();
                long numeroNota = siguienteNumeroFactura(conn, original.entidadId(), serieNotaDebito);
                // The note is inserted as a draft with its lines and switched to 'emitida' within
                // the same transaction. From outside, it is only ever seen emitted.
                insertarFactura(conn, notaDebitoId, original.entidadId(), original.clienteId(), fecha,
                        "borrador", null, facturaOriginalId);
                insertarLineas(conn, notaDebitoId, lineasAdicionales);
                // Currency, exchange rate and tax are not set here, so the note keeps the column
                // defaults.
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE facturas SET estado = 'emitida', numero = ?, serie = ?, comprobante_id = ? WHERE id = ?")) {
                    ps.setLong(1, numeroNota);
                    ps.setString(2, serieNotaDebito);
                    ps.setString(3, comprobanteId);
                    ps.setString(4, notaDebitoId);
                    ps.executeUpdate();
                }

                conn.commit();
                return notaDebitoId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo emitir la nota de débito: " + e.getMessage(), e);
        }
    }

    /**
     * Registra la devolución total o parcial de líneas de una factura emitida.
     * Cada línea se devuelve en su propia cantidad (ver
     * {@link DevolucionLineaInput}); la mercancía reingresa al inventario al
     * costo promedio vigente y se asienta un comprobante de ajuste que revierte
     * la venta y el costo. Devuelve el id de ese comprobante.
     *
     * @throws IllegalArgumentException si alguna línea no pertenece a la
     *     factura o pide más unidades de las aún disponibles para devolver.
     */
    public String registrarDevolucion(
            String facturaId,
            String ejercicioId,
            String periodoId,
            List<DevolucionLineaInput> devoluciones,
            String motivo,
            String asentadoPor) {
        if (devoluciones.isEmpty()) {
            throw new IllegalArgumentException("Una devolución sin líneas no se puede registrar.");
        }

        final Factura factura;
        final List<LineaFacturaRegistro> lineasOriginales;
        final BigDecimal factorCambio;
        final Dinero impuestoOperacion;
        try (Connection conn = dataSource.getConnection()) {
            factura = buscarFactura(conn, facturaId)
                    .orElseThrow(() -> new IllegalArgumentException("No existe la factura " + facturaId));
            // The lines and previously returned quantities are read before validating. The limits
            // checked below come from this read.
            lineasOriginales = lineasDe(conn, facturaId);
            // The exchange rate and the tax (in the operation currency) with which the invoice was
            // posted; an invoice stored in CUP was posted at rate 1.
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT moneda, tasa_cambio, impuesto_total FROM facturas WHERE id = ?")) {
                ps.setString(1, facturaId);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    factorCambio = rs.getString(2) != null && !"CUP".equals(rs.getString(1))
                            ? new BigDecimal(rs.getString(2)) : BigDecimal.ONE;
                    impuestoOperacion = Dinero.de(rs.getString(3));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (!"emitida".equals(factura.estado())) {
            throw new IllegalStateException("Solo una factura emitida admite devoluciones.");
        }

        Map<String, LineaFacturaRegistro> lineasPorId = new LinkedHashMap<>();
        for (LineaFacturaRegistro l : lineasOriginales) {
            lineasPorId.put(l.id(), l);
        }

        Dinero totalRevertidoVenta = Dinero.CERO;
        Dinero totalRevertidoCosto = Dinero.CERO;
        // Costo revertido agrupado por la cuenta de inventario de cada producto.
        Map<String, Dinero> costoPorCuentaInventario = new LinkedHashMap<>();
        // El costo de reingreso de cada línea con producto, en el orden de las devoluciones.
        List<Dinero> costosVigentes = new ArrayList<>();
        LocalDate fecha = LocalDate.now();

        for (DevolucionLineaInput dev : devoluciones) {
            LineaFacturaRegistro original = lineasPorId.get(dev.lineaFacturaId());
            if (original == null) {
                throw new IllegalArgumentException("La línea " + dev.lineaFacturaId() + " no pertenece a esta factura.");
            }
            // Example: if 10 units were sold and 3 already returned, up to 7 can be returned. A
            // zero or negative quantity is rejected.
            BigDecimal disponibleParaDevolver = original.cantidad().subtract(original.cantidadDevueltaPrevia());
            // Each request is checked against the stored quantity only. Two requests for the same
            // line in one list are not added together for this limit.
            if (dev.cantidad().signum() <= 0 || dev.cantidad().compareTo(disponibleParaDevolver) > 0) {
                throw new IllegalArgumentException("La línea \"" + original.descripcion() + "\" solo tiene "
                        + disponibleParaDevolver + " unidades disponibles para devolver.");
            }

            // The sale is reversed at the original unit price; tax and exchange rate are applied
            // to the total below.
            totalRevertidoVenta = totalRevertidoVenta.mas(original.precioUnitario().por(dev.cantidad()));

            if (original.productoId() != null) {
                // La mercancía reingresa al costo promedio vigente del producto
                // en su almacén.
                Dinero costoVigente = inventarioService.existenciaDe(
                        original.productoId(), original.almacenId()).costoPromedio();
                // The inventory entry itself is made in the final transaction, with the
                // adjustment entry.
                costosVigentes.add(costoVigente);
                Dinero costoLinea = costoVigente.por(dev.cantidad());
                totalRevertidoCosto = totalRevertidoCosto.mas(costoLinea);
                // Each product opens its own connection to find its inventory account. The costs
                // are grouped by account so there is one debit per account.
                try (Connection conn = dataSource.getConnection()) {
                    String cuentaInv = cuentaInventarioDe(conn, original.productoId());
                    costoPorCuentaInventario.merge(cuentaInv, costoLinea, Dinero::mas);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // As the invoice was posted: the returned share of its tax, and both amounts in CUP at its
        // exchange rate. Returning everything reverses exactly the posted sale and tax.
        Dinero subtotalOperacion = Dinero.CERO;
        for (LineaFacturaRegistro l : lineasOriginales) {
            subtotalOperacion = subtotalOperacion.mas(l.importe());
        }
        Dinero impuestoRevertido = Dinero.de(impuestoOperacion.comoBigDecimal().multiply(factorCambio)
                .multiply(totalRevertidoVenta.comoBigDecimal())
                .divide(subtotalOperacion.comoBigDecimal(), 2, RoundingMode.HALF_UP));
        Dinero ventaRevertida = totalRevertidoVenta.por(factorCambio);

        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // La mercancía reingresa en la misma transacción que el comprobante de ajuste.
                int i = 0;
                for (DevolucionLineaInput dev : devoluciones) {
                    LineaFacturaRegistro original = lineasPorId.get(dev.lineaFacturaId());
                    if (original.productoId() != null) {
                        inventarioService.registrarEntrada(conn, factura.entidadId(), original.productoId(),
                                original.almacenId(), "entrada_devolucion_cliente", fecha, dev.cantidad(),
                                costosVigentes.get(i++));
                    }
                }
                List<LineaComprobanteInput> lineasComprobante = new ArrayList<>();

                // The sale is reversed against the returns account 800-804 and the tax against
                // 805-809. The credit always goes to the 135-139 range, whatever the original
                // payment type.
                String cuentaDevoluciones = CuentaLookup.exigir(conn, factura.entidadId(), "800-804");
                String cuentaCxCoCaja = CuentaLookup.exigir(conn, factura.entidadId(), "135-139");
                lineasComprobante.add(LineaComprobanteInput.debito(cuentaDevoluciones, ventaRevertida));
                if (impuestoRevertido.esPositivo()) {
                    lineasComprobante.add(LineaComprobanteInput.debito(
                            CuentaLookup.exigir(conn, factura.entidadId(), "805-809"), impuestoRevertido));
                }
                lineasComprobante.add(LineaComprobanteInput.credito(cuentaCxCoCaja, ventaRevertida.mas(impuestoRevertido)));

                // A return of services only posts no cost lines.
                if (totalRevertidoCosto.esPositivo()) {
                    String cuentaCosto = CuentaLookup.exigir(conn, factura.entidadId(), "814-817");
                    // Un cargo por cada cuenta de inventario, con su importe
                    // exacto.
                    costoPorCuentaInventario.forEach((cuentaInv, importe) ->
                            lineasComprobante.add(LineaComprobanteInput.debito(cuentaInv, importe)));
                    lineasComprobante.add(LineaComprobanteInput.credito(cuentaCosto, totalRevertidoCosto));
                }

                String comprobanteId = comprobantes.insertarBorrador(
                        conn, dialecto, factura.entidadId(), ejercicioId, periodoId,
                        fecha, "ajuste", "Devolución de cliente (4.3) — " + factura.id(),
                        "facturacion", lineasComprobante);
                long numero = comprobantes.siguienteNumero(conn, factura.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // The returned quantity accumulates per line, inside the same transaction as the
                // entry. The next return's limit then includes this one.
                for (DevolucionLineaInput dev : devoluciones) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "UPDATE lineas_factura SET cantidad_devuelta = cantidad_devuelta + ? WHERE id = ?")) {
                        ps.setString(1, dev.cantidad().toPlainString());
                        ps.setString(2, dev.lineaFacturaId());
                        ps.executeUpdate();
                    }
                }

                try (PreparedStatement ps = conn.prepareStatement(
                        """
                        INSERT INTO devoluciones_factura (id, factura_id, comprobante_id, fecha, motivo)
                        VALUES (?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, UuidV7.generar().toString());
                    ps.setString(2, facturaId);
                    ps.setString(3, comprobanteId);
                    ps.setString(4, fecha.toString());
                    ps.setString(5, motivo);
                    ps.executeUpdate();
                }

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar la devolución: " + e.getMessage(), e);
        }
    }

    /**
     * An empty result means the factura does not exist, not that it has no state.
     */
    public Optional<String> estadoDe(String facturaId) {
        try (Connection conn = dataSource.getConnection()) {
            return buscarFactura(conn, facturaId).map(Factura::estado);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** El comprobante de una factura o nota; vacío si no existe o aún no tiene. */
    public Optional<String> comprobanteDe(String facturaId) {
        try (Connection conn = dataSource.getConnection()) {
            return buscarFactura(conn, facturaId).map(Factura::comprobanteId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public DatosFacturaImpresa datosParaImprimir(String facturaId) {
        try (Connection conn = dataSource.getConnection()) {
            Factura factura = buscarFactura(conn, facturaId)
                    .orElseThrow(() -> new IllegalArgumentException("No existe la factura " + facturaId));
            List<LineaFacturaRegistro> lineas = lineasDe(conn, facturaId);

            String nombreEmisor, nitEmisor, reeupEmisor;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT nombre, nit, reeup FROM entidades WHERE id = ?")) {
                ps.setString(1, factura.entidadId());
                try (ResultSet rs = ps.executeQuery()) {
                    // The entity is assumed to exist. next() is not checked before reading.
                    rs.next();
                    nombreEmisor = rs.getString(1);
                    nitEmisor = rs.getString(2);
                    reeupEmisor = rs.getString(3);
                }
            }

            ClienteRepository.Cliente cliente = clientes.buscar(conn, factura.clienteId())
                    .orElseThrow(() -> new IllegalStateException("Cliente inexistente."));

            String moneda, tasaCambio, impuestoTotal, numero, serie;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT moneda, tasa_cambio, impuesto_total, numero, serie FROM facturas WHERE id = ?")) {
                ps.setString(1, facturaId);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    moneda = rs.getString(1);
                    tasaCambio = rs.getString(2);
                    impuestoTotal = rs.getString(3);
                    numero = rs.getString(4);
                    serie = rs.getString(5);
                }
            }

            // The subtotal is recalculated from the lines, in the operation currency. Tax is added
            // without conversion, so the printed total is also in that currency.
            Dinero subtotal = Dinero.CERO;
            for (LineaFacturaRegistro l : lineas) {
                subtotal = subtotal.mas(l.importe());
            }
            Dinero impuesto = impuestoTotal != null ? Dinero.de(impuestoTotal) : Dinero.CERO;

            return new DatosFacturaImpresa(
                    nombreEmisor, nitEmisor, reeupEmisor,
                    cliente.nombre(), cliente.nit(),
                    numero, serie, factura.fecha(),
                    lineas, subtotal, impuesto, subtotal.mas(impuesto),
                    moneda != null ? moneda : "CUP", tasaCambio);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * El próximo número de factura dentro de la (entidad, serie): 1 si es la
     * primera.
     */
    private long siguienteNumeroFactura(Connection conn, String entidadId, String serie) throws SQLException {
        // Null needs its own query because "serie = NULL" never matches in SQL. Example: with a
        // maximum of 7 in the series, this returns 8; with no invoices it returns 1.
        String sql = serie == null
                ? "SELECT COALESCE(MAX(numero), 0) FROM facturas WHERE entidad_id = ? AND serie IS NULL"
                : "SELECT COALESCE(MAX(numero), 0) FROM facturas WHERE entidad_id = ? AND serie = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            if (serie != null) {
                ps.setString(2, serie);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // COALESCE guarantees one row with 0 when nothing matches, so the bare next()
                // always positions on a row.
                return rs.getLong(1) + 1;
            }
        }
    }

    private List<LineaFacturaRegistro> lineasDe(Connection conn, String facturaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                SELECT id, descripcion, cantidad, precio_unitario, importe, producto_id, almacen_id, cantidad_devuelta
                FROM lineas_factura WHERE factura_id = ? ORDER BY linea
                """)) {
            ps.setString(1, facturaId);
            try (ResultSet rs = ps.executeQuery()) {
                List<LineaFacturaRegistro> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new LineaFacturaRegistro(
                            rs.getString("id"),
                            rs.getString("descripcion"),
                            new BigDecimal(rs.getString("cantidad")),
                            Dinero.de(rs.getString("precio_unitario")),
                            Dinero.de(rs.getString("importe")),
                            rs.getString("producto_id"),
                            rs.getString("almacen_id"),
                            new BigDecimal(rs.getString("cantidad_devuelta"))));
                }
                return resultado;
            }
        }
    }

    private Optional<Factura> buscarFactura(Connection conn, String facturaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, entidad_id, cliente_id, fecha, estado, comprobante_id FROM facturas WHERE id = ?\n")) {
            ps.setString(1, facturaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new Factura(
                        rs.getString("id"),
                        rs.getString("entidad_id"),
                        rs.getString("cliente_id"),
                        LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                        rs.getString("estado"),
                        rs.getString("comprobante_id")));
            }
        }
    }

    private String cuentaInventarioDe(Connection conn, String productoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT cuenta_inventario_id FROM productos WHERE id = ?")) {
            ps.setString(1, productoId);
            try (ResultSet rs = ps.executeQuery()) {
                // The product is assumed to exist. With no row, reading the column fails; with a
                // null account, the null becomes the key of the cost map.
                rs.next();
                return rs.getString(1);
            }
        }
    }

    /** Cuentas de facturación configuradas para una entidad; {@code null} donde no se configuró. */
    private record ConfiguracionFacturacion(
        String cuentaIngresoBienes,
        String cuentaIngresoServicios,
        String cuentaCostoBienes,
        String cuentaResultadoCambiario) {}

    private record Factura(
            String id,
            String entidadId,
            String clienteId,
            LocalDate fecha,
            String estado,
            String comprobanteId) {}
}
