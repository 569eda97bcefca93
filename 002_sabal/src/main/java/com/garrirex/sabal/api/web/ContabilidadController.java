/*
 * Exposes the accounting workflow under /api. It covers drafting, posting, rectifying and deleting
 * vouchers; closing and reopening periods and fiscal years; opening a new year; the trial balance
 * as JSON, PDF or Excel; standard and entity-defined entry templates; and voucher attachments. The
 * constructor builds every service from the same DataSource and Dialecto. Most endpoints only turn
 * request records into service arguments, parsing dates with LocalDate.parse and amounts with
 * Dinero.de. A voucher goes from crearBorrador to asentar, which yields its number, and can then
 * be countered through rectificar. borradores lists the drafts to post or delete before
 * cerrarPeriodo.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.EjercicioSetupRepository;
import com.garrirex.sabal.api.contabilidad.AdjuntoComprobanteService;
import com.garrirex.sabal.api.contabilidad.AsientoPatronService;
import com.garrirex.sabal.api.contabilidad.BalanceComprobacionService;
import com.garrirex.sabal.api.contabilidad.CierreEjercicioService;
import com.garrirex.sabal.api.contabilidad.CierrePeriodoService;
import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.ComprobanteService;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.contabilidad.PatronAsientoService;
import com.garrirex.sabal.api.reportes.ReporteDocumentoService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints REST de contabilidad: comprobantes, cierres de periodo y
 * ejercicio, balance de comprobación, patrones de asiento y adjuntos.
 */
@RestController
@RequestMapping("/api")
public class ContabilidadController {

    /**
     * Parsed once when the class loads and reused by balanceExcel for the .xlsx download.
     */
    private static final MediaType XLSX = MediaType
            .parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    private final ComprobanteService comprobanteService;
    private final CierrePeriodoService cierrePeriodoService;
    private final CierreEjercicioService cierreEjercicioService;
    private final BalanceComprobacionService balanceService;
    private final AsientoPatronService patronService;
    private final PatronAsientoService patronPropioService;
    private final AdjuntoComprobanteService adjuntoService;
    /**
     * Built with no arguments; it receives the entity name and rows on each call and returns the
     * document bytes.
     */
    private final ReporteDocumentoService documentos = new ReporteDocumentoService();
    /**
     * Kept alongside the services for the direct JDBC work in abrirEjercicio and nombreEntidad,
     * and for the NumeroComprobante lookup.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    public ContabilidadController(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.comprobanteService = new ComprobanteService(dataSource, dialecto);
        this.cierrePeriodoService = new CierrePeriodoService(dataSource, dialecto);
        this.cierreEjercicioService = new CierreEjercicioService(dataSource, dialecto);
        this.balanceService = new BalanceComprobacionService(dataSource, dialecto);
        this.patronService = new AsientoPatronService(dataSource, dialecto);
        this.patronPropioService = new PatronAsientoService(
                dataSource, dialecto);
        this.adjuntoService = new AdjuntoComprobanteService(
                dataSource);
    }

    /**
     * Cuerpo de una línea. Las cifras llegan como cadenas; vacías o nulas equivalen a cero. El ancla de
     * análisis (p. ej. cliente y su id), opcional, es la que filtra el submayor.
     */
    public record LineaDto(String cuentaId, String subcuentaId, String debito, String credito,
            String analisisTipo, String analisisId) {
        /**
         * Null or blank amounts become Dinero.CERO before Dinero.de is reached; for example,
         * debito "150.00" with credito "" gives a line of 150.00 debit and zero credit. The
         * account, subaccount and analysis fields pass through untouched, nulls included.
         */
        LineaComprobanteInput aDominio() {
            return new LineaComprobanteInput(cuentaId, subcuentaId,
                    debito == null || debito.isBlank() ? Dinero.CERO : Dinero.de(debito),
                    credito == null || credito.isBlank() ? Dinero.CERO : Dinero.de(credito),
                    analisisTipo, analisisId);
        }
    }

    public record SolicitudComprobante(String entidadId, String ejercicioId, String periodoId,
            String fecha, String tipo, String concepto, String origenModulo,
            List<LineaDto> lineas) {
    }

    @PostMapping("/comprobantes")
    public Map<String, String> crear(@RequestBody SolicitudComprobante s) {
        // fecha must be ISO yyyy-MM-dd or LocalDate.parse throws. lineas must be present because
        // stream() is called on it directly, and toList() keeps the line order.
        String id = comprobanteService.crearBorrador(s.entidadId(), s.ejercicioId(), s.periodoId(),
                LocalDate.parse(s.fecha()), s.tipo(), s.concepto(), s.origenModulo(),
                s.lineas().stream().map(LineaDto::aDominio).toList());
        return Map.of("id", id);
    }

    @GetMapping("/comprobantes/{id}")
    public ComprobanteRepository.ComprobanteRegistro buscar(@PathVariable String id) {
        return comprobanteService.buscar(id);
    }

    @GetMapping("/comprobantes/{id}/lineas")
    public List<ComprobanteRepository.LineaComprobanteRegistro> lineas(@PathVariable String id) {
        return comprobanteService.lineasDe(id);
    }

    /** Solo un borrador se elimina (409 si ya está asentado). */
    @DeleteMapping("/comprobantes/{id}")
    public void eliminarBorrador(@PathVariable String id) {
        comprobanteService.eliminarBorrador(id);
    }

    public record SolicitudAsentar(String serie, String asentadoPor) {
    }

    @PostMapping("/comprobantes/{id}/asentar")
    public Map<String, Long> asentar(@PathVariable String id,
            @RequestBody SolicitudAsentar s) {
        // serie and asentadoPor go to the service unchanged; the number it assigns on posting is
        // the only field in the response.
        long numero = comprobanteService.asentar(id, s.serie(), s.asentadoPor());
        return Map.of("numero", numero);
    }

    public record SolicitudRectificar(String fecha, String asentadoPor) {
    }

    @PostMapping("/comprobantes/{id}/rectificar")
    public Map<String, String> rectificar(@PathVariable String id,
            @RequestBody SolicitudRectificar s) {
        // fecha follows the same ISO rule as in crear. The response carries the id the service
        // returns for the counter-entry.
        String contraasientoId = comprobanteService.rectificar(id,
                LocalDate.parse(s.fecha()), s.asentadoPor());
        return Map.of("contraasientoId", contraasientoId);
    }

    @GetMapping("/balance")
    public List<BalanceComprobacionService.SaldoCuenta> balance(
            @RequestParam String entidadId,
            @RequestParam String ejercicioId) {
        // The same call feeds balancePdf and balanceExcel, so all three outputs show the same
        // figures for the same entity and year.
        return balanceService.calcular(entidadId, ejercicioId);
    }

    /** Los borradores que impiden cerrar el período, para asentarlos o eliminarlos. */
    @GetMapping("/periodos/{id}/borradores")
    public List<ComprobanteRepository.ComprobanteRegistro> borradores(@PathVariable String id) {
        return comprobanteService.borradoresDe(id);
    }

    @PostMapping("/periodos/{id}/cerrar")
    public void cerrarPeriodo(@PathVariable String id,
            @RequestBody Map<String, String> body) {
        // Body keys are read by name, so a missing cerradoPor reaches the service as null.
        cierrePeriodoService.cerrar(id, body.get("cerradoPor"));
    }

    @PostMapping("/periodos/{id}/reabrir")
    public void reabrirPeriodo(@PathVariable String id,
            @RequestBody Map<String, String> body) {
        // motivo and reabiertoPor are likewise null when absent from the body.
        cierrePeriodoService.reabrir(id, body.get("motivo"), body.get("reabiertoPor"));
    }

    @PostMapping("/ejercicios/{id}/cerrar")
    public CierreEjercicioService.ResultadoCierre cerrarEjercicio(@PathVariable String id,
            @RequestBody Map<String, String> body) {
        // periodoDeCierreId and cerradoPor come from the loose body map, and the service's
        // ResultadoCierre is returned unchanged.
        return cierreEjercicioService.cerrarEjercicio(id, body.get("periodoDeCierreId"),
                body.get("cerradoPor"));
    }

    public record SolicitudEjercicio(String entidadId, int anio) {}

    /** Abre el ejercicio de otro año con sus doce períodos; el cierre del año anterior asienta en él su apertura. */
    @PostMapping("/ejercicios")
    public Map<String, Object> abrirEjercicio(@RequestBody SolicitudEjercicio s) {
        try (Connection conn = dataSource.getConnection()) {
            // Turning off auto-commit makes the year and its twelve periods one transaction: all
            // are committed together or none.
            conn.setAutoCommit(false);
            try {
                var ejercicio = new EjercicioSetupRepository().crearEjercicioConDocePeriodos(conn, s.entidadId(), s.anio());
                conn.commit();
                // Map.of needs both the ejercicio id and the month-to-period map to be non-null.
                return Map.of("ejercicioId", ejercicio.id(), "periodoIdPorMes", ejercicio.periodoIdPorMes());
            } catch (SQLException e) {
                // On a SQLException the partial inserts are undone before the exception is
                // rethrown. The outer catch then wraps it with the requested year in the message.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo abrir el ejercicio " + s.anio() + ": " + e.getMessage(), e);
        }
    }

    @GetMapping("/patrones")
    public List<String> patronesDisponibles() {
        return patronService.patronesSimplesDisponibles();
    }

    public record SolicitudAplicarPatron(String entidadId, String ejercicioId, String periodoId,
            String fecha, String monto, String origenModulo) {}

    @PostMapping("/patrones/{codigo}/aplicar")
    public Map<String, String> aplicarPatron(@PathVariable String codigo,
            @RequestBody SolicitudAplicarPatron s) {
        // Unlike the LineaDto amounts, monto goes to Dinero.de with no null or blank check.
        String id = patronService.aplicarSimple(codigo, s.entidadId(), s.ejercicioId(),
                s.periodoId(), LocalDate.parse(s.fecha()), Dinero.de(s.monto()),
                s.origenModulo());
        return Map.of("id", id);
    }

    @GetMapping("/balance/pdf")
    public ResponseEntity<byte[]> balancePdf(
            @RequestParam String entidadId, @RequestParam String ejercicioId) {
        List<BalanceComprobacionService.SaldoCuenta> filas = balanceService.calcular(entidadId, ejercicioId);
        // nombreEntidad supplies the header name, and the bytes are sent as an attachment named
        // balance.pdf.
        return archivo(documentos.balancePdf(nombreEntidad(entidadId), filas),
                "balance.pdf", MediaType.APPLICATION_PDF);
    }

    @GetMapping("/balance/excel")
    public ResponseEntity<byte[]> balanceExcel(
            @RequestParam String entidadId, @RequestParam String ejercicioId) {
        List<BalanceComprobacionService.SaldoCuenta> filas = balanceService.calcular(entidadId, ejercicioId);
        return archivo(documentos.balanceExcel(nombreEntidad(entidadId), filas), "balance.xlsx", XLSX);
    }

    private ResponseEntity<byte[]> archivo(
            byte[] contenido, String nombreArchivo, MediaType tipo) {
        // The attachment disposition makes clients download rather than display the file. The
        // filename is quoted, and callers only pass fixed literals.
        return ResponseEntity.ok()
                .contentType(tipo)
                .header("Content-Disposition", "attachment; filename=\"" + nombreArchivo + "\"")
                .body(contenido);
    }

    /** Nombre de la entidad para la cabecera de los documentos; su id si no se encuentra. */
    private String nombreEntidad(String entidadId) {
        // A missing row or any SQLException falls back to the id, so a failed name lookup never
        // stops document generation.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT nombre FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; when the id matches nothing, the id itself is
                // returned.
                return rs.next() ? rs.getString(1) : entidadId;
            }
        } catch (SQLException e) {
            return entidadId;
        }
    }

    public record SolicitudAdjunto(String nombreArchivo, String tipoContenido,
            String contenidoBase64, String subidoPor) {}

    /** Adjunta un soporte a un comprobante — contenido en Base64. */
    @PostMapping("/comprobantes/{id}/adjuntos")
    public Map<String, String> adjuntar(@PathVariable String id,
            @RequestBody SolicitudAdjunto s) {
        // The content is handed over still Base64-encoded; this controller does not decode it.
        String adjuntoId = adjuntoService.adjuntar(id, s.nombreArchivo(), s.tipoContenido(),
                s.contenidoBase64(), s.subidoPor());
        return Map.of("id", adjuntoId);
    }

    @GetMapping("/comprobantes/{id}/adjuntos")
    public List<AdjuntoComprobanteService.AdjuntoInfo>
            adjuntosDe(@PathVariable String id) {
        return adjuntoService.listar(id);
    }

    @GetMapping("/adjuntos/{adjuntoId}")
    public ResponseEntity<AdjuntoComprobanteService.AdjuntoContenido>
            descargarAdjunto(@PathVariable String adjuntoId) {
        // An empty Optional becomes 404 Not Found, and a present one becomes 200 with the content
        // record as body.
        return adjuntoService.descargar(adjuntoId)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    public record SolicitudCrearPatron(String entidadId, String codigo, String nombre,
            String cuentaDebitoId, String cuentaCreditoId, String monto,
            boolean recurrente, String frecuencia, Integer diaGeneracion) {}

    /** Crea una plantilla propia de asiento (manual o recurrente). */
    @PostMapping("/patrones-propios")
    public Map<String, String> crearPatronPropio(@RequestBody SolicitudCrearPatron s) {
        // diaGeneracion is a boxed Integer that can arrive null and is passed on as is. monto goes
        // through Dinero.de without a blank check.
        String id = patronPropioService.crearPatron(s.entidadId(), s.codigo(), s.nombre(),
                s.cuentaDebitoId(), s.cuentaCreditoId(), Dinero.de(s.monto()),
                s.recurrente(), s.frecuencia(), s.diaGeneracion());
        return Map.of("id", id);
    }

    @GetMapping("/patrones-propios")
    public List<PatronAsientoService.PatronRegistro>
            patronesPropios(@RequestParam String entidadId) {
        return patronPropioService.listarActivos(entidadId);
    }

    public record SolicitudGenerarPatron(String entidadId, String ejercicioId, String periodoId,
            String fecha, String generadoPor) {}

    @PostMapping("/patrones-propios/{id}/generar")
    public Map<String, Object> generarPatronPropio(@PathVariable String id,
            @RequestBody SolicitudGenerarPatron s) {
        // fecha is parsed as ISO before generation, and the resulting comprobante id keys the
        // number lookup below.
        String comprobanteId = patronPropioService.generarParaPeriodo(id,
                s.entidadId(), s.ejercicioId(), s.periodoId(),
                LocalDate.parse(s.fecha()), s.generadoPor());
        // A HashMap is used instead of Map.of, so a null number is returned as null rather than
        // throwing.
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        // The number is fetched in a separate step after generation, using the same DataSource and
        // Dialecto as the services.
        r.put("numero", NumeroComprobante.de(
                dataSource, dialecto, comprobanteId));
        return r;
    }
}
