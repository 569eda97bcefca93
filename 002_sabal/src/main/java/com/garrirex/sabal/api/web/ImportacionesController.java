/*
 * Maps the import and export cycle onto HTTP: advances to a supplier, single-item and multi-item
 * imported goods entries, contracts, export entries and exits, the account 194 reconciliation and
 * several reports. Each handler turns the text fields of its request record into LocalDate,
 * Dinero, BigDecimal or enum values and calls the matching ImportacionService method. Handlers
 * that post a voucher reply through respuestaComprobante, which reads the voucher number with
 * NumeroComprobante. Advances reply through respuestaAnticipo, which first looks up the advance's
 * voucher. The DataSource and Dialecto are shared by the service and by these lookups.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.importaciones.ImportacionService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints del ciclo de importación: anticipo a proveedor,
 * entrada de mercancía importada, operación con contrato y reportes de
 * estado.
 */
@RestController
@RequestMapping("/api/importaciones")
public class ImportacionesController {

    /**
     * Built in the constructor from the same DataSource and Dialecto the controller keeps, so the
     * service's postings and the controller's own lookups read the same database.
     */
    private final ImportacionService servicio;
    /**
     * Kept beside the service for respuestaAnticipo's direct query and for NumeroComprobante
     * lookups.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    public ImportacionesController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new ImportacionService(dataSource, dialecto);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    private Map<String, Object> respuestaComprobante(String comprobanteId) {
        // A HashMap is used instead of Map.of because "numero" may be null, and Map.of rejects
        // null values.
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        // A null or blank voucher id yields a null number without calling NumeroComprobante;
        // otherwise the number is looked up with the shared DataSource and Dialecto.
        r.put("numero", (comprobanteId == null || comprobanteId.isBlank())
                ? null : NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    /**
     * The reply for an advance: its voucher with the number, as for any posting, plus the advance id
     * that a later multi-item entry applies.
     */
    private Map<String, Object> respuestaAnticipo(String anticipoId) {
        // Try-with-resources closes the connection, statement and result set even when the query
        // or respuestaComprobante throws.
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "SELECT comprobante_id FROM anticipos_importacion WHERE id = ?")) {
            ps.setString(1, anticipoId);
            try (ResultSet rs = ps.executeQuery()) {
                // When no advance row has this id, the voucher id is null, so the reply carries
                // null "comprobanteId" and "numero" but still returns the given anticipoId.
                Map<String, Object> r = respuestaComprobante(rs.next() ? rs.getString(1) : null);
                r.put("anticipoId", anticipoId);
                return r;
            }
        } catch (SQLException e) {
            // The checked SQLException is wrapped so the handler method signatures need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    // ---- Anticipo -------------------------------------------------------

    public record SolicitudAnticipo(
            String entidadId, String ejercicioId, String periodoId, String fecha,
            String monto, String asentadoPor) {}

    /**
     * Advance without a contract; the reply holds the voucher id, its number and the advance id
     * that a later entry can apply.
     */
    @PostMapping("/anticipos")
    public Map<String, Object> anticipo(@RequestBody SolicitudAnticipo s) {
        // LocalDate.parse expects an ISO date such as 2024-03-15 and throws DateTimeParseException
        // on other text or NullPointerException on null, before the service is reached.
        String id = servicio.registrarAnticipo(s.entidadId(), s.ejercicioId(), s.periodoId(),
                LocalDate.parse(s.fecha()), Dinero.de(s.monto()), s.asentadoPor());
        return respuestaAnticipo(id);
    }

    // ---- Entrada de mercancía importada ---------------------------------

    public record SolicitudEntradaImportada(
            String entidadId, String ejercicioId, String periodoId, String fecha,
            String productoId, String almacenId, BigDecimal cantidad,
            String costoMercanciaTotal, String gastosImportacionTotal,
            String anticipoId,              // opcional; el anticipo que se aplica
            String anticipoAplicado,        // opcional; vacío o null = sin anticipo
            String asentadoPor) {}

    @PostMapping("/entradas")
    public Map<String, Object> entrada(@RequestBody SolicitudEntradaImportada s) {
        // The optional advance goes through dineroOCero, so an omitted advance reaches the service
        // as zero, not null; the advance named is discounted from its balance.
        String id = servicio.confirmarEntradaImportada(s.entidadId(), s.ejercicioId(),
                s.periodoId(), LocalDate.parse(s.fecha()), s.productoId(), s.almacenId(),
                s.cantidad(), Dinero.de(s.costoMercanciaTotal()),
                Dinero.de(s.gastosImportacionTotal()),
                s.anticipoId() == null || s.anticipoId().isBlank() ? null : s.anticipoId(),
                dineroOCero(s.anticipoAplicado()),
                s.asentadoPor());
        // The service returns a voucher id, so the reply carries that id and its number, but no
        // advance id.
        return respuestaComprobante(id);
    }

    /**
     * Null and blank text, such as "" or "   ", both give Dinero.CERO; any other text goes to
     * Dinero.de as given.
     */
    private static Dinero dineroOCero(String texto) {
        return texto != null && !texto.isBlank() ? Dinero.de(texto) : Dinero.CERO;
    }

    // ---- Contratos ------------------------------------------------------

    public record SolicitudContrato(
            String entidadId, String proveedor, String moneda, String incoterm,
            String condicionesPago, Integer plazoEntregaDias) {}

    @PostMapping("/contratos")
    public Map<String, String> registrarContrato(@RequestBody SolicitudContrato s) {
        // plazoEntregaDias is an Integer, so an omitted field reaches the service as null rather
        // than zero.
        String id = servicio.registrarContrato(s.entidadId(), s.proveedor(), s.moneda(),
                s.incoterm(), s.condicionesPago(), s.plazoEntregaDias());
        // Map.of rejects a null id, so a null return from the service ends in a
        // NullPointerException.
        return Map.of("id", id);
    }

    @PostMapping("/contratos/{id}/cerrar")
    public void cerrarContrato(@PathVariable String id) {
        servicio.cerrarContrato(id);
    }

    @GetMapping("/contratos/{id}/estado")
    public ImportacionService.EstadoContrato estadoDeContrato(@PathVariable String id) {
        return servicio.estadoDeContrato(id);
    }

    public record SolicitudAnticipoConContrato(
            String entidadId, String contratoId, String ejercicioId,
            String periodoId, String fecha, String monto, String asentadoPor) {}

    /**
     * Same reply as the plain advance, but the contract id is taken from the path; the contratoId
     * field in the body is not read.
     */
    @PostMapping("/contratos/{contratoId}/anticipos")
    public Map<String, Object> anticipoConContrato(@PathVariable String contratoId,
                                                   @RequestBody SolicitudAnticipoConContrato s) {
        // This call passes seven arguments, contratoId second, unlike the six-argument call in
        // anticipo.
        String id = servicio.registrarAnticipo(s.entidadId(), contratoId, s.ejercicioId(),
                s.periodoId(), LocalDate.parse(s.fecha()), Dinero.de(s.monto()), s.asentadoPor());
        return respuestaAnticipo(id);
    }

    // ---- Entrada de importación multi-ítem (prorrateo) ------------------

    public record ItemEntradaDto(
            String productoId, String almacenId, BigDecimal cantidad,
            String costoMercanciaTotal, BigDecimal pesoKg, BigDecimal volumenM3) {

        /**
         * Converts one JSON item to the service's item type; only the cost total is parsed with
         * Dinero.de, while quantity, weight and volume pass through as BigDecimal, null included.
         */
        ImportacionService.ItemImportado aDominio() {
            return new ImportacionService.ItemImportado(productoId, almacenId, cantidad,
                    Dinero.de(costoMercanciaTotal), pesoKg, volumenM3);
        }
    }

    public record SolicitudEntradaMultiple(
            String entidadId, String contratoId, String ejercicioId, String periodoId,
            String fecha, List<ItemEntradaDto> items, String gastosImportacionTotal,
            String baseProrrateo, String anticipoId, String anticipoAplicado,
            String asentadoPor) {}

    @PostMapping("/entradas/multiple")
    public Map<String, Object> entradaMultiple(@RequestBody SolicitudEntradaMultiple s) {
        // A null item list makes s.items().stream() throw a NullPointerException before the
        // service is called.
        String id = servicio.confirmarEntradaImportadaMultiple(s.entidadId(), s.contratoId(),
                s.ejercicioId(), s.periodoId(), LocalDate.parse(s.fecha()),
                s.items().stream().map(ItemEntradaDto::aDominio).toList(),
                Dinero.de(s.gastosImportacionTotal()),
                ImportacionService.BaseProrrateo.valueOf(s.baseProrrateo()),
                s.anticipoId(),
                s.anticipoAplicado() == null || s.anticipoAplicado().isBlank() ? null
                        : Dinero.de(s.anticipoAplicado()),
                s.asentadoPor());
        return respuestaComprobante(id);
    }

    // ---- Conciliación cuenta 194 ----------------------------------------

    @GetMapping("/conciliacion/194")
    public ImportacionService.ResultadoConciliacion conciliarCuenta194(
            @RequestParam String entidadId, @RequestParam String ejercicioId) {
        // Both query parameters are required; Spring rejects a request that lacks either one
        // before this method runs.
        return servicio.conciliarCuenta194(entidadId, ejercicioId);
    }

    // ---- Exportación ----------------------------------------------------

    public record SolicitudEntradaExportacion(
            String entidadId, String ejercicioId, String periodoId, String fecha,
            String productoId, String almacenId, String cantidad, String costoUnitario,
            String cuentaOrigenCodigo, String asentadoPor) {}

    @PostMapping("/exportacion/entradas")
    public Map<String, Object> entradaExportacion(@RequestBody SolicitudEntradaExportacion s) {
        // Cantidad arrives as text and goes through new BigDecimal, which throws
        // NumberFormatException on text that is not a number.
        String id = servicio.registrarEntradaMercanciaExportacion(s.entidadId(),
                s.ejercicioId(), s.periodoId(), LocalDate.parse(s.fecha()), s.productoId(),
                s.almacenId(), new BigDecimal(s.cantidad()), Dinero.de(s.costoUnitario()),
                s.cuentaOrigenCodigo(), s.asentadoPor());
        return respuestaComprobante(id);
    }

    public record SolicitudSalidaExportacion(
            String entidadId, String ejercicioId, String periodoId, String fecha,
            String productoId, String almacenId, String cantidad, String importeVenta,
            String cuentaCobroCodigo, String cuentaIngresoCodigo, String asentadoPor) {}

    @PostMapping("/exportacion/salidas")
    public Map<String, Object> salidaExportacion(@RequestBody SolicitudSalidaExportacion s) {
        // Same conversions as the export entry: text quantity to BigDecimal, the sale amount
        // through Dinero.de, and an ISO date.
        String id = servicio.registrarSalidaExportacion(s.entidadId(), s.ejercicioId(),
                s.periodoId(), LocalDate.parse(s.fecha()), s.productoId(), s.almacenId(),
                new BigDecimal(s.cantidad()), Dinero.de(s.importeVenta()),
                s.cuentaCobroCodigo(), s.cuentaIngresoCodigo(), s.asentadoPor());
        return respuestaComprobante(id);
    }

    // ---- Reportes -------------------------------------------------------

    @GetMapping("/reportes/contratos")
    public List<ImportacionService.EstadoContrato> listarContratos(@RequestParam String entidadId) {
        return servicio.listarContratos(entidadId);
    }

    @GetMapping("/reportes/costo-por-producto")
    public List<ImportacionService.CostoImportacionProducto> costoPorProducto(
            @RequestParam String entidadId,
            @RequestParam String desde,
            @RequestParam String hasta) {
        // Both bounds are parsed as ISO dates and passed in the order desde, hasta.
        return servicio.costoImportacionPorProducto(entidadId,
                LocalDate.parse(desde), LocalDate.parse(hasta));
    }

    @GetMapping("/reportes/anticipos-pendientes")
    public List<ImportacionService.AnticipoPendiente> anticiposPendientes(
            @RequestParam String entidadId) {
        // Reports the advances the service still counts as pending for the given entity.
        return servicio.anticiposPendientes(entidadId);
    }
}
