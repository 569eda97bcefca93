/*
 * Exposes payroll operations over HTTP under /api. It turns JSON text fields into typed values
 * (Dinero amounts, LocalDate dates, BigDecimal rates) and passes them to one NominaService built
 * in the constructor. Catalog endpoints for workers, payment concepts, withholding codes and
 * fiscal-year rates only create, list or preload records per entity or per year. The payroll id
 * returned by the pre-payroll endpoint then drives the transition endpoints revisar, devengar,
 * cerrar and pagar, the vacation provision and the reports. Endpoints that post an accounting
 * entry return the voucher id together with its number, looked up through the same DataSource and
 * Dialecto the service uses.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.nomina.NominaService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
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
 * Nómina: trabajadores, conceptos de pago, códigos de retención, tasas por año fiscal,
 * el ciclo pre-nómina → revisión → devengo → pago y los volantes de cada trabajador.
 */
@RestController
@RequestMapping("/api")
public class NominaController {

    private final NominaService servicio;
    /**
     * Kept beside the service so respuestaComprobante can resolve voucher numbers on its own.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    /**
     * The service is created here from the same DataSource and Dialecto objects, so service writes
     * and voucher-number lookups share one connection source.
     */
    public NominaController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new NominaService(dataSource, dialecto);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Builds the response for endpoints that post an entry: the voucher id under the caller's key,
     * plus its number under "numero". A HashMap is used because "numero" may be null, which Map.of
     * would reject. A null or blank id skips the lookup, so ("comprobanteId", "") gives
     * {comprobanteId="", numero=null}.
     */
    private Map<String, Object> respuestaComprobante(String clave, String comprobanteId) {
        Map<String, Object> r = new HashMap<>();
        r.put(clave, comprobanteId);
        r.put("numero", comprobanteId == null || comprobanteId.isBlank()
                ? null : NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    // ---------- Ficha de trabajador ----------

    public record SolicitudTrabajador(String entidadId, String nombre, String cargo,
                                      String salarioBase, String fechaAlta, String tipoContrato) {}

    /** Registra al trabajador y devuelve su id. */
    @PostMapping("/trabajadores")
    public Map<String, String> crearTrabajador(@RequestBody SolicitudTrabajador s) {
        // LocalDate.parse expects yyyy-MM-dd text and throws on anything else, so a malformed
        // fechaAlta fails before the service is called.
        String id = servicio.crearTrabajador(s.entidadId(), s.nombre(), s.cargo(),
                Dinero.de(s.salarioBase()), LocalDate.parse(s.fechaAlta()), s.tipoContrato());
        // Map.of rejects null values, so this only succeeds when the service returns a non-null
        // id.
        return Map.of("id", id);
    }

    @GetMapping("/trabajadores")
    public List<NominaService.TrabajadorRegistro> trabajadores(@RequestParam String entidadId) {
        return servicio.listarTrabajadores(entidadId);
    }

    // ---------- Conceptos de pago ----------

    public record SolicitudConceptoPago(String entidadId, String codigo, String nombre,
                                        String tipo, String cuentaCodigo) {}

    @PostMapping("/nomina/conceptos-pago")
    public Map<String, String> crearConceptoPago(@RequestBody SolicitudConceptoPago s) {
        return Map.of("id", servicio.crearConceptoPago(s.entidadId(), s.codigo(), s.nombre(),
                s.tipo(), s.cuentaCodigo()));
    }

    @GetMapping("/nomina/conceptos-pago")
    public List<NominaService.ConceptoPagoRegistro> conceptosPago(@RequestParam String entidadId) {
        return servicio.listarConceptosPago(entidadId);
    }

    /** Precarga los conceptos de pago por defecto. */
    @PostMapping("/nomina/conceptos-pago/precargar")
    public void precargarConceptosPago(@RequestParam String entidadId) {
        servicio.precargarConceptosPorDefecto(entidadId);
    }

    // ---------- Códigos de retención ----------

    public record SolicitudCodigoRetencion(String entidadId, String codigo, String nombre) {}

    @PostMapping("/nomina/retenciones-codificador")
    public Map<String, String> crearCodigoRetencion(@RequestBody SolicitudCodigoRetencion s) {
        return Map.of("id", servicio.crearCodigoRetencion(s.entidadId(), s.codigo(), s.nombre()));
    }

    @GetMapping("/nomina/retenciones-codificador")
    public List<NominaService.RetencionCodigoRegistro> codigosRetencion(@RequestParam String entidadId) {
        return servicio.listarCodigosRetencion(entidadId);
    }

    /** Precarga los códigos de retención por defecto. */
    @PostMapping("/nomina/retenciones-codificador/precargar")
    public void precargarRetenciones(@RequestParam String entidadId) {
        servicio.precargarRetencionesPorDefecto(entidadId);
    }

    // ---------- Tasas por año fiscal ----------

    public record SolicitudTasas(int anioFiscal, String tasaSeguridadSocial,
                                 String tasaFuerzaTrabajo, String tasaIngresosPersonales) {}

    @PostMapping("/nomina/tasas")
    public void sembrarTasas(@RequestBody SolicitudTasas s) {
        // Each rate is built from its exact decimal text, so "0.14" keeps scale 2 with no binary
        // rounding. A malformed or null value throws before sembrarTasas runs, so the service is
        // not called at all for that request.
        servicio.sembrarTasas(s.anioFiscal(), new BigDecimal(s.tasaSeguridadSocial()),
                new BigDecimal(s.tasaFuerzaTrabajo()),
                new BigDecimal(s.tasaIngresosPersonales()));
    }

    /** Precarga las tasas por defecto del año fiscal. */
    @PostMapping("/nomina/tasas/precargar")
    public void sembrarTasasPorDefecto(@RequestParam int anioFiscal) {
        // anioFiscal is bound as an int, so Spring rejects a missing or non-numeric value before
        // this method runs.
        servicio.sembrarTasasPorDefecto(anioFiscal);
    }

    // ---------- Pre-nómina ----------

    public record RetencionAplicadaDto(String trabajadorId, String codigoRetencion, String monto) {}

    public record SolicitudPrenomina(String entidadId, String periodoId,
                                     List<RetencionAplicadaDto> retenciones) {}

    @PostMapping("/nominas/prenomina")
    public Map<String, String> calcular(@RequestBody SolicitudPrenomina s) {
        // Agrupa las retenciones aplicadas por trabajador
        Map<String, List<NominaService.RetencionAplicada>> porTrabajador = new HashMap<>();
        // A missing retenciones list is allowed and leaves the map empty, so a pre-payroll with no
        // withholdings is still passed to the service.
        if (s.retenciones() != null) {
            for (RetencionAplicadaDto r : s.retenciones()) {
                // Groups entries in request order and keeps duplicates. For example, (A, X, 10),
                // (B, Y, 5), (A, Z, 3) give {A=[X 10, Z 3], B=[Y 5]}. Workers with no entries get
                // no key at all.
                porTrabajador.computeIfAbsent(r.trabajadorId(), k -> new ArrayList<>())
                        .add(new NominaService.RetencionAplicada(r.codigoRetencion(), Dinero.de(r.monto())));
            }
        }
        // The returned id is the payroll id that the transition and report endpoints below take as
        // {id}.
        String id = servicio.calcularPrenomina(s.entidadId(), s.periodoId(), porTrabajador);
        return Map.of("id", id);
    }

    // ---------- Transiciones de la nómina ----------

    @PostMapping("/nominas/{id}/revisar")
    public void revisar(@PathVariable String id) {
        servicio.revisar(id);
    }

    /**
     * The body is a free-form map, so a missing ejercicioId or asentadoPor key is passed to the
     * service as null rather than rejected here.
     */
    @PostMapping("/nominas/{id}/devengar")
    public Map<String, Object> devengar(@PathVariable String id, @RequestBody Map<String, String> body) {
        // El número de comprobante del asiento de devengo viaja en la respuesta
        String comprobanteId = servicio.devengar(id, body.get("ejercicioId"), body.get("asentadoPor"));
        return respuestaComprobante("comprobanteId", comprobanteId);
    }

    @PostMapping("/nominas/{id}/cerrar")
    public void cerrar(@PathVariable String id) {
        servicio.cerrar(id);
    }

    /** Datos para contabilizar el pago de la nómina desde una caja. */
    public record SolicitudPago(String cajaId, String ejercicioId, String fecha, String asentadoPor) {}

    /**
     * The egreso voucher id comes back under egresoComprobanteId, not under comprobanteId as in
     * devengar. fecha must parse as yyyy-MM-dd before the service is reached.
     */
    @PostMapping("/nominas/{id}/pagar")
    public Map<String, Object> pagar(@PathVariable String id, @RequestBody SolicitudPago s) {
        // El número del comprobante de egreso viaja en la respuesta
        String egresoId = servicio.pagar(id, s.cajaId(), s.ejercicioId(),
                LocalDate.parse(s.fecha()), s.asentadoPor());
        return respuestaComprobante("egresoComprobanteId", egresoId);
    }

    // ---------- Provisión contable de vacaciones ----------

    /** Datos para contabilizar la provisión de vacaciones de una nómina. */
    public record SolicitudProvisionVacaciones(String porcentajeProvision, String cuentaGastoCodigo,
                                               String ejercicioId, String asentadoPor) {}

    /**
     * porcentajeProvision goes through new BigDecimal, so it must be a plain decimal string. A
     * null or malformed value throws before the service posts anything.
     */
    @PostMapping("/nominas/{id}/provisionar-vacaciones")
    public Map<String, Object> provisionarVacaciones(@PathVariable String id,
                                                     @RequestBody SolicitudProvisionVacaciones s) {
        // El número del asiento de provisión viaja en la respuesta
        String comprobanteId = servicio.provisionarVacaciones(id, new BigDecimal(s.porcentajeProvision()),
                s.cuentaGastoCodigo(), s.ejercicioId(), s.asentadoPor());
        return respuestaComprobante("comprobanteId", comprobanteId);
    }

    // ---------- Reportes ----------

    /** Reporte de la nómina. */
    @GetMapping("/nominas/{id}/reporte")
    public NominaService.ReporteNomina reporte(@PathVariable String id) {
        return servicio.reporteDe(id);
    }

    /** El volante de pago de cada trabajador. */
    @GetMapping("/nominas/{id}/volantes")
    public List<NominaService.VolantePago> volantes(@PathVariable String id) {
        return servicio.comprobantesIndividuales(id);
    }

    /** Resumen ONAT anual de la entidad. */
    @GetMapping("/nomina/resumen-onat")
    public NominaService.ResumenOnat resumenOnat(@RequestParam String entidadId,
                                                 @RequestParam int anioFiscal) {
        // Both parameters are required query parameters, and anioFiscal must be an integer for
        // binding to succeed.
        return servicio.resumenOnatDe(entidadId, anioFiscal);
    }
}
