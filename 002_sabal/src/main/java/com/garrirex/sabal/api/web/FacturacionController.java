/*
 * Exposes invoicing under /api: clients, draft invoices, issuing, cancellation by credit note,
 * debit notes, returns, account configuration and the invoice PDF. Most calls go to one
 * FacturaService built from the injected DataSource and Dialecto. Client creation opens a
 * connection itself and hands it to ClienteRepository, and the PDF is rendered by
 * FacturaPdfService from FacturaService.datosParaImprimir. The id returned by POST /facturas is
 * the path id for issuing, status, notes, returns and the PDF. Replies that involve a voucher add
 * its number through NumeroComprobante.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.facturacion.ClienteRepository;
import com.garrirex.sabal.api.facturacion.FacturaPdfService;
import com.garrirex.sabal.api.facturacion.FacturaService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints del subsistema de Facturación.
 *
 * <p>Clientes, facturas en borrador y su emisión, anulación por nota de
 * crédito, notas de débito, devoluciones, configuración de cuentas y PDF de
 * la factura.
 */
@RestController
@RequestMapping("/api")
public class FacturacionController {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final FacturaService facturaService;
    /**
     * Both helpers are created with no arguments and live as long as the controller; the
     * repository gets a fresh connection on each call.
     */
    private final FacturaPdfService pdfService = new FacturaPdfService();
    private final ClienteRepository clienteRepository = new ClienteRepository();

    public FacturacionController(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.facturaService = new FacturaService(dataSource, dialecto);
    }

    /**
     * Like the voucher reply in the other controllers, but the caller chooses the key for the id;
     * a null or blank id gives numero null, which a HashMap accepts.
     */
    private Map<String, Object> respuestaComprobante(String claveId, String comprobanteId) {
        Map<String, Object> r = new HashMap<>();
        r.put(claveId, comprobanteId);
        r.put("numero", (comprobanteId == null || comprobanteId.isBlank())
                ? null : NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    /** Una nota de crédito o débito responde su id y el número de su comprobante. */
    private Map<String, Object> respuestaNota(String claveId, String notaId) {
        // When comprobanteDe is empty, orElse(null) makes numero null. The note id is then added
        // under claveId, for example notaCreditoId, so the reply holds both ids.
        Map<String, Object> r = respuestaComprobante("comprobanteId", facturaService.comprobanteDe(notaId).orElse(null));
        r.put(claveId, notaId);
        return r;
    }

    public record SolicitudCliente(String entidadId, String nombre, String nit, boolean esPersonaJuridica) {}

    @PostMapping("/clientes")
    public java.util.Map<String, String> crearCliente(
            @RequestBody SolicitudCliente s) throws SQLException {
        // try-with-resources closes the connection whether crear returns or throws; any
        // SQLException propagates out of the endpoint.
        try (Connection conn = dataSource.getConnection()) {
            String id = clienteRepository.crear(conn, s.entidadId(), s.nombre(), s.nit(),
                    s.esPersonaJuridica());
            return java.util.Map.of("id", id);
        }
    }

    /**
     * cantidad binds directly as BigDecimal, but precioUnitario arrives as text and becomes Dinero
     * only in aDominio.
     */
    public record LineaFacturaDto(String descripcion, BigDecimal cantidad, String precioUnitario,
                                  String productoId, String almacenId) {
        /**
         * Converts a request line into the service's input record; invoices and debit notes both
         * go through it.
         */
        FacturaService.LineaFacturaInput aDominio() {
            return new FacturaService.LineaFacturaInput(descripcion, cantidad,
                    Dinero.de(precioUnitario), productoId, almacenId);
        }
    }

    public record SolicitudFactura(String entidadId, String clienteId, String fecha,
                                   List<LineaFacturaDto> lineas) {}

    @PostMapping("/facturas")
    public java.util.Map<String, String> crearBorrador(
            @RequestBody SolicitudFactura s) {
        // Lines are converted one by one with aDominio, keeping their order; a null lineas list
        // makes stream() throw NullPointerException.
        String id = facturaService.crearBorrador(s.entidadId(), s.clienteId(),
                LocalDate.parse(s.fecha()),
                s.lineas().stream().map(LineaFacturaDto::aDominio).toList());
        return java.util.Map.of("id", id);
    }

    public record SolicitudEmitir(String ejercicioId, String periodoId, String serie,
                                  String tipoPago, String asentadoPor, String tasaImpuesto,
                                  String moneda, String tasaCambio) {}

    @PostMapping("/facturas/{id}/emitir")
    public Map<String, Object> emitir(@PathVariable String id,
                                      @RequestBody SolicitudEmitir s) {
        // A missing or blank tasaImpuesto means zero tax: "" gives BigDecimal.ZERO, while "0.10"
        // gives 0.10.
        BigDecimal tasaImpuesto = s.tasaImpuesto() == null || s.tasaImpuesto().isBlank()
                ? BigDecimal.ZERO : new BigDecimal(s.tasaImpuesto());
        // A missing or blank tasaCambio is passed on as null, unlike the tax rate, which defaults
        // to zero.
        BigDecimal tasaCambio = s.tasaCambio() == null || s.tasaCambio().isBlank()
                ? null : new BigDecimal(s.tasaCambio());
        // tipoPago must exactly match a TipoPago constant name; valueOf throws
        // IllegalArgumentException otherwise and NullPointerException when it is missing.
        String comprobanteId = facturaService.emitir(id, s.ejercicioId(), s.periodoId(),
                s.serie(), FacturaService.TipoPago.valueOf(s.tipoPago()),
                s.asentadoPor(), tasaImpuesto, s.moneda(), tasaCambio);
        return respuestaComprobante("comprobanteId", comprobanteId);
    }

    @GetMapping("/facturas/{id}/estado")
    public java.util.Map<String, String> estado(@PathVariable String id) {
        // An id with no known state yields "desconocido" instead of an error.
        return java.util.Map.of("estado", facturaService.estadoDe(id).orElse("desconocido"));
    }

    public record SolicitudNotaCredito(String serieNotaCredito, String asentadoPor) {}

    @PostMapping("/facturas/{id}/anular-por-nota-credito")
    public Map<String, Object> anularPorNotaCredito(@PathVariable String id,
                                                    @RequestBody SolicitudNotaCredito s) {
        String notaCreditoId = facturaService.anularPorNotaCredito(id,
                s.serieNotaCredito(), s.asentadoPor());
        return respuestaNota("notaCreditoId", notaCreditoId);
    }

    /** Datos de una nota de débito sobre una factura. */
    public record SolicitudNotaDebito(String fecha, String ejercicioId, String periodoId,
                                      String serie, List<LineaFacturaDto> lineas,
                                      String tipoPago, String asentadoPor) {}

    @PostMapping("/facturas/{id}/nota-debito")
    public Map<String, Object> emitirNotaDebito(@PathVariable String id,
                                                @RequestBody SolicitudNotaDebito s) {
        // Debit-note lines use the same LineaFacturaDto conversion as invoice lines, and fecha and
        // tipoPago are parsed as in the other endpoints.
        String notaDebitoId = facturaService.emitirNotaDebito(id, LocalDate.parse(s.fecha()),
                s.ejercicioId(), s.periodoId(), s.serie(),
                s.lineas().stream().map(LineaFacturaDto::aDominio).toList(),
                FacturaService.TipoPago.valueOf(s.tipoPago()), s.asentadoPor());
        return respuestaNota("notaDebitoId", notaDebitoId);
    }

    /**
     * Each returned line names an invoice line id and a quantity, and both are forwarded
     * unchanged.
     */
    public record DevolucionLineaDto(String lineaFacturaId, BigDecimal cantidad) {
        FacturaService.DevolucionLineaInput aDominio() {
            return new FacturaService.DevolucionLineaInput(lineaFacturaId, cantidad);
        }
    }

    public record SolicitudDevolucion(String ejercicioId, String periodoId, List<DevolucionLineaDto> lineas,
                                      String motivo, String asentadoPor) {}

    /** Registra la devolución de líneas de una factura y responde con el
     *  comprobante generado. */
    @PostMapping("/facturas/{id}/devolucion")
    public Map<String, Object> registrarDevolucion(@PathVariable String id,
                                                   @RequestBody SolicitudDevolucion s) {
        String comprobanteId = facturaService.registrarDevolucion(id, s.ejercicioId(), s.periodoId(),
                s.lineas().stream().map(DevolucionLineaDto::aDominio).toList(),
                s.motivo(), s.asentadoPor());
        return respuestaComprobante("comprobanteId", comprobanteId);
    }

    public record SolicitudConfiguracionFacturacion(String entidadId,
                                                   String cuentaIngresoBienesId,
                                                   String cuentaIngresoServiciosId,
                                                   String cuentaCostoBienesId,
                                                   String cuentaResultadoCambiarioId) {}

    /**
     * Sets an entity's income, cost and exchange-result account ids in one call; the reply has no
     * body.
     */
    @PostMapping("/facturacion/configuracion")
    public void configurarCuentas(@RequestBody SolicitudConfiguracionFacturacion s) {
        facturaService.configurarCuentas(s.entidadId(), s.cuentaIngresoBienesId(),
                s.cuentaIngresoServiciosId(), s.cuentaCostoBienesId(),
                s.cuentaResultadoCambiarioId());
    }

    /** PDF de la factura, entregado como adjunto. */
    @GetMapping(value = "/facturas/{id}/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> facturaPdf(@PathVariable String id) {
        // The invoice data is read first and rendered to bytes; the header always names the file
        // factura.pdf, whatever the invoice id.
        byte[] pdf = pdfService.generar(facturaService.datosParaImprimir(id));
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header("Content-Disposition", "attachment; filename=\"factura.pdf\"")
                .body(pdf);
    }
}
