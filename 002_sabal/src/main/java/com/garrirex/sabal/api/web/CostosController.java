/*
 * Exposes the production-cost operations over HTTP under /api/costos. Each endpoint takes a JSON
 * body or query parameters, parses dates with LocalDate.parse, quantities with new BigDecimal and
 * money with Dinero.de, and forwards the values to one CostoProduccionService that the constructor
 * builds from the injected DataSource and Dialecto. Replies are either the service's own records
 * or small maps, and endpoints that return a voucher id also resolve its number through
 * NumeroComprobante. Order ids returned by POST /ordenes become the path id for imputing, closing
 * and the variance query. A ficha id from POST /fichas feeds its components and the fichaId of
 * that query.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.costos.CostoProduccionService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints del subsistema de Costos.
 *
 * <p>Costo de producción: centros de costo (también jerárquicos), elementos
 * de gasto con subelementos, órdenes de producción con imputación y cierre,
 * prorrateo de gastos indirectos entre órdenes, ficha de costo por producto
 * (costo estándar vs costo real), traspasos de producción propia y de
 * inversión con medios propios, y análisis de costo por centro, elemento de
 * gasto, producto y eslabón de dirección.
 */
@RestController
@RequestMapping("/api/costos")
public class CostosController {

    /**
     * The single service instance serves every request; it is created here rather than injected,
     * so it always works on this controller's DataSource and Dialecto.
     */
    private final CostoProduccionService servicio;
    /**
     * Kept next to the service only for the voucher-number lookup in respuestaComprobante.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    /**
     * The service is built from the same DataSource and Dialecto pair that later resolves voucher
     * numbers, so ids it returns are looked up in the same database.
     */
    public CostosController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new CostoProduccionService(dataSource, dialecto);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Builds the reply of endpoints that post a voucher: the id goes under comprobanteId and its
     * number under numero. A null or blank id skips the lookup and leaves numero null; a HashMap
     * is used because Map.of rejects null values.
     */
    private Map<String, Object> respuestaComprobante(String comprobanteId) {
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        r.put("numero", (comprobanteId == null || comprobanteId.isBlank())
                ? null : NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    // --- Centros de costo y elementos de gasto ---

    public record SolicitudCodificador(String entidadId, String codigo, String nombre) {}

    /**
     * The reply maps id to the new centre's id; a null id from the service would make Map.of throw
     * NullPointerException.
     */
    @PostMapping("/centros-costo")
    public Map<String, String> crearCentroCosto(@RequestBody SolicitudCodificador s) {
        return Map.of("id", servicio.crearCentroCosto(s.entidadId(), s.codigo(), s.nombre()));
    }

    public record SolicitudCentroCosto(
            String entidadId, String codigo, String nombre, String parentId) {}

    /**
     * Calls the four-argument overload of crearCentroCosto, which also receives parentId; the flat
     * endpoint above uses the three-argument one.
     */
    @PostMapping("/centros-costo/jerarquico")
    public Map<String, String> crearCentroCostoJerarquico(@RequestBody SolicitudCentroCosto s) {
        return Map.of("id",
                servicio.crearCentroCosto(s.entidadId(), s.codigo(), s.nombre(), s.parentId()));
    }

    /**
     * entidadId is a required query parameter by Spring's default, so a call without it is
     * rejected before the service runs.
     */
    @GetMapping("/centros-costo")
    public List<CostoProduccionService.CentroCostoRegistro> listarCentrosCosto(
            @RequestParam String entidadId) {
        return servicio.listarCentrosCosto(entidadId);
    }

    /**
     * activo is a primitive boolean, so a body that omits it binds as false.
     */
    public record SolicitudEdicionCentroCosto(String nombre, boolean activo) {}

    /** Edita el nombre o el estado activo de un centro de costo; el código
     *  no se envía. */
    @PutMapping("/centros-costo/{id}")
    public void editarCentroCosto(@PathVariable String id,
                                  @RequestBody SolicitudEdicionCentroCosto s) {
        // Both values are forwarded as received; an omitted nombre reaches the service as null and
        // an omitted activo as false.
        servicio.editarCentroCosto(id, s.nombre(), s.activo());
    }

    /**
     * Expense elements reuse SolicitudCodificador, the same entidadId, codigo and nombre body as
     * cost centres.
     */
    @PostMapping("/elementos-gasto")
    public Map<String, String> crearElementoGasto(@RequestBody SolicitudCodificador s) {
        return Map.of("id", servicio.crearElementoGasto(s.entidadId(), s.codigo(), s.nombre()));
    }

    @GetMapping("/elementos-gasto")
    public List<CostoProduccionService.ElementoGastoRegistro> listarElementosGasto(
            @RequestParam String entidadId) {
        return servicio.listarElementosGasto(entidadId);
    }

    public record SolicitudSubelemento(
            String entidadId, String codigo, String nombre, String elementoPadreId) {}

    /**
     * Sub-elements have their own path and body because they carry elementoPadreId, which is
     * passed unchanged to crearSubelementoGasto.
     */
    @PostMapping("/elementos-gasto/subelemento")
    public Map<String, String> crearSubelementoGasto(@RequestBody SolicitudSubelemento s) {
        return Map.of("id", servicio.crearSubelementoGasto(
                s.entidadId(), s.codigo(), s.nombre(), s.elementoPadreId()));
    }

    // --- Órdenes de producción ---

    public record SolicitudOrden(String entidadId, String productoId, String almacenId,
                                 String fecha, String tipoApertura) {}

    /**
     * estado is optional; when it is absent the service receives null.
     */
    @GetMapping("/ordenes")
    public List<CostoProduccionService.OrdenInfo> listarOrdenes(
            @RequestParam String entidadId,
            @RequestParam(required = false) String estado) {
        return servicio.listarOrdenes(entidadId, estado);
    }

    /**
     * fecha must be an ISO year-month-day string; anything else makes LocalDate.parse throw
     * DateTimeParseException before the service is called.
     */
    @PostMapping("/ordenes")
    public Map<String, String> abrirOrden(@RequestBody SolicitudOrden s) {
        // A missing or blank tipoApertura falls back to "orden"; for example a body with
        // "tipoApertura": "  " opens an order of type orden, while any non-blank text is forwarded
        // as sent.
        String tipo = s.tipoApertura() == null || s.tipoApertura().isBlank()
                ? "orden" : s.tipoApertura();
        return Map.of("id", servicio.abrirOrden(
                s.entidadId(), s.productoId(), s.almacenId(),
                LocalDate.parse(s.fecha()), tipo));
    }

    /**
     * The fields match the parameters of imputarGasto one for one, except that monto and fecha
     * arrive as text.
     */
    public record SolicitudImputacion(
            String cuentaGastoOrigenCodigo, String cuentaProduccionEnProcesoCodigo,
            String centroCostoId, String elementoGastoId,
            String monto, String fecha, String concepto,
            String ejercicioId, String periodoId, String asentadoPor) {}

    @PostMapping("/ordenes/{id}/imputar")
    public Map<String, Object> imputar(@PathVariable String id,
                                       @RequestBody SolicitudImputacion s) {
        // The order id comes from the path, not the body; monto becomes Dinero and fecha a
        // LocalDate before the call.
        String comprobanteId = servicio.imputarGasto(id,
                s.cuentaGastoOrigenCodigo(), s.cuentaProduccionEnProcesoCodigo(),
                s.centroCostoId(), s.elementoGastoId(),
                Dinero.de(s.monto()), LocalDate.parse(s.fecha()), s.concepto(),
                s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    /**
     * cantidadProducida is text turned into a BigDecimal, so "12.5" keeps its exact scale; a null
     * value makes the BigDecimal constructor throw NullPointerException.
     */
    public record SolicitudCierre(String cuentaProduccionEnProcesoCodigo,
                                  String cantidadProducida, String fecha,
                                  String ejercicioId, String periodoId, String asentadoPor) {}

    @PostMapping("/ordenes/{id}/cerrar")
    public CostoProduccionService.ResultadoCierreOrden cerrar(@PathVariable String id,
                                                              @RequestBody SolicitudCierre s) {
        // The service's ResultadoCierreOrden is returned as it is, not wrapped in a voucher map.
        return servicio.cerrarOrden(id, s.cuentaProduccionEnProcesoCodigo(),
                new BigDecimal(s.cantidadProducida()), LocalDate.parse(s.fecha()),
                s.ejercicioId(), s.periodoId(), s.asentadoPor());
    }

    // --- Ficha de costo / método estándar ---

    public record SolicitudFicha(String entidadId, String productoId, String nombre) {}

    /**
     * The returned id is the path id for adding components and the fichaId of the variance query.
     */
    @PostMapping("/fichas")
    public Map<String, String> crearFicha(@RequestBody SolicitudFicha s) {
        return Map.of("id", servicio.crearFichaCosto(s.entidadId(), s.productoId(), s.nombre()));
    }

    public record SolicitudComponente(String elementoGastoId, String descripcion,
                                      String cantidadEstandar, String costoUnitarioEstandar) {}

    /**
     * The standard quantity is parsed as BigDecimal and the standard unit cost as Dinero, each
     * from its own text field.
     */
    @PostMapping("/fichas/{id}/componentes")
    public Map<String, String> agregarComponente(@PathVariable String id,
                                                 @RequestBody SolicitudComponente s) {
        return Map.of("id", servicio.agregarComponenteFicha(
                id, s.elementoGastoId(), s.descripcion(),
                new BigDecimal(s.cantidadEstandar()), Dinero.de(s.costoUnitarioEstandar())));
    }

    @GetMapping("/fichas/{id}")
    public CostoProduccionService.FichaCosto obtenerFicha(@PathVariable String id) {
        return servicio.obtenerFichaCosto(id);
    }

    /**
     * Compares the order in the path with the ficha given as the fichaId query parameter; both ids
     * are required.
     */
    @GetMapping("/ordenes/{id}/varianza")
    public CostoProduccionService.VarianzaCosto compararCostoRealVsFicha(
            @PathVariable String id, @RequestParam String fichaId) {
        return servicio.compararCostoRealVsFicha(id, fichaId);
    }

    // --- Traspasos de costo contable ---

    public record SolicitudTraspasoProduccionPropia(
            String entidadId, String monto, String cuentaInventarioDestinoCodigo,
            String fecha, String ejercicioId, String periodoId, String asentadoPor) {}

    /**
     * Posts own production into the inventory account whose code the caller gives, and replies
     * with the voucher id and number.
     */
    @PostMapping("/traspasos/produccion-propia")
    public Map<String, Object> traspasarProduccionPropia(
            @RequestBody SolicitudTraspasoProduccionPropia s) {
        String comprobanteId = servicio.traspasarProduccionPropia(
                s.entidadId(), Dinero.de(s.monto()), s.cuentaInventarioDestinoCodigo(),
                LocalDate.parse(s.fecha()), s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    public record SolicitudTraspasoInversion(
            String entidadId, String cuentaOrigenCodigo, String monto,
            String cuentaInversionesEnProcesoDestinoCodigo,
            String fecha, String ejercicioId, String periodoId, String asentadoPor) {}

    /**
     * Here the caller chooses both the origin account and the destination investment-in-progress
     * account; the reply has the same shape as the transfer above.
     */
    @PostMapping("/traspasos/inversion-medios-propios")
    public Map<String, Object> traspasarInversion(
            @RequestBody SolicitudTraspasoInversion s) {
        String comprobanteId = servicio.traspasarInversionConMediosPropios(
                s.entidadId(), s.cuentaOrigenCodigo(), Dinero.de(s.monto()),
                s.cuentaInversionesEnProcesoDestinoCodigo(),
                LocalDate.parse(s.fecha()), s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    // --- Prorrateo de gastos indirectos ---

    public record SolicitudProrrateo(
            String entidadId, String cuentaOrigenIndirectaCodigo,
            String cuentaProduccionEnProcesoCodigo, String montoTotal,
            String nombreBaseProrrateo, Map<String, String> basePorOrden,
            String fecha, String concepto,
            String ejercicioId, String periodoId, String asentadoPor) {}

    @PostMapping("/prorrateo-indirecto")
    public Map<String, String> prorratear(@RequestBody SolicitudProrrateo s) {
        // Los valores de la base de prorrateo llegan como texto y se
        // convierten aquí, igual que en los demás endpoints de dinero.
        Map<String, BigDecimal> base = new LinkedHashMap<>();
        // Jackson binds the body map as a LinkedHashMap, and copying into another LinkedHashMap
        // keeps that order, so {"o1":"30","o2":"70"} reaches the service as o1 to 30, then o2 to
        // 70. A null basePorOrden makes forEach throw, and a non-numeric value makes new
        // BigDecimal throw NumberFormatException.
        s.basePorOrden().forEach((ordenId, valor) -> base.put(ordenId, new BigDecimal(valor)));
        Map<String, Dinero> asignado = servicio.prorratearGastosIndirectos(
                s.entidadId(), s.cuentaOrigenIndirectaCodigo(),
                s.cuentaProduccionEnProcesoCodigo(), Dinero.de(s.montoTotal()),
                s.nombreBaseProrrateo(), base,
                LocalDate.parse(s.fecha()), s.concepto(),
                s.ejercicioId(), s.periodoId(), s.asentadoPor());
        // The result keeps the iteration order of the service's map, and each assigned Dinero is
        // turned to text with toString.
        Map<String, String> resultado = new LinkedHashMap<>();
        asignado.forEach((ordenId, monto) -> resultado.put(ordenId, monto.toString()));
        return resultado;
    }

    // --- Análisis ---

    @GetMapping("/analisis/por-centro")
    public List<CostoProduccionService.CostoPorAgrupacion> costoPorCentro(
            @RequestParam String entidadId, @RequestParam String desde,
            @RequestParam String hasta) {
        // desde and hasta are both parsed as ISO dates; the four analysis endpoints share this
        // parameter set and differ only in the service method called.
        return servicio.costoPorCentro(entidadId, LocalDate.parse(desde), LocalDate.parse(hasta));
    }

    @GetMapping("/analisis/por-elemento")
    public List<CostoProduccionService.CostoPorAgrupacion> costoPorElemento(
            @RequestParam String entidadId, @RequestParam String desde,
            @RequestParam String hasta) {
        return servicio.costoPorElemento(entidadId, LocalDate.parse(desde), LocalDate.parse(hasta));
    }

    @GetMapping("/analisis/por-producto")
    public List<CostoProduccionService.CostoPorProducto> costoPorProducto(
            @RequestParam String entidadId, @RequestParam String desde,
            @RequestParam String hasta) {
        // Per-product analysis returns CostoPorProducto records instead of the shared
        // CostoPorAgrupacion.
        return servicio.costoPorProducto(entidadId, LocalDate.parse(desde), LocalDate.parse(hasta));
    }

    @GetMapping("/analisis/por-eslabon-direccion")
    public List<CostoProduccionService.CostoPorAgrupacion> costoPorEslabonDeDireccion(
            @RequestParam String entidadId, @RequestParam String desde,
            @RequestParam String hasta) {
        return servicio.costoPorEslabonDeDireccion(entidadId, LocalDate.parse(desde), LocalDate.parse(hasta));
    }
}
