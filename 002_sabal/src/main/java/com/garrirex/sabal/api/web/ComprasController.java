/*
 * Exposes purchasing over /api: suppliers, purchase drafts and their confirmation or return,
 * purchase orders, receiving reports, supplier advances and purchase reports. Request records
 * carry amounts as strings, which are turned into Dinero, and dates as ISO text, which is parsed
 * with LocalDate.parse. confirmar and devolver act on the id returned by crearBorrador. A draft
 * can point to a purchase order and a receiving report created through the other endpoints.
 * Confirming and returning reply with the accounting voucher id plus its number.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.compras.AnticipoProveedorService;
import com.garrirex.sabal.api.compras.CompraReporteService;
import com.garrirex.sabal.api.compras.CompraService;
import com.garrirex.sabal.api.compras.InformeRecepcionService;
import com.garrirex.sabal.api.compras.OrdenCompraService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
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

@RestController
@RequestMapping("/api")
public class ComprasController {

    private final CompraService servicio;
    private final OrdenCompraService ordenCompraService;
    private final InformeRecepcionService informeRecepcionService;
    private final AnticipoProveedorService anticipoProveedorService;
    private final CompraReporteService reporteService;
    /**
     * Kept, together with dialecto, so respuestaComprobante can look up voucher numbers.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    public ComprasController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new CompraService(dataSource, dialecto);
        // Only CompraService and AnticipoProveedorService receive the SQL dialect; the other
        // services are built from the DataSource alone.
        this.ordenCompraService = new OrdenCompraService(dataSource);
        this.informeRecepcionService = new InformeRecepcionService(dataSource);
        this.anticipoProveedorService = new AnticipoProveedorService(dataSource, dialecto);
        this.reporteService = new CompraReporteService(dataSource);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * A HashMap is used because numero may be null and Map.of rejects null values. A null or blank
     * voucher id skips the number lookup and yields {"comprobanteId": id, "numero": null}.
     */
    private Map<String, Object> respuestaComprobante(String comprobanteId) {
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        r.put("numero", comprobanteId == null || comprobanteId.isBlank()
                ? null : NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    public record SolicitudProveedor(String entidadId, String nombre, String nit, String subcuentaObligatoria,
                                     String provinciaCodigo, String municipioCodigo, String direccion,
                                     String condicionesPago, String monedaHabitual,
                                     String contactoNombre, String contactoTelefono, String contactoCorreo) {}

    @PostMapping("/proveedores")
    public Map<String, String> crearProveedor(@RequestBody SolicitudProveedor s) {
        // The request fields are copied in order into CompraService.DatosProveedor.
        String id = servicio.crearProveedor(new CompraService.DatosProveedor(s.entidadId(), s.nombre(),
                s.nit(), s.subcuentaObligatoria(), s.provinciaCodigo(), s.municipioCodigo(),
                s.direccion(), s.condicionesPago(), s.monedaHabitual(),
                s.contactoNombre(), s.contactoTelefono(), s.contactoCorreo()));
        return Map.of("id", id);
    }

    /**
     * Amounts arrive as strings and are converted with Dinero.de, while quantities are plain
     * BigDecimal.
     */
    public record LineaCompraDto(String productoId, String almacenId, BigDecimal cantidad,
                                 String costoUnitario) {}

    public record LineaActivoFijoDto(String descripcion, String cuentaActivoFijoCodigo,
                                     BigDecimal cantidad, String costoUnitario) {}

    /**
     * generarCxp is a Boolean so that leaving it out can be told apart from false; crearBorrador
     * treats an absent value as true.
     */
    public record SolicitudCompra(String entidadId, String proveedorId, String numeroProveedor,
                                  String fecha, List<LineaCompraDto> lineas,
                                  List<LineaActivoFijoDto> lineasActivoFijo,
                                  String recargoTotal, String descuentoTotal, Boolean generarCxp,
                                  String cuentaPagoInmediatoCodigo, String ordenCompraId,
                                  String informeRecepcionId) {}

    @PostMapping("/compras")
    public Map<String, String> crearBorrador(@RequestBody SolicitudCompra s) {
        // A missing list of product lines or fixed-asset lines becomes an empty list, so a draft
        // may carry only one kind of line.
        List<CompraService.LineaCompraInput> lineas = (s.lineas() == null ? List.<LineaCompraDto>of() : s.lineas()).stream()
                .map(l -> new CompraService.LineaCompraInput(l.productoId(), l.almacenId(),
                        l.cantidad(), Dinero.de(l.costoUnitario())))
                .toList();
        List<CompraService.LineaActivoFijoInput> lineasAf = (s.lineasActivoFijo() == null
                ? List.<LineaActivoFijoDto>of() : s.lineasActivoFijo()).stream()
                .map(l -> new CompraService.LineaActivoFijoInput(l.descripcion(),
                        l.cuentaActivoFijoCodigo(), l.cantidad(), Dinero.de(l.costoUnitario())))
                .toList();
        // fecha must be ISO yyyy-MM-dd or LocalDate.parse throws DateTimeParseException. A missing
        // surcharge or discount becomes Dinero.CERO, and generarCxp is true unless sent explicitly
        // as false.
        String id = servicio.crearBorrador(s.entidadId(), s.proveedorId(), s.numeroProveedor(),
                LocalDate.parse(s.fecha()), lineas, lineasAf,
                s.recargoTotal() != null ? Dinero.de(s.recargoTotal()) : Dinero.CERO,
                s.descuentoTotal() != null ? Dinero.de(s.descuentoTotal()) : Dinero.CERO,
                s.generarCxp() == null || s.generarCxp(),
                s.cuentaPagoInmediatoCodigo(), s.ordenCompraId(), s.informeRecepcionId());
        return Map.of("id", id);
    }

    @GetMapping("/compras")
    public List<CompraService.CompraConfirmadaInfo> listarConfirmadas(@RequestParam String entidadId) {
        return servicio.listarConfirmadas(entidadId);
    }

    /**
     * anticipoIdAAplicar and montoAnticipoAAplicar are optional; without an amount Dinero.CERO is
     * passed, even when an advance id is given.
     */
    public record SolicitudConfirmar(String ejercicioId, String periodoId, String confirmadoPor,
                                     String anticipoIdAAplicar, String montoAnticipoAAplicar) {}

    @PostMapping("/compras/{id}/confirmar")
    public Map<String, Object> confirmar(@PathVariable String id, @RequestBody SolicitudConfirmar s) {
        // id is the draft id returned earlier by crearBorrador.
        String comprobanteId = servicio.confirmar(id, s.ejercicioId(), s.periodoId(), s.confirmadoPor(),
                s.anticipoIdAAplicar(),
                s.montoAnticipoAAplicar() != null ? Dinero.de(s.montoAnticipoAAplicar()) : Dinero.CERO);
        return respuestaComprobante(comprobanteId);
    }

    @GetMapping("/compras/{id}/estado")
    public Map<String, String> estado(@PathVariable String id) {
        // The state is returned as {"estado": ...}; Map.of throws NullPointerException if the
        // service gives null.
        return Map.of("estado", servicio.estadoDe(id));
    }

    @GetMapping("/compras/{id}/discrepancias")
    public List<CompraService.DiscrepanciaRegistro> discrepancias(@PathVariable String id) {
        return servicio.discrepanciasDe(id);
    }

    public record SolicitudDevolucion(String ejercicioId, String periodoId, String confirmadoPor) {}

    @PostMapping("/compras/{id}/devolver")
    public Map<String, Object> devolver(@PathVariable String id, @RequestBody SolicitudDevolucion s) {
        // Returns the same voucher shape as confirmar, built by respuestaComprobante.
        return respuestaComprobante(servicio.devolverAProveedor(id, s.ejercicioId(), s.periodoId(), s.confirmadoPor()));
    }

    public record LineaOrdenDto(String productoId, BigDecimal cantidadPedida, String costoUnitarioEstimado) {}

    public record SolicitudOrdenCompra(String entidadId, String proveedorId, String fecha,
                                       List<LineaOrdenDto> lineas) {}

    @PostMapping("/ordenes-compra")
    public Map<String, String> crearOrden(@RequestBody SolicitudOrdenCompra s) {
        // Unlike crearBorrador, lineas is not defaulted here, so a request without it throws
        // NullPointerException before the service is called.
        List<OrdenCompraService.LineaOrdenInput> lineas = s.lineas().stream()
                .map(l -> new OrdenCompraService.LineaOrdenInput(l.productoId(), l.cantidadPedida(),
                        Dinero.de(l.costoUnitarioEstimado()))).toList();
        return Map.of("id", ordenCompraService.crear(s.entidadId(), s.proveedorId(),
                LocalDate.parse(s.fecha()), lineas));
    }

    @GetMapping("/ordenes-compra/{id}")
    public OrdenCompraService.OrdenCompra buscarOrden(@PathVariable String id) {
        // An unknown id becomes an IllegalArgumentException naming the order.
        return ordenCompraService.buscar(id)
                .orElseThrow(() -> new IllegalArgumentException("No existe la orden " + id));
    }

    @GetMapping("/ordenes-compra/{id}/lineas")
    public List<OrdenCompraService.LineaOrdenRegistro> lineasOrden(@PathVariable String id) {
        return ordenCompraService.lineasDe(id);
    }

    public record LineaRecepcionDto(String productoId, String almacenId, BigDecimal cantidad,
                                    String costoUnitario) {}

    public record SolicitudInformeRecepcion(String entidadId, String proveedorId, String ordenCompraId,
                                            String fecha, List<LineaRecepcionDto> lineas) {}

    @PostMapping("/informes-recepcion")
    public Map<String, String> registrarRecepcion(@RequestBody SolicitudInformeRecepcion s) {
        // As in crearOrden, lineas must be present, and each costoUnitario goes through Dinero.de.
        List<InformeRecepcionService.LineaRecepcionInput> lineas = s.lineas().stream()
                .map(l -> new InformeRecepcionService.LineaRecepcionInput(l.productoId(), l.almacenId(),
                        l.cantidad(), Dinero.de(l.costoUnitario()))).toList();
        String id = informeRecepcionService.registrar(s.entidadId(), s.proveedorId(), s.ordenCompraId(),
                LocalDate.parse(s.fecha()), lineas);
        return Map.of("id", id);
    }

    @GetMapping("/informes-recepcion/{id}/lineas")
    public List<InformeRecepcionService.LineaRecepcionRegistro> lineasRecepcion(@PathVariable String id) {
        return informeRecepcionService.lineasDe(id);
    }

    public record SolicitudAnticipo(String entidadId, String proveedorId, String ejercicioId, String periodoId,
                                    String fecha, String monto, String asentadoPor) {}

    @PostMapping("/anticipos-proveedor")
    public Map<String, String> registrarAnticipo(@RequestBody SolicitudAnticipo s) {
        // monto is passed straight to Dinero.de with no default, and fecha must be ISO yyyy-MM-dd.
        String id = anticipoProveedorService.registrarAnticipo(s.entidadId(), s.proveedorId(), s.ejercicioId(),
                s.periodoId(), LocalDate.parse(s.fecha()), Dinero.de(s.monto()), s.asentadoPor());
        return Map.of("id", id);
    }

    @GetMapping("/anticipos-proveedor/pendientes")
    public List<AnticipoProveedorService.Anticipo> anticiposPendientes(@RequestParam String entidadId) {
        return anticipoProveedorService.pendientesDe(entidadId);
    }

    @GetMapping("/compras/reportes/por-proveedor")
    public List<CompraReporteService.TotalPorProveedor> reportePorProveedor(
            @RequestParam String entidadId) {
        return reporteService.porProveedor(entidadId);
    }

    @GetMapping("/compras/reportes/por-producto")
    public List<CompraReporteService.TotalPorProducto> reportePorProducto(
            @RequestParam String entidadId) {
        return reporteService.porProducto(entidadId);
    }

    @GetMapping("/compras/reportes/por-periodo")
    public List<CompraReporteService.TotalPorPeriodo> reportePorPeriodo(
            @RequestParam String entidadId, @RequestParam String desde, @RequestParam String hasta) {
        // Both bounds are parsed as ISO yyyy-MM-dd; an unparseable one fails the request before
        // the service runs.
        return reporteService.porPeriodo(entidadId, LocalDate.parse(desde), LocalDate.parse(hasta));
    }

    @GetMapping("/compras/reportes/antiguedad-saldos")
    public List<CompraReporteService.SaldoConAntiguedad> reporteAntiguedadSaldos(
            @RequestParam String entidadId) {
        // Ages are measured against today's date from the server clock and default time zone, so
        // the same request can give different results from one day to the next.
        return reporteService.antiguedadSaldos(entidadId, LocalDate.now());
    }
}
