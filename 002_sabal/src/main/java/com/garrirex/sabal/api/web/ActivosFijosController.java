/*
 * Exposes fixed-asset operations over HTTP: registering assets, depreciation, disposals, rate
 * adjustments, reports, work-in-progress investments and initial load. Each handler parses the
 * text fields of the JSON body into LocalDate, Dinero or BigDecimal and hands them to one of three
 * services built from the same DataSource and Dialecto. Handlers that post accounting entries
 * return the voucher id plus its number, which is resolved afterwards through NumeroComprobante.
 * Initial-load status is stored under the fixed subsystem key "activos_fijos".
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.activosfijos.ActivoFijoService;
import com.garrirex.sabal.api.activosfijos.InversionEnProcesoService;
import com.garrirex.sabal.api.configuracion.EstadoSubsistemaService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** API HTTP del subsistema de activos fijos: altas, depreciación, bajas, reportes. */
@RestController
@RequestMapping("/api/activos-fijos")
public class ActivosFijosController {

    private final ActivoFijoService servicio;
    private final InversionEnProcesoService inversiones;
    private final EstadoSubsistemaService estadoSubsistema;
    private final DataSource dataSource;
    private final Dialecto dialecto;

    /**
     * The services are created here with new, not injected, so each controller owns its own
     * instances. The dataSource and dialecto fields are kept only for the voucher-number lookup in
     * respuestaComprobante.
     */
    public ActivosFijosController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new ActivoFijoService(dataSource, dialecto);
        this.inversiones = new InversionEnProcesoService(dataSource, dialecto);
        this.estadoSubsistema = new EstadoSubsistemaService(dataSource);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Builds the reply for posting endpoints. A HashMap is used because numero may be null, and
     * Map.of rejects null values. A null or blank id skips the database, so "" gives
     * comprobanteId="" and numero=null. Otherwise the number is queried, and it is also null when
     * no voucher with that id exists.
     */
    private java.util.Map<String, Object> respuestaComprobante(String comprobanteId) {
        java.util.Map<String, Object> r = new java.util.HashMap<>();
        r.put("comprobanteId", comprobanteId);
        r.put("numero", comprobanteId == null || comprobanteId.isBlank()
                ? null
                : NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    /**
     * Dates and amounts arrive as strings and are parsed in the handler, with fechaAlta in ISO
     * form such as 2024-03-31. The int and boolean fields cannot be null, unlike the string
     * fields.
     */
    public record SolicitudAlta(
            String entidadId,
            String codigoInterno,
            String descripcion,
            String cuentaActivoCodigo,
            String cuentaDepreciacionCodigo,
            String fechaAlta,
            String valorAdquisicion,
            int vidaUtilMeses,
            boolean noDeprecia,
            String numeroSerie,
            String ubicacion,
            String responsable,
            String centroCostoId,
            String origenAlta,
            String gastosTransporteMontaje,
            String metodoDepreciacion,
            boolean animalProductivo) {
    }

    @PostMapping
    public java.util.Map<String, String> darDeAlta(@RequestBody SolicitudAlta s) {
        // A malformed fechaAlta or valorAdquisicion fails here, before the service call, so no
        // asset is created. Only a null gastosTransporteMontaje becomes Dinero.CERO; a blank
        // string reaches Dinero.de unchanged.
        String id = servicio.darDeAlta(new ActivoFijoService.SolicitudAlta(
                s.entidadId(), s.codigoInterno(), s.descripcion(), s.cuentaActivoCodigo(),
                s.cuentaDepreciacionCodigo(), LocalDate.parse(s.fechaAlta()),
                Dinero.de(s.valorAdquisicion()), s.vidaUtilMeses(), s.noDeprecia(),
                s.numeroSerie(), s.ubicacion(), s.responsable(), s.centroCostoId(),
                s.origenAlta(),
                s.gastosTransporteMontaje() != null ? Dinero.de(s.gastosTransporteMontaje())
                        : Dinero.CERO,
                s.metodoDepreciacion(), s.animalProductivo()));
        return java.util.Map.of("id", id);
    }

    /**
     * This body is shared by the monthly depreciation run and the productive-animal transfer.
     * entidadId is read only by depreciar, and cuentaGastoCodigo is passed as the account argument
     * in both.
     */
    public record SolicitudDepreciar(
            String entidadId,
            String ejercicioId,
            String periodoId,
            String fecha,
            String cuentaGastoCodigo,
            String asentadoPor) {
    }

    /**
     * Runs one month's depreciation for the entity and returns the service's result record as the
     * JSON body.
     */
    @PostMapping("/depreciar")
    public ActivoFijoService.DepreciacionResultado depreciar(@RequestBody SolicitudDepreciar s) {
        return servicio.depreciarMes(s.entidadId(), s.ejercicioId(), s.periodoId(),
                LocalDate.parse(s.fecha()), s.cuentaGastoCodigo(), s.asentadoPor());
    }

    /**
     * The asset comes from the path, so any entidadId in the body is ignored here.
     */
    @PostMapping("/{id}/trasladar-valor-animal-productivo")
    public java.util.Map<String, Object> trasladarValorAnimalProductivo(
            @PathVariable String id,
            @RequestBody SolicitudDepreciar s) {
        String comprobanteId = servicio.trasladarValorAnimalProductivo(id,
                s.cuentaGastoCodigo(), LocalDate.parse(s.fecha()),
                s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    public record SolicitudAjustarTasa(
            int nuevaVidaUtilMeses,
            String cuentaGastoCodigo,
            String fecha,
            String ejercicioId,
            String periodoId,
            String asentadoPor) {
    }

    /**
     * Sets the asset's useful life to nuevaVidaUtilMeses. The voucher id returned by the service
     * is expanded into an id and number reply.
     */
    @PostMapping("/{id}/ajustar-tasa")
    public java.util.Map<String, Object> ajustarTasa(
            @PathVariable String id,
            @RequestBody SolicitudAjustarTasa s) {
        String comprobanteId = servicio.ajustarTasa(id, s.nuevaVidaUtilMeses(),
                s.cuentaGastoCodigo(), LocalDate.parse(s.fecha()),
                s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    @GetMapping("/{id}/depreciacion-acumulada")
    public java.util.Map<String, String> depreciacionAcumulada(@PathVariable String id) {
        // The amount is sent as Dinero's toString text, not as a JSON number.
        return java.util.Map.of("depreciacionAcumulada",
                servicio.depreciacionAcumuladaDe(id).toString());
    }

    public record SolicitudBaja(
            String tipoBaja,
            String cuentaValorResidualCodigo,
            String fecha,
            String ejercicioId,
            String periodoId,
            String asentadoPor,
            String porcentajeAportePresupuesto) {
    }

    @PostMapping("/{id}/baja")
    public java.util.Map<String, Object> darDeBaja(
            @PathVariable String id,
            @RequestBody SolicitudBaja s) {
        // A null or blank percentage becomes zero. Any other value must parse as a BigDecimal:
        // "12.5" works, but "12,5" throws NumberFormatException before the disposal is recorded.
        java.math.BigDecimal porcentaje = s.porcentajeAportePresupuesto() == null
                || s.porcentajeAportePresupuesto().isBlank()
                ? java.math.BigDecimal.ZERO
                : new java.math.BigDecimal(s.porcentajeAportePresupuesto());
        String comprobanteId = servicio.darDeBaja(id, s.tipoBaja(), s.cuentaValorResidualCodigo(),
                LocalDate.parse(s.fecha()), s.ejercicioId(), s.periodoId(), s.asentadoPor(),
                porcentaje);
        return respuestaComprobante(comprobanteId);
    }

    /**
     * entidadId is required, so Spring rejects a request that lacks it. The three optional filters
     * arrive as null when omitted and are passed to the service unchanged.
     */
    @GetMapping("/reportes/inventario")
    public List<ActivoFijoService.ActivoReporte> inventario(
            @RequestParam String entidadId,
            @RequestParam(required = false) String ubicacion,
            @RequestParam(required = false) String responsable,
            @RequestParam(required = false) String centroCostoId) {
        return servicio.inventarioPorUbicacionResponsableCentroCosto(
                entidadId, ubicacion, responsable, centroCostoId);
    }

    /**
     * This report and the two that follow take only the entity id and return the service's list
     * directly.
     */
    @GetMapping("/reportes/depreciacion")
    public List<ActivoFijoService.DepreciacionPeriodoReporte> depreciacionReporte(
            @RequestParam String entidadId) {
        return servicio.depreciacionDelPeriodoYAcumulada(entidadId);
    }

    @GetMapping("/reportes/movimientos")
    public List<ActivoFijoService.MovimientoActivoReporte> movimientos(
            @RequestParam String entidadId) {
        return servicio.movimientos(entidadId);
    }

    @GetMapping("/reportes/totalmente-depreciados")
    public List<ActivoFijoService.ActivoReporte> totalmenteDepreciados(
            @RequestParam String entidadId) {
        return servicio.totalmenteDepreciadosEnUso(entidadId);
    }

    public record SolicitudAbrirInversion(
            String entidadId,
            String descripcion,
            String cuentaCodigo,
            String subcuentaCodigo,
            String fechaInicio) {
    }

    /**
     * Opens a work-in-progress investment dated fechaInicio and returns its id. That id is the
     * {id} used by the gasto, traspaso and apertura-ejercicio paths below.
     */
    @PostMapping("/inversiones-en-proceso")
    public java.util.Map<String, String> abrirInversion(
            @RequestBody SolicitudAbrirInversion s) {
        String id = inversiones.abrir(s.entidadId(), s.descripcion(), s.cuentaCodigo(),
                s.subcuentaCodigo(), LocalDate.parse(s.fechaInicio()));
        return java.util.Map.of("id", id);
    }

    public record SolicitudGastoInversion(
            String tipo,
            String importe,
            String cuentaContrapartidaCodigo,
            String fecha,
            String ejercicioId,
            String periodoId,
            String asentadoPor) {
    }

    @PostMapping("/inversiones-en-proceso/{id}/gasto")
    public java.util.Map<String, Object> registrarGastoInversion(
            @PathVariable String id,
            @RequestBody SolicitudGastoInversion s) {
        // The service takes the date before tipo, which is not the order of the body's fields;
        // keep this mapping aligned if either changes. importe is required and goes to Dinero.de
        // directly.
        String comprobanteId = inversiones.registrarGasto(id, LocalDate.parse(s.fecha()),
                s.tipo(), Dinero.de(s.importe()), s.cuentaContrapartidaCodigo(),
                s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    public record SolicitudTraspasoInversion(
            String codigoInternoActivo,
            String descripcionActivo,
            String cuentaActivoDestinoCodigo,
            String cuentaDepreciacionCodigo,
            int vidaUtilMeses,
            String fecha,
            String ejercicioId,
            String periodoId,
            String asentadoPor) {
    }

    @PostMapping("/inversiones-en-proceso/{id}/traspaso")
    public java.util.Map<String, String> traspasarInversion(
            @PathVariable String id,
            @RequestBody SolicitudTraspasoInversion s) {
        // Turns the investment into a new fixed asset. The id returned under activoFijoId is the
        // one to use with the asset endpoints above.
        String activoId = inversiones.traspasarAActivoFijo(id,
                s.codigoInternoActivo(), s.descripcionActivo(), s.cuentaActivoDestinoCodigo(),
                s.cuentaDepreciacionCodigo(), s.vidaUtilMeses(),
                LocalDate.parse(s.fecha()), s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return java.util.Map.of("activoFijoId", activoId);
    }

    public record SolicitudAperturaInversion(
            String fecha,
            String ejercicioId,
            String periodoId,
            String asentadoPor) {
    }

    @PostMapping("/inversiones-en-proceso/{id}/apertura-ejercicio")
    public void aperturarEjercicioInversion(
            @PathVariable String id,
            @RequestBody SolicitudAperturaInversion s) {
        // The handler returns nothing, so on success Spring answers with an empty body.
        inversiones.aperturarEjercicio(id, LocalDate.parse(s.fecha()), s.ejercicioId(),
                s.periodoId(), s.asentadoPor());
    }

    @GetMapping("/inversiones-en-proceso")
    public List<InversionEnProcesoService.InversionRegistro> listarInversiones(
            @RequestParam String entidadId) {
        return inversiones.listar(entidadId);
    }

    @PostMapping("/carga-inicial/iniciar")
    public void iniciarCargaInicial(
            @RequestParam String entidadId,
            @RequestParam String periodoId,
            @RequestParam String iniciadoPor) {
        // Unlike the other POST handlers here, this one takes query parameters, not a JSON body.
        // The key "activos_fijos" must match the one read by estadoCargaInicial.
        estadoSubsistema.iniciarProcesamiento(entidadId, "activos_fijos",
                periodoId, iniciadoPor);
    }

    @GetMapping("/carga-inicial/estado")
    public EstadoSubsistemaService.EstadoRegistro estadoCargaInicial(
            @RequestParam String entidadId) {
        return estadoSubsistema.consultar(entidadId, "activos_fijos");
    }

    /**
     * Wraps a normal registration request with an optional prior accumulated depreciation, given
     * as text.
     */
    public record SolicitudAltaConDepreciacionPrevia(
            SolicitudAlta alta,
            String depreciacionAcumuladaInicial) {
    }

    /** Alta de un activo de carga inicial y, si se indica, fijación de su depreciación
     *  acumulada previa. */
    @PostMapping("/carga-inicial/activo")
    public java.util.Map<String, String> altaConDepreciacionPrevia(
            @RequestBody SolicitudAltaConDepreciacionPrevia s) {
        SolicitudAlta a = s.alta();
        // This repeats darDeAlta's conversion, so a change to SolicitudAlta's fields needs both
        // places updated.
        String id = servicio.darDeAlta(new ActivoFijoService.SolicitudAlta(
                a.entidadId(), a.codigoInterno(), a.descripcion(), a.cuentaActivoCodigo(),
                a.cuentaDepreciacionCodigo(), LocalDate.parse(a.fechaAlta()),
                Dinero.de(a.valorAdquisicion()), a.vidaUtilMeses(), a.noDeprecia(),
                a.numeroSerie(), a.ubicacion(), a.responsable(), a.centroCostoId(),
                a.origenAlta(),
                a.gastosTransporteMontaje() != null ? Dinero.de(a.gastosTransporteMontaje())
                        : Dinero.CERO,
                a.metodoDepreciacion(), a.animalProductivo()));
        // The prior depreciation can be set only after the first call has produced the asset id,
        // and only when the text is not blank. The two service calls are separate.
        if (s.depreciacionAcumuladaInicial() != null
                && !s.depreciacionAcumuladaInicial().isBlank()) {
            servicio.fijarDepreciacionAcumuladaInicial(id,
                    Dinero.de(s.depreciacionAcumuladaInicial()));
        }
        return java.util.Map.of("id", id);
    }
}
