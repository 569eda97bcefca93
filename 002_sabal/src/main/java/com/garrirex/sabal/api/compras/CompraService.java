/*
 * Handles the purchase-invoice cycle against a JDBC DataSource: suppliers, draft invoices,
 * confirmation and return to the supplier. A draft stores only header and lines in state
 * 'borrador'. confirmar reads the invoice and lines back, computes adjusted unit costs, then in
 * one transaction records stock entries or receiving discrepancies, builds and posts a balanced
 * voucher, optionally applies a supplier advance, and marks the invoice 'confirmada'.
 * devolverAProveedor works only on confirmed invoices: it takes stock out at current cost, posts
 * an 'ajuste' voucher and marks the invoice 'anulada'. Amounts and quantities are written as
 * strings and parsed back with Dinero.de and BigDecimal.
 */
package com.garrirex.sabal.api.compras;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Ciclo de facturas de compra: proveedores, borradores, confirmación y
 * devolución a proveedor.
 *
 * <p>{@code crearBorrador} valida, pero <strong>no</strong> afecta
 * inventario ni asienta contabilidad &mdash;eso lo hace {@link #confirmar}.</p>
 *
 * <p>{@link #confirmar} registra, cuando la factura no tiene informe de
 * recepción, una {@code entrada_compra} por línea con el costo ajustado
 * por el recargo/descuento prorrateado; luego, en una transacción, emite
 * el comprobante diario derivado &mdash;débito a inventario y a activo
 * fijo, crédito a CxP (o a la cuenta de pago inmediato)&mdash; y pasa la
 * factura de {@code borrador} a {@code confirmada}.</p>
 *
 * <p>{@link #devolverAProveedor} da salida a la mercancía al costo actual
 * y genera un comprobante &ldquo;ajuste&rdquo; que debita la CxP
 * (405-415) y abona la cuenta de inventario de cada producto devuelto.</p>
 */
public final class CompraService {

    /**
     * Every read and transaction in this class opens its own connection from this pool; the
     * collaborating services built in the constructor share it.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Receives stock entries during confirmation and stock exits during returns, always on the
     * caller's connection so they join the same transaction.
     */
    private final InventarioService inventarioService;
    private final InformeRecepcionService informeRecepcionService;
    private final AnticipoProveedorService anticipoProveedorService;
    /**
     * Stateless voucher helper; all its calls here receive the open connection, so the voucher is
     * inserted, numbered and posted inside the invoice's transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    /**
     * Builds the inventory, receiving-report and advance services over the same DataSource, so
     * every service reads the same database.
     */
    public CompraService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.inventarioService = new InventarioService(dataSource);
        this.informeRecepcionService = new InformeRecepcionService(dataSource);
        this.anticipoProveedorService = new AnticipoProveedorService(dataSource, dialecto);
    }

    /** Usa el dialecto SQLite. */
    public CompraService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /** Atajo con los datos mínimos del proveedor; el resto queda sin indicar y la moneda en CUP. */
    public String crearProveedor(String entidadId, String nombre, String nit, String subcuentaObligatoria) {
        // Passes "CUP" explicitly and null for the subaccount, which the record's compact
        // constructor then replaces with "0020".
        return crearProveedor(new DatosProveedor(
                entidadId, nombre, nit, subcuentaObligatoria, null, null, null, null, "CUP", null, null, null));
    }

    /**
     * Datos de un proveedor nuevo. Si {@code subcuentaObligatoria} queda
     * {@code null}, se usa {@code "0020"}; si {@code monedaHabitual} queda
     * {@code null}, se usa {@code "CUP"}.
     */
    public record DatosProveedor(
            String entidadId,
            String nombre,
            String nit,
            String subcuentaObligatoria,
            String provinciaCodigo,
            String municipioCodigo,
            String direccion,
            String condicionesPago,
            String monedaHabitual,
            String contactoNombre,
            String contactoTelefono,
            String contactoCorreo
    ) {
        /**
         * Defaults apply only to null; an empty or blank string is kept as given.
         */
        public DatosProveedor {
            if (subcuentaObligatoria == null) subcuentaObligatoria = "0020";
            if (monedaHabitual == null) monedaHabitual = "CUP";
        }
    }

    /** Crea un proveedor nuevo y devuelve su id. */
    public String crearProveedor(DatosProveedor d) {
        // Single INSERT on an auto-commit connection, so nothing needs to be committed or rolled
        // back here.
        try (Connection conn = dataSource.getConnection()) {
            // The id is generated in Java before the insert and returned as is; the database does
            // not supply it.
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO proveedores
                        (id, entidad_id, nombre, nit, subcuenta_obligatoria, provincia_codigo, municipio_codigo,
                         direccion, condiciones_pago, moneda_habitual, contacto_nombre, contacto_telefono, contacto_correo)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, d.entidadId());
                ps.setString(3, d.nombre());
                ps.setString(4, d.nit());
                ps.setString(5, d.subcuentaObligatoria());
                ps.setString(6, d.provinciaCodigo());
                ps.setString(7, d.municipioCodigo());
                ps.setString(8, d.direccion());
                ps.setString(9, d.condicionesPago());
                ps.setString(10, d.monedaHabitual());
                ps.setString(11, d.contactoNombre());
                ps.setString(12, d.contactoTelefono());
                ps.setString(13, d.contactoCorreo());
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Construye una factura de compra en borrador con cantidades y
     * costos unitarios ya capturados. Valida cada línea, pero
     * <strong>no</strong> afecta inventario ni contabilidad.
     */
    public String crearBorrador(
            String entidadId,
            String proveedorId,
            String numeroProveedor,
            LocalDate fecha,
            List<LineaCompraInput> lineas
    ) {
        // Defaults: no fixed-asset lines, zero surcharge and discount, a payable is generated, and
        // no payment account, purchase order or receiving report.
        return crearBorrador(entidadId, proveedorId, numeroProveedor, fecha, lineas,
                List.of(), Dinero.CERO, Dinero.CERO, true, null, null, null);
    }

    /**
     * Overload completo: líneas de activo fijo, recargo/descuento de
     * factura, CxP o pago inmediato, y vínculo opcional con orden de
     * compra y/o informe de recepción. Las discrepancias contra la
     * recepción se registran en {@code confirmar}.
     */
    public String crearBorrador(
            String entidadId,
            String proveedorId,
            String numeroProveedor,
            LocalDate fecha,
            List<LineaCompraInput> lineas,
            List<LineaActivoFijoInput> lineasActivoFijo,
            Dinero recargoTotal,
            Dinero descuentoTotal,
            boolean generarCxp,
            String cuentaPagoInmediatoCodigo,
            String ordenCompraId,
            String informeRecepcionId
    ) {
        // At least one list must have lines; either one alone may be empty, for example an invoice
        // with only fixed assets.
        if (lineas.isEmpty() && lineasActivoFijo.isEmpty()) {
            throw new IllegalArgumentException("Una factura de compra sin líneas no se puede crear.");
        }
        for (LineaCompraInput l : lineas) {
            // Zero or negative quantities are rejected, which also keeps the later division by
            // quantity in confirmar away from zero.
            if (l.cantidad() == null || l.cantidad().signum() <= 0) {
                throw new IllegalArgumentException("La cantidad de cada línea de compra debe ser mayor que cero.");
            }
            // Only negative costs are rejected; a unit cost of zero is accepted.
            if (l.costoUnitario() == null || l.costoUnitario().esNegativo()) {
                throw new IllegalArgumentException("El costo unitario de cada línea de compra no puede ser negativo.");
            }
        }
        for (LineaActivoFijoInput l : lineasActivoFijo) {
            if (l.cantidad() == null || l.cantidad().signum() <= 0) {
                throw new IllegalArgumentException("La cantidad de cada línea de activo fijo debe ser mayor que cero.");
            }
            if (l.costoUnitario() == null || l.costoUnitario().esNegativo()) {
                throw new IllegalArgumentException("El costo unitario de cada línea de activo fijo no puede ser negativo.");
            }
        }
        // A cash purchase must name the account to credit; when generarCxp is true the code is
        // optional, but if given it is still resolved and stored.
        if (!generarCxp && (cuentaPagoInmediatoCodigo == null || cuentaPagoInmediatoCodigo.isBlank())) {
            throw new IllegalArgumentException(
                    "Si no se genera la cuenta por pagar, se debe indicar la cuenta de pago inmediato (banco/caja).");
        }
        // All validation above runs before any connection is opened, so bad input never touches
        // the database.
        try (Connection conn = dataSource.getConnection()) {
            // Header and both line batches are committed together; a failure in any of them leaves
            // no partial invoice.
            conn.setAutoCommit(false);
            try {
                String facturaCompraId = UuidV7.generar().toString();
                // Converts the account code into the account id stored on the invoice, using this
                // transaction's connection.
                String cuentaPagoInmediatoId = cuentaPagoInmediatoCodigo == null
                        ? null
                        : CuentaLookup.exigir(conn, entidadId, cuentaPagoInmediatoCodigo);

                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO facturas_compra
                            (id, entidad_id, proveedor_id, numero_proveedor, fecha, estado, orden_compra_id,
                             informe_recepcion_id, recargo_total, descuento_total, generar_cxp, cuenta_pago_inmediato_id)
                        VALUES (?, ?, ?, ?, ?, 'borrador', ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, facturaCompraId);
                    ps.setString(2, entidadId);
                    ps.setString(3, proveedorId);
                    ps.setString(4, numeroProveedor);
                    // Stored as ISO text (for example 2024-03-15); buscar and listarConfirmadas
                    // read back only the first ten characters.
                    ps.setString(5, fecha.toString());
                    ps.setString(6, ordenCompraId);
                    ps.setString(7, informeRecepcionId);
                    // Money is persisted as its string form and parsed back with Dinero.de in
                    // buscar.
                    ps.setString(8, recargoTotal.toString());
                    ps.setString(9, descuentoTotal.toString());
                    ps.setBoolean(10, generarCxp);
                    ps.setString(11, cuentaPagoInmediatoId);
                    ps.executeUpdate();
                }

                // Stock lines are numbered from 1 in input order; lineasDe reads them back with
                // ORDER BY linea, which keeps that order.
                int linea = 1;
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO lineas_factura_compra
                            (id, factura_compra_id, linea, producto_id, almacen_id, cantidad, costo_unitario, importe)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    for (LineaCompraInput l : lineas) {
                        // The stored amount is cost times quantity, for example 10.00 × 3 = 30.00;
                        // confirmar recomputes from cost and quantity rather than reading this
                        // column.
                        Dinero importe = l.costoUnitario().por(l.cantidad());
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, facturaCompraId);
                        ps.setInt(3, linea++);
                        ps.setString(4, l.productoId());
                        ps.setString(5, l.almacenId());
                        ps.setString(6, l.cantidad().toPlainString());
                        ps.setString(7, l.costoUnitario().toString());
                        ps.setString(8, importe.toString());
                        ps.addBatch();
                    }
                    // The batch is executed only when something was added to it.
                    if (!lineas.isEmpty()) ps.executeBatch();
                }

                // Fixed-asset lines keep their own numbering, also starting at 1, separate from
                // the stock lines.
                int lineaAf = 1;
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO lineas_factura_compra_activo_fijo
                            (id, factura_compra_id, linea, descripcion, cuenta_activo_fijo_id, cantidad, costo_unitario, importe)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    for (LineaActivoFijoInput l : lineasActivoFijo) {
                        Dinero importe = l.costoUnitario().por(l.cantidad());
                        // Each fixed-asset line's account code is resolved here, so confirmar
                        // later works with account ids only.
                        String cuentaActivoFijoId = CuentaLookup.exigir(conn, entidadId, l.cuentaActivoFijoCodigo());
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, facturaCompraId);
                        ps.setInt(3, lineaAf++);
                        ps.setString(4, l.descripcion());
                        ps.setString(5, cuentaActivoFijoId);
                        ps.setString(6, l.cantidad().toPlainString());
                        ps.setString(7, l.costoUnitario().toString());
                        ps.setString(8, importe.toString());
                        ps.addBatch();
                    }
                    if (!lineasActivoFijo.isEmpty()) ps.executeBatch();
                }

                conn.commit();
                return facturaCompraId;
            } catch (RuntimeException | SQLException e) {
                // Rolls back everything inserted so far; a RuntimeException is rethrown unchanged
                // and a SQLException is wrapped.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la factura de compra: " + e.getMessage(), e);
        }
    }

    /**
     * Confirma una factura de compra: registra la entrada a inventario
     * (si no tiene informe de recepción), emite el comprobante diario
     * derivado y transiciona la factura.
     *
     * @param facturaCompraId  la factura ya capturada en {@code borrador}.
     * @param ejercicioId      ejercicio fiscal del asiento derivado.
     * @param periodoId        periodo contable del asiento derivado.
     * @param confirmadoPor    usuario que confirma la factura.
     * @return el {@code id} del comprobante derivado.
     */
    public String confirmar(String facturaCompraId, String ejercicioId, String periodoId, String confirmadoPor) {
        // Delegates with no advance; Dinero.CERO makes aplicaAnticipo false.
        return confirmar(facturaCompraId, ejercicioId, periodoId, confirmadoPor, null, Dinero.CERO);
    }

    /**
     * Overload que además aplica un anticipo de proveedor: el monto se
     * abona a la cuenta de anticipos (146-149), rebaja la CxP y el
     * anticipo se marca como aplicado en la misma transacción que el
     * comprobante.
     */
    public String confirmar(
            String facturaCompraId,
            String ejercicioId,
            String periodoId,
            String confirmadoPor,
            String anticipoIdAAplicar,
            Dinero montoAnticipoAAplicar
    ) {
        // Reads the invoice on its own connection, before the transaction below is opened.
        FacturaCompra factura = buscar(facturaCompraId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "No existe la factura de compra " + facturaCompraId));
        // Only drafts can be confirmed, so a second confirmation of the same invoice is rejected
        // with IllegalStateException.
        if (!"borrador".equals(factura.estado())) {
            throw new IllegalStateException("Solo una factura de compra en borrador se puede confirmar.");
        }
        // An advance applies only when both an id and a positive amount are given; a zero amount
        // skips it silently.
        boolean aplicaAnticipo = anticipoIdAAplicar != null && montoAnticipoAAplicar.esPositivo();
        // This rejection runs before any write, so nothing is rolled back.
        if (aplicaAnticipo && !factura.generarCxp()) {
            throw new IllegalArgumentException(
                    "No se puede aplicar un anticipo a una compra que no genera cuenta por pagar.");
        }
        // Lines are loaded in their stored order (ORDER BY linea) and used both for the cost
        // adjustment and for the stock entries.
        List<LineaFacturaCompraRegistro> lineas = lineasDe(facturaCompraId);
        List<LineaActivoFijoRegistro> lineasActivoFijo = lineasActivoFijoDe(facturaCompraId);

        // Sin informe de recepción, el recargo/descuento neto se
        // prorratea entre las líneas según su importe; con informe,
        // cada línea conserva su costo facturado.
        Dinero ajusteNeto = factura.recargoTotal().menos(factura.descuentoTotal());
        // Sum of cost × quantity over stock lines only; fixed-asset lines take no share of the
        // surcharge or discount.
        BigDecimal totalLineasOriginal = lineas.stream()
                .map(l -> l.costoUnitario().comoBigDecimal().multiply(l.cantidad()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Records compare by value, so two identical lines share one key; both would compute the
        // same adjusted cost, so the lookup stays correct.
        java.util.HashMap<LineaFacturaCompraRegistro, Dinero> costosAjustados = new java.util.HashMap<>();
        for (LineaFacturaCompraRegistro l : lineas) {
            // Proration happens only without a receiving report, with a non-zero base and a
            // non-zero net adjustment; any other case keeps the invoiced cost.
            if (factura.informeRecepcionId() == null && totalLineasOriginal.signum() != 0
                    && ajusteNeto.comoBigDecimal().signum() != 0) {
                BigDecimal importeLinea = l.costoUnitario().comoBigDecimal().multiply(l.cantidad());
                // Share of the line in the total, rounded to 10 decimals; for lines of 100 and 300
                // out of 400 the shares are 0.25 and 0.75.
                BigDecimal proporcion = importeLinea.divide(totalLineasOriginal, 10, java.math.RoundingMode.HALF_UP);
                // Spreads the line's share over its units at 6 decimals. With a net surcharge of
                // 20: 20 × 0.25 = 5 over 10 units adds 0.5 (cost 10 becomes 10.5); 20 × 0.75 = 15
                // over 3 units adds 5 (cost 100 becomes 105).
                BigDecimal ajustePorUnidad = ajusteNeto.comoBigDecimal().multiply(proporcion).divide(l.cantidad(), 6, java.math.RoundingMode.HALF_UP);
                costosAjustados.put(l, Dinero.de(l.costoUnitario().comoBigDecimal().add(ajustePorUnidad)));
            } else {
                // A net discount larger than the lines could also push a cost negative in the
                // branch above; here the cost stays as invoiced.
                costosAjustados.put(l, l.costoUnitario());
            }
        }

        // Everything from here to the commit (stock entries, discrepancies, voucher, advance
        // application and status change) is committed or rolled back as one unit.
        try (Connection conn = dataSource.getConnection()) {
            // Inventory, discrepancies, voucher, advance and state change all use this connection
            // and are committed or rolled back together.
            conn.setAutoCommit(false);
            try {
                // 1) Inventario: una entrada_compra por línea, con el costo ya
                //    ajustado. Con informe de recepción no se registra entrada aquí.
                if (factura.informeRecepcionId() == null) {
                    for (LineaFacturaCompraRegistro l : lineas) {
                        // Passes the adjusted unit cost, so stock is valued including its share of
                        // the surcharge or discount.
                        inventarioService.registrarEntrada(
                                conn,
                                factura.entidadId(),
                                l.productoId(),
                                l.almacenId(),
                                "entrada_compra",
                                factura.fecha(),
                                l.cantidad(),
                                costosAjustados.get(l));
                    }
                }

                // Discrepancias de cantidad/costo entre esta factura y
                // su informe de recepción.
                if (factura.informeRecepcionId() != null) {
                    // Only with a receiving report: stock is not entered here and lines are
                    // instead compared against what was received.
                    registrarDiscrepancias(conn, factura, lineas);
                }

                List<LineaComprobanteInput> lineasComprobante = new java.util.ArrayList<>();
                Dinero totalRegular = Dinero.CERO;

                // Débito a inventario, agrupado por la cuenta de inventario del producto.
                java.util.LinkedHashMap<String, Dinero> totalesPorCuenta = new java.util.LinkedHashMap<>();
                for (LineaFacturaCompraRegistro l : lineas) {
                    // One lookup per line; lines of products sharing an inventory account are
                    // summed into a single debit.
                    String cuentaInventarioId = cuentaInventarioDe(conn, l.productoId());
                    // Uses the adjusted cost, so inventory debits include the surcharge or
                    // discount and the voucher balances against the credits below.
                    Dinero importe = costosAjustados.get(l).por(l.cantidad());
                    // LinkedHashMap keeps the first-seen order of accounts, so debit lines follow
                    // invoice line order.
                    totalesPorCuenta.merge(cuentaInventarioId, importe, Dinero::mas);
                    totalRegular = totalRegular.mas(importe);
                }
                totalesPorCuenta.forEach((cuentaId, importe) ->
                        lineasComprobante.add(LineaComprobanteInput.debito(cuentaId, importe)));

                // Débito a activo fijo, sin movimiento de inventario.
                Dinero totalActivoFijo = Dinero.CERO;
                java.util.LinkedHashMap<String, Dinero> totalesActivoFijoPorCuenta = new java.util.LinkedHashMap<>();
                for (LineaActivoFijoRegistro l : lineasActivoFijo) {
                    // Fixed-asset lines use their invoiced cost unadjusted and create no stock
                    // movement.
                    Dinero importe = l.costoUnitario().por(l.cantidad());
                    totalesActivoFijoPorCuenta.merge(l.cuentaActivoFijoId(), importe, Dinero::mas);
                    totalActivoFijo = totalActivoFijo.mas(importe);
                }
                totalesActivoFijoPorCuenta.forEach((cuentaId, importe) ->
                        lineasComprobante.add(LineaComprobanteInput.debito(cuentaId, importe)));

                if (factura.generarCxp()) {
                    // El anticipo rebaja solo la parte regular del
                    // asiento, no la de activo fijo.
                    if (aplicaAnticipo) {
                        // The advance is compared with the regular (stock) total only. For
                        // example, with 1000 in stock and 500 in fixed assets, 1200 is rejected
                        // and the whole transaction rolls back.
                        if (montoAnticipoAAplicar.comoBigDecimal().compareTo(totalRegular.comoBigDecimal()) > 0) {
                            throw new IllegalArgumentException(
                                    "El anticipo a aplicar (" + montoAnticipoAAplicar
                                            + ") no puede superar el total de la factura (" + totalRegular + ").");
                        }
                        // Crediting the advances account by the applied amount replaces that part
                        // of the payable credit, keeping the voucher balanced.
                        String cuentaAnticipos = CuentaLookup.exigir(conn, factura.entidadId(), "146-149");
                        lineasComprobante.add(LineaComprobanteInput.credito(cuentaAnticipos, montoAnticipoAAplicar));
                        // Continuing the example, 1000 with an advance of 300 leaves 700 to credit
                        // to the payable.
                        totalRegular = totalRegular.menos(montoAnticipoAAplicar);
                    }
                    // When the advance covers the whole regular total, no zero-amount payable line
                    // is added.
                    if (totalRegular.esPositivo()) {
                        String cuentaCxP = CuentaLookup.exigir(conn, factura.entidadId(), "405-415");
                        lineasComprobante.add(LineaComprobanteInput.credito(cuentaCxP, totalRegular));
                    }
                    if (totalActivoFijo.esPositivo()) {
                        // CxP separada (421-424) para activo fijo; no se
                        // fusiona con la 405-415 del regular.
                        String cuentaCxPActivoFijo = CuentaLookup.exigir(conn, factura.entidadId(), "421-424");
                        lineasComprobante.add(LineaComprobanteInput.credito(cuentaCxPActivoFijo, totalActivoFijo));
                    }
                } else {
                    // Cash purchases credit regular and fixed-asset totals together to the
                    // immediate-payment account stored on the invoice.
                    Dinero totalContado = totalRegular.mas(totalActivoFijo);
                    if (totalContado.esPositivo()) {
                        lineasComprobante.add(LineaComprobanteInput.credito(factura.cuentaPagoInmediatoId(), totalContado));
                    }
                }

                // Debits equal the regular plus fixed-asset totals and credits add up to the same
                // amount, so the voucher is balanced by construction.
                String comprobanteId = comprobantes.insertarBorrador(
                        conn,
                        dialecto,
                        factura.entidadId(),
                        ejercicioId,
                        periodoId,
                        factura.fecha(),
                        "diario",
                        "Factura de compra",
                        "compras",
                        lineasComprobante);
                // The number is taken inside this transaction, after the draft is inserted and
                // before posting.
                long numero = comprobantes.siguienteNumero(conn, factura.entidadId(), ejercicioId, null);
                // Posts the voucher with the number just obtained and the confirming user.
                comprobantes.asentar(conn, comprobanteId, numero, null, confirmadoPor);

                if (aplicaAnticipo) {
                    // Marked applied only after the voucher is posted, on the same connection, so
                    // a failure anywhere undoes both.
                    anticipoProveedorService.aplicar(conn, anticipoIdAAplicar, montoAnticipoAAplicar);
                }

                // The state change comes last, so an invoice is 'confirmada' only when all earlier
                // steps succeeded, and it records the voucher's id.
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE facturas_compra SET estado = 'confirmada', comprobante_id = ? WHERE id = ?")) {
                    ps.setString(1, comprobanteId);
                    ps.setString(2, facturaCompraId);
                    ps.executeUpdate();
                }

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                // Undoes stock entries, discrepancies, voucher and advance together; runtime
                // errors such as an advance that is too large pass through unchanged.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo confirmar la factura de compra: " + e.getMessage(), e);
        }
    }

    /**
     * Registra una discrepancia por cada línea cuya cantidad o costo
     * facturado difiera de lo recibido en el informe de recepción.
     */
    private void registrarDiscrepancias(Connection conn, FacturaCompra factura, List<LineaFacturaCompraRegistro> lineas) throws SQLException {
        // Indexed by product; if the report has several lines for one product, the last one read
        // wins.
        java.util.HashMap<String, InformeRecepcionService.LineaRecepcionRegistro> recibidoPorProducto = new java.util.HashMap<>();
        for (InformeRecepcionService.LineaRecepcionRegistro r : informeRecepcionService.lineasDe(factura.informeRecepcionId())) {
            recibidoPorProducto.put(r.productoId(), r);
        }
        for (LineaFacturaCompraRegistro l : lineas) {
            InformeRecepcionService.LineaRecepcionRegistro recibido = recibidoPorProducto.get(l.productoId());
            // A product missing from the report counts as zero received at zero cost, so any
            // invoiced line for it is recorded as a discrepancy.
            BigDecimal cantidadRecibida = recibido != null ? recibido.cantidad() : BigDecimal.ZERO;
            Dinero costoRecibido = recibido != null ? recibido.costoUnitario() : Dinero.CERO;
            boolean discrepaCantidad = cantidadRecibida.compareTo(l.cantidad()) != 0;
            // compareTo ignores scale, so 10.0 and 10.00 are treated as equal and do not produce a
            // discrepancy.
            boolean discrepaCosto = costoRecibido.comoBigDecimal().compareTo(l.costoUnitario().comoBigDecimal()) != 0;
            // A line is recorded when either quantity or cost differs; a line matching in both
            // produces no row.
            if (!discrepaCantidad && !discrepaCosto) continue;

            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO discrepancias_recepcion
                        (id, factura_compra_id, producto_id, cantidad_facturada, cantidad_recibida,
                         costo_facturado, costo_recibido, detectado_en)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, UuidV7.generar().toString());
                ps.setString(2, factura.id());
                ps.setString(3, l.productoId());
                ps.setString(4, l.cantidad().toPlainString());
                ps.setString(5, cantidadRecibida.toPlainString());
                ps.setString(6, l.costoUnitario().toString());
                ps.setString(7, costoRecibido.toString());
                // The detection date is today's date, not the invoice date.
                ps.setString(8, LocalDate.now().toString());
                ps.executeUpdate();
            }
        }
    }

    /** Discrepancias detectadas al confirmar una factura contra su informe de recepción. */
    public List<DiscrepanciaRegistro> discrepanciasDe(String facturaCompraId) {
        // No ORDER BY, so rows come back in whatever order the database returns them.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT producto_id, cantidad_facturada, cantidad_recibida, costo_facturado, costo_recibido
                     FROM discrepancias_recepcion WHERE factura_compra_id = ?
                     """)) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                List<DiscrepanciaRegistro> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new DiscrepanciaRegistro(
                            rs.getString("producto_id"),
                            new BigDecimal(rs.getString("cantidad_facturada")),
                            new BigDecimal(rs.getString("cantidad_recibida")),
                            Dinero.de(rs.getString("costo_facturado")),
                            Dinero.de(rs.getString("costo_recibido"))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public record DiscrepanciaRegistro(String productoId, BigDecimal cantidadFacturada, BigDecimal cantidadRecibida, Dinero costoFacturado, Dinero costoRecibido) {}

    /** Compras confirmadas de una entidad, de la más reciente a la más antigua. */
    public List<CompraConfirmadaInfo> listarConfirmadas(String entidadId) {
        // Dates are ISO text, so ordering by fecha DESC puts the most recent first; only confirmed
        // invoices are listed, not drafts or returned ones.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT fc.id, fc.fecha, fc.numero_proveedor, p.nombre AS proveedor
                     FROM facturas_compra fc JOIN proveedores p ON p.id = fc.proveedor_id
                     WHERE fc.entidad_id = ? AND fc.estado = 'confirmada'
                     ORDER BY fc.fecha DESC
                     """)) {
            ps.setString(1, entidadId);
            List<CompraConfirmadaInfo> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new CompraConfirmadaInfo(rs.getString("id"), rs.getString("proveedor"),
                            LocalDate.parse(rs.getString("fecha").substring(0, 10)), rs.getString("numero_proveedor")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public record CompraConfirmadaInfo(String id, String proveedor, LocalDate fecha, String numeroProveedor) {}

    /**
     * Devolución íntegra de una factura confirmada a su proveedor:
     * salida de inventario al costo actual por cada línea y comprobante
     * &ldquo;ajuste&rdquo; que debita la CxP (405-415) y abona la cuenta
     * de inventario de cada producto; la factura pasa a {@code anulada}
     * en la misma transacción que el comprobante.
     */
    public String devolverAProveedor(String facturaCompraId, String ejercicioId, String periodoId, String confirmadoPor) {
        // Like confirmar, reads the invoice outside the transaction and fails when it does not
        // exist.
        FacturaCompra factura = buscar(facturaCompraId)
                .orElseThrow(() -> new IllegalArgumentException("No existe la factura de compra " + facturaCompraId));
        // Only confirmed invoices can be returned; once 'anulada', a second return is rejected.
        if (!"confirmada".equals(factura.estado())) {
            throw new IllegalStateException("Solo una factura de compra confirmada se puede devolver.");
        }
        // Reads only the stock lines; the voucher below is built from stock exits alone.
        List<LineaFacturaCompraRegistro> lineas = lineasDe(facturaCompraId);

        java.util.LinkedHashMap<String, Dinero> totalesPorCuenta = new java.util.LinkedHashMap<>();
        Dinero total = Dinero.CERO;
        // El cerrojo de existencias serializa las salidas, que van en la transacción del comprobante:
        // si el comprobante falla, la mercancía vuelve con el rollback.
        synchronized (InventarioService.CERROJO_EXISTENCIAS) {
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    for (LineaFacturaCompraRegistro l : lineas) {
                        // The value taken out comes from the inventory service at current cost,
                        // not from the invoiced or adjusted cost, and is dated today.
                        Dinero costoDevuelto = inventarioService.registrarSalida(
                                conn, factura.entidadId(), l.productoId(), l.almacenId(),
                                "salida_devolucion_proveedor", LocalDate.now(), l.cantidad());
                        String cuentaInventarioId = cuentaInventarioDe(conn, l.productoId());
                        // Credits are grouped by inventory account in first-seen order, as in
                        // confirmar.
                        totalesPorCuenta.merge(cuentaInventarioId, costoDevuelto, Dinero::mas);
                        total = total.mas(costoDevuelto);
                    }

                    List<LineaComprobanteInput> lineasComprobante = new java.util.ArrayList<>();
                    String cuentaCxP = CuentaLookup.exigir(conn, factura.entidadId(), "405-415");
                    // A single payable debit equal to the sum of all credits below keeps the
                    // voucher balanced.
                    lineasComprobante.add(LineaComprobanteInput.debito(cuentaCxP, total));
                    for (Map.Entry<String, Dinero> entrada : totalesPorCuenta.entrySet()) {
                        lineasComprobante.add(LineaComprobanteInput.credito(entrada.getKey(), entrada.getValue()));
                    }

                    // Dated today rather than on the invoice date, with type 'ajuste'.
                    String comprobanteId = comprobantes.insertarBorrador(
                            conn, dialecto, factura.entidadId(), ejercicioId, periodoId,
                            LocalDate.now(), "ajuste", "Devolución a proveedor (6.5)", "compras",
                            lineasComprobante);
                    long numero = comprobantes.siguienteNumero(conn, factura.entidadId(), ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, confirmadoPor);

                    // Links the return voucher in its own column, leaving the original
                    // comprobante_id in place.
                    try (PreparedStatement ps = conn.prepareStatement(
                            "UPDATE facturas_compra SET estado = 'anulada', devolucion_comprobante_id = ? WHERE id = ?")) {
                        ps.setString(1, comprobanteId);
                        ps.setString(2, facturaCompraId);
                        ps.executeUpdate();
                    }
                    conn.commit();
                    return comprobanteId;
                } catch (RuntimeException | SQLException e) {
                    // Rolling back also undoes the stock exits above, as the existing note on the
                    // lock explains.
                    conn.rollback();
                    throw e instanceof RuntimeException re ? re : new RuntimeException(e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("No se pudo registrar la devolución: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Looks up the product's inventory account on the caller's connection so it runs inside the
     * open transaction.
     */
    private String cuentaInventarioDe(Connection conn, String productoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT cuenta_inventario_id FROM productos WHERE id = ?")) {
            ps.setString(1, productoId);
            try (ResultSet rs = ps.executeQuery()) {
                // Reads the first row and returns its account id.
                rs.next();
                return rs.getString(1);
            }
        }
    }

    /**
     * Returns empty when no row matches; any SQL error becomes a RuntimeException.
     */
    private Optional<FacturaCompra> buscar(String facturaCompraId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, entidad_id, proveedor_id, fecha, estado, orden_compra_id, informe_recepcion_id,
                            recargo_total, descuento_total, generar_cxp, cuenta_pago_inmediato_id
                     FROM facturas_compra WHERE id = ?
                     """)) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing invoice yields Optional.empty(), which confirmar and
                // devolverAProveedor turn into IllegalArgumentException and estadoDe into null.
                if (!rs.next()) return Optional.empty();
                return Optional.of(new FacturaCompra(
                        rs.getString("id"),
                        rs.getString("entidad_id"),
                        rs.getString("proveedor_id"),
                        LocalDate.parse(rs.getString("fecha").substring(0, 10)),
                        rs.getString("estado"),
                        rs.getString("orden_compra_id"),
                        rs.getString("informe_recepcion_id"),
                        Dinero.de(rs.getString("recargo_total")),
                        Dinero.de(rs.getString("descuento_total")),
                        rs.getBoolean("generar_cxp"),
                        rs.getString("cuenta_pago_inmediato_id")));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns account ids already resolved at draft time, in line order; an empty list means the
     * invoice has no fixed assets.
     */
    private List<LineaActivoFijoRegistro> lineasActivoFijoDe(String facturaCompraId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT cuenta_activo_fijo_id, cantidad, costo_unitario
                     FROM lineas_factura_compra_activo_fijo WHERE factura_compra_id = ? ORDER BY linea
                     """)) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                List<LineaActivoFijoRegistro> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new LineaActivoFijoRegistro(
                            rs.getString("cuenta_activo_fijo_id"),
                            new BigDecimal(rs.getString("cantidad")),
                            Dinero.de(rs.getString("costo_unitario"))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds each stock line from its stored text values; the importe column is not read.
     */
    private List<LineaFacturaCompraRegistro> lineasDe(String facturaCompraId) {
        List<LineaFacturaCompraRegistro> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT producto_id, almacen_id, cantidad, costo_unitario
                     FROM lineas_factura_compra WHERE factura_compra_id = ? ORDER BY linea
                     """)) {
            ps.setString(1, facturaCompraId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new LineaFacturaCompraRegistro(
                            rs.getString("producto_id"),
                            rs.getString("almacen_id"),
                            new BigDecimal(rs.getString("cantidad")),
                            Dinero.de(rs.getString("costo_unitario"))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Estado actual de una factura de compra, o {@code null} si no existe. */
    public String estadoDe(String facturaCompraId) {
        // Returns null instead of throwing when the invoice does not exist.
        return buscar(facturaCompraId).map(FacturaCompra::estado).orElse(null);
    }

    // ---- Tipos de dominio ----------------------------------------------

    public record LineaCompraInput(
            String productoId,
            String almacenId,
            BigDecimal cantidad,
            Dinero costoUnitario
    ) {}

    /**
     * Carries an account code, not an id; crearBorrador resolves it when the line is stored.
     */
    public record LineaActivoFijoInput(
            String descripcion,
            String cuentaActivoFijoCodigo,
            BigDecimal cantidad,
            Dinero costoUnitario
    ) {}

    /**
     * Snapshot of an invoice row read by buscar; later changes to the row are not reflected in it.
     */
    private record FacturaCompra(
            String id,
            String entidadId,
            String proveedorId,
            LocalDate fecha,
            String estado,
            String ordenCompraId,
            String informeRecepcionId,
            Dinero recargoTotal,
            Dinero descuentoTotal,
            boolean generarCxp,
            String cuentaPagoInmediatoId
    ) {}

    /**
     * Used as a HashMap key in confirmar, relying on value equality across its four fields.
     */
    private record LineaFacturaCompraRegistro(
            String productoId,
            String almacenId,
            BigDecimal cantidad,
            Dinero costoUnitario
    ) {}

    /**
     * Holds the resolved account id, so confirmar groups debits directly by it.
     */
    private record LineaActivoFijoRegistro(
            String cuentaActivoFijoId,
            BigDecimal cantidad,
            Dinero costoUnitario
    ) {}
}
