/*
 * Turns HTTP requests into calls on the accounting, report and talon services, and answers either
 * with the computed objects as JSON or with downloadable PDF and Excel files. Each file endpoint
 * runs the same computation as its view endpoint. It then hands the result to
 * ReporteDocumentoService together with a display name for the entity (and, for the ledger, the
 * account), and wraps the returned bytes through archivo. Display names are read straight from the
 * database and fall back to the raw id, so a failed lookup never stops a download. The talon
 * endpoints create, import, compute and export talones and their proformas through TalonService.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.contabilidad.LibroContableService;
import com.garrirex.sabal.api.reportes.EstadoFinancieroService;
import com.garrirex.sabal.api.reportes.IndicadoresFinancierosService;
import com.garrirex.sabal.api.reportes.ReporteDocumentoService;
import com.garrirex.sabal.api.reportes.TalonService;
import com.garrirex.sabal.api.soporte.Dialecto;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints REST para los reportes financieros, en vista y como archivo descargable (PDF o Excel).
 *
 * <p>Los reportes descargables envían los encabezados HTTP adecuados para que el navegador los abra como
 * archivo.
 */

@RestController
public class ReportesController {

    /**
     * Parsed once when the class loads and used as the Content-Type of every Excel download, since
     * the Excel endpoints declare no produces value of their own.
     */
    private static final MediaType XLSX = MediaType.parseMediaType(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    private final EstadoFinancieroService servicio;
    private final LibroContableService libroContable;
    /**
     * Created with no arguments, unlike the other services; each render call is given the already
     * computed report and the display name by the endpoint.
     */
    private final ReporteDocumentoService documentos = new ReporteDocumentoService();
    private final IndicadoresFinancierosService indicadoresService;
    private final TalonService talonService;
    /**
     * Kept only for the name lookups in nombreEntidad and nombreCuenta, which open their own
     * connections from it.
     */
    private final DataSource dataSource;

    /**
     * All four services are built here from the same DataSource and Dialecto, so they and the name
     * lookups read the same database.
     */
    public ReportesController(final DataSource dataSource, final Dialecto dialecto) {
        this.dataSource = dataSource;
        this.servicio = new EstadoFinancieroService(dataSource, dialecto);
        this.libroContable = new LibroContableService(dataSource, dialecto);
        this.indicadoresService = new IndicadoresFinancierosService(dataSource, dialecto);
        this.talonService = new TalonService(dataSource, dialecto);
    }

    /**
     * Spring serializes the returned report into the response body; the PDF and Excel variants
     * below recompute it on each request rather than reuse a previous view result.
     */
    @GetMapping("/api/reportes/estado-situacion")
    public EstadoFinancieroService.Reporte estadoSituacion(@RequestParam final String entidadId,
                                                           @RequestParam final String ejercicioId) {
        return servicio.calcularEstadoSituacion(entidadId, ejercicioId);
    }

    @GetMapping("/api/reportes/estado-resultado")
    public EstadoFinancieroService.Reporte estadoResultado(@RequestParam final String entidadId,
                                                           @RequestParam final String ejercicioId) {
        return servicio.calcularEstadoResultado(entidadId, ejercicioId);
    }

    /**
     * The produces attribute restricts this mapping to requests whose Accept header admits
     * application/pdf; archivo sets the same type again on the response.
     */
    @GetMapping(value = "/api/reportes/estado-situacion/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> estadoSituacionPdf(@RequestParam final String entidadId,
                                                     @RequestParam final String ejercicioId) {
        final var reporte = servicio.calcularEstadoSituacion(entidadId, ejercicioId);
        return archivo(documentos.estadoFinancieroPdf(nombreEntidad(entidadId), reporte),
                "estado-situacion.pdf", MediaType.APPLICATION_PDF);
    }

    /**
     * Without a produces attribute, content negotiation does not filter this request; the
     * spreadsheet type comes solely from the XLSX constant passed to archivo.
     */
    @GetMapping("/api/reportes/estado-situacion/excel")
    public ResponseEntity<byte[]> estadoSituacionExcel(@RequestParam final String entidadId,
                                                       @RequestParam final String ejercicioId) {
        final var reporte = servicio.calcularEstadoSituacion(entidadId, ejercicioId);
        return archivo(documentos.estadoFinancieroExcel(nombreEntidad(entidadId), reporte),
                "estado-situacion.xlsx", XLSX);
    }

    @GetMapping(value = "/api/reportes/estado-resultado/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> estadoResultadoPdf(@RequestParam final String entidadId,
                                                     @RequestParam final String ejercicioId) {
        final var reporte = servicio.calcularEstadoResultado(entidadId, ejercicioId);
        return archivo(documentos.estadoFinancieroPdf(nombreEntidad(entidadId), reporte),
                "estado-resultado.pdf", MediaType.APPLICATION_PDF);
    }

    @GetMapping("/api/reportes/estado-resultado/excel")
    public ResponseEntity<byte[]> estadoResultadoExcel(@RequestParam final String entidadId,
                                                       @RequestParam final String ejercicioId) {
        final var reporte = servicio.calcularEstadoResultado(entidadId, ejercicioId);
        return archivo(documentos.estadoFinancieroExcel(nombreEntidad(entidadId), reporte),
                "estado-resultado.xlsx", XLSX);
    }

    /**
     * ejercicioIdA and ejercicioIdB are passed to the service in that order, so swapping the query
     * parameters changes which ejercicio the service receives first.
     */
    @GetMapping("/api/reportes/estado-situacion/comparativo")
    public EstadoFinancieroService.ReporteComparativo estadoSituacionComparativo(
            @RequestParam final String entidadId,
            @RequestParam final String ejercicioIdA, @RequestParam final String ejercicioIdB) {
        return servicio.compararEstadoSituacion(entidadId, ejercicioIdA, ejercicioIdB);
    }

    @GetMapping("/api/reportes/estado-resultado/comparativo")
    public EstadoFinancieroService.ReporteComparativo estadoResultadoComparativo(
            @RequestParam final String entidadId,
            @RequestParam final String ejercicioIdA, @RequestParam final String ejercicioIdB) {
        return servicio.compararEstadoResultado(entidadId, ejercicioIdA, ejercicioIdB);
    }

    /**
     * Uses comparativoPdf rather than estadoFinancieroPdf because the comparative result has its
     * own type, ReporteComparativo.
     */
    @GetMapping(value = "/api/reportes/estado-situacion/comparativo/pdf",
            produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> estadoSituacionComparativoPdf(@RequestParam final String entidadId,
                                                                @RequestParam final String ejercicioIdA,
                                                                @RequestParam final String ejercicioIdB) {
        final var reporte = servicio.compararEstadoSituacion(entidadId, ejercicioIdA, ejercicioIdB);
        return archivo(documentos.comparativoPdf(nombreEntidad(entidadId), reporte),
                "estado-situacion-comparativo.pdf", MediaType.APPLICATION_PDF);
    }

    @GetMapping("/api/reportes/estado-situacion/comparativo/excel")
    public ResponseEntity<byte[]> estadoSituacionComparativoExcel(@RequestParam final String entidadId,
                                                                  @RequestParam final String ejercicioIdA,
                                                                  @RequestParam final String ejercicioIdB) {
        final var reporte = servicio.compararEstadoSituacion(entidadId, ejercicioIdA, ejercicioIdB);
        return archivo(documentos.comparativoExcel(nombreEntidad(entidadId), reporte),
                "estado-situacion-comparativo.xlsx", XLSX);
    }

    @GetMapping(value = "/api/reportes/estado-resultado/comparativo/pdf",
            produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> estadoResultadoComparativoPdf(@RequestParam final String entidadId,
                                                                @RequestParam final String ejercicioIdA,
                                                                @RequestParam final String ejercicioIdB) {
        final var reporte = servicio.compararEstadoResultado(entidadId, ejercicioIdA, ejercicioIdB);
        return archivo(documentos.comparativoPdf(nombreEntidad(entidadId), reporte),
                "estado-resultado-comparativo.pdf", MediaType.APPLICATION_PDF);
    }

    @GetMapping("/api/reportes/estado-resultado/comparativo/excel")
    public ResponseEntity<byte[]> estadoResultadoComparativoExcel(@RequestParam final String entidadId,
                                                                  @RequestParam final String ejercicioIdA,
                                                                  @RequestParam final String ejercicioIdB) {
        final var reporte = servicio.compararEstadoResultado(entidadId, ejercicioIdA, ejercicioIdB);
        return archivo(documentos.comparativoExcel(nombreEntidad(entidadId), reporte),
                "estado-resultado-comparativo.xlsx", XLSX);
    }

    /**
     * Indicadores are offered only as JSON; no file variant exists in this controller.
     */
    @GetMapping("/api/reportes/indicadores")
    public IndicadoresFinancierosService.Indicadores indicadores(@RequestParam final String entidadId,
                                                                 @RequestParam final String ejercicioId) {
        return indicadoresService.calcular(entidadId, ejercicioId);
    }

    /**
     * periodoId is optional; when it is omitted Spring passes null and libroDiario receives it
     * unchanged, so the service alone decides what a missing period means.
     */
    @GetMapping("/api/reportes/libro-diario")
    public List<LibroContableService.LineaDiario> libroDiario(@RequestParam final String entidadId,
                                                              @RequestParam final String ejercicioId,
                                                              @RequestParam(required = false) final String periodoId) {
        return libroContable.libroDiario(entidadId, ejercicioId, periodoId);
    }

    /**
     * Calls libroDiario with the same parameters as the view endpoint, so the file holds the rows
     * the view would return for the same request at that moment.
     */
    @GetMapping(value = "/api/reportes/libro-diario/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> libroDiarioPdf(@RequestParam final String entidadId,
                                                 @RequestParam final String ejercicioId,
                                                 @RequestParam(required = false) final String periodoId) {
        final var filas = libroContable.libroDiario(entidadId, ejercicioId, periodoId);
        return archivo(documentos.libroDiarioPdf(nombreEntidad(entidadId), filas),
                "libro-diario.pdf", MediaType.APPLICATION_PDF);
    }

    @GetMapping("/api/reportes/libro-diario/excel")
    public ResponseEntity<byte[]> libroDiarioExcel(@RequestParam final String entidadId,
                                                   @RequestParam final String ejercicioId,
                                                   @RequestParam(required = false) final String periodoId) {
        final var filas = libroContable.libroDiario(entidadId, ejercicioId, periodoId);
        return archivo(documentos.libroDiarioExcel(nombreEntidad(entidadId), filas),
                "libro-diario.xlsx", XLSX);
    }

    /**
     * desde and hasta are optional; parseFecha turns missing or blank values into null, and
     * malformed text makes LocalDate.parse throw DateTimeParseException before the service is
     * called.
     */
    @GetMapping("/api/reportes/libro-mayor")
    public List<LibroContableService.MovimientoMayor> libroMayor(@RequestParam final String entidadId,
                                                                 @RequestParam final String ejercicioId,
                                                                 @RequestParam final String cuentaId,
                                                                 @RequestParam(required = false) final String desde,
                                                                 @RequestParam(required = false) final String hasta) {
        return libroContable.libroMayor(entidadId, ejercicioId, cuentaId,
                parseFecha(desde), parseFecha(hasta));
    }

    /**
     * Besides the entity name, the document receives nombreCuenta(cuentaId), which is the account
     * code and name joined by a space, or the raw cuentaId when no row is found.
     */
    @GetMapping(value = "/api/reportes/libro-mayor/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> libroMayorPdf(@RequestParam final String entidadId,
                                                @RequestParam final String ejercicioId,
                                                @RequestParam final String cuentaId,
                                                @RequestParam(required = false) final String desde,
                                                @RequestParam(required = false) final String hasta) {
        final var filas = libroContable.libroMayor(entidadId, ejercicioId, cuentaId,
                parseFecha(desde), parseFecha(hasta));
        return archivo(documentos.libroMayorPdf(nombreEntidad(entidadId), nombreCuenta(cuentaId), filas),
                "libro-mayor.pdf", MediaType.APPLICATION_PDF);
    }

    @GetMapping("/api/reportes/libro-mayor/excel")
    public ResponseEntity<byte[]> libroMayorExcel(@RequestParam final String entidadId,
                                                  @RequestParam final String ejercicioId,
                                                  @RequestParam final String cuentaId,
                                                  @RequestParam(required = false) final String desde,
                                                  @RequestParam(required = false) final String hasta) {
        final var filas = libroContable.libroMayor(entidadId, ejercicioId, cuentaId,
                parseFecha(desde), parseFecha(hasta));
        return archivo(documentos.libroMayorExcel(nombreEntidad(entidadId), nombreCuenta(cuentaId), filas),
                "libro-mayor.xlsx", XLSX);
    }

    /**
     * Like libroMayor but also requires analisisTipo and analisisId, which are passed straight to
     * submayor; the date bounds follow the same parseFecha rules, and there is no file variant.
     */
    @GetMapping("/api/reportes/submayor")
    public List<LibroContableService.MovimientoMayor> submayor(@RequestParam final String entidadId,
                                                               @RequestParam final String ejercicioId,
                                                               @RequestParam final String cuentaId,
                                                               @RequestParam final String analisisTipo,
                                                               @RequestParam final String analisisId,
                                                               @RequestParam(required = false) final String desde,
                                                               @RequestParam(required = false) final String hasta) {
        return libroContable.submayor(entidadId, ejercicioId, cuentaId, analisisTipo, analisisId,
                parseFecha(desde), parseFecha(hasta));
    }

    /**
     * Request shape of one talon row, bound from JSON by component name; its components match
     * TalonService.FilaInput one to one and crearTalon copies them in that order.
     */
    public record FilaTalonDto(String codigoFila, int orden, String etiqueta, String tipo,
                               String cuentas, String formula, int signo) {}

    /**
     * filas must be present in the request body, because crearTalon streams it directly.
     */
    public record CrearTalonDto(String entidadId, String numero, String titulo, String clasificacion,
                                java.util.List<FilaTalonDto> filas) {}

    /**
     * Converts each DTO row to a FilaInput keeping the list order, creates the talon and answers
     * with a one-entry map, so the JSON body is an object holding the new id; Map.of rejects null,
     * so crear must return an id.
     */
    @PostMapping("/api/talones")
    public Map<String, String> crearTalon(@RequestBody final CrearTalonDto dto) {
        final var filas = dto.filas().stream()
                .map(f -> new TalonService.FilaInput(f.codigoFila(), f.orden(), f.etiqueta(),
                        f.tipo(), f.cuentas(), f.formula(), f.signo()))
                .toList();
        final String id = talonService.crear(new TalonService.TalonInput(
                dto.entidadId(), dto.numero(), dto.titulo(), dto.clasificacion(), filas));
        return Map.of("id", id);
    }

    /**
     * talonId comes from the path while entidadId and ejercicioId come from query parameters; the
     * computed proforma is returned as JSON.
     */
    @PostMapping("/api/talones/{talonId}/calcular")
    public TalonService.Proforma calcularTalon(@PathVariable final String talonId,
                                               @RequestParam final String entidadId,
                                               @RequestParam final String ejercicioId) {
        return talonService.calcularProforma(talonId, entidadId, ejercicioId);
    }

    @GetMapping("/api/talones/{talonId}/proformas")
    public List<TalonService.Proforma> proformasDe(@PathVariable final String talonId) {
        return talonService.listarProformas(talonId);
    }

    /**
     * Both proforma export endpoints resolve the proforma through buscarProforma first, so an id
     * not listed under this talon fails with IllegalArgumentException before any export runs.
     */
    @GetMapping(value = "/api/talones/{talonId}/proformas/{proformaId}/xml",
            produces = MediaType.APPLICATION_XML_VALUE)
    public String proformaXml(@PathVariable final String talonId, @PathVariable final String proformaId) {
        return talonService.exportarProformaXml(buscarProforma(talonId, proformaId));
    }

    @GetMapping(value = "/api/talones/{talonId}/proformas/{proformaId}/texto",
            produces = MediaType.TEXT_PLAIN_VALUE)
    public String proformaTexto(@PathVariable final String talonId, @PathVariable final String proformaId) {
        return talonService.exportarProformaTexto(buscarProforma(talonId, proformaId));
    }

    /**
     * The CSV text from the service is returned as the body, with content type text/csv declared
     * as a plain string.
     */
    @GetMapping(value = "/api/talones/{talonId}/csv", produces = "text/csv")
    public String exportarTalonCsv(@PathVariable final String talonId) {
        return talonService.exportarCsv(talonId);
    }

    /**
     * Carries the same header fields as CrearTalonDto, but the rows arrive as one CSV string
     * instead of a list of FilaTalonDto.
     */
    public record ImportarTalonCsvDto(String entidadId, String numero, String titulo,
                                      String clasificacion, String csv) {}

    @PostMapping("/api/talones/importar-csv")
    public Map<String, String> importarTalonCsv(@RequestBody final ImportarTalonCsvDto dto) {
        final String id = talonService.importarCsv(dto.entidadId(), dto.numero(), dto.titulo(),
                dto.clasificacion(), dto.csv());
        return Map.of("id", id);
    }

    /**
     * Loads every proforma of the talon and scans them in order for an equal id, so the work grows
     * with the number of proformas; the first match wins and no match raises
     * IllegalArgumentException naming the requested id.
     */
    private TalonService.Proforma buscarProforma(final String talonId, final String proformaId) {
        return talonService.listarProformas(talonId).stream()
                .filter(p -> p.id().equals(proformaId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No existe la proforma " + proformaId));
    }

    /**
     * Missing or blank strings become null, so an absent bound reaches the service as null; any
     * other text must be an ISO-8601 date (year-month-day) or LocalDate.parse throws.
     */
    private LocalDate parseFecha(final String s) {
        return s != null && !s.isBlank() ? LocalDate.parse(s) : null;
    }


    /**
     * Builds a 200 response whose Content-Disposition is attachment with the quoted file name,
     * which makes browsers save the bytes under that name instead of displaying them.
     */
    private ResponseEntity<byte[]> archivo(final byte[] contenido, final String nombreArchivo,
                                           final MediaType tipo) {
        return ResponseEntity.ok()
                .contentType(tipo)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + nombreArchivo + "\"")
                .body(contenido);
    }

    /**
     * Reads the entity's display name for the documents; when no row matches or the database
     * throws SQLException, it returns the id itself so the file is still produced. Connection,
     * statement and result set are closed by try-with-resources on every path.
     */
    private String nombreEntidad(final String entidadId) {
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement("SELECT nombre FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (final var rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : entidadId;
            }
        } catch (final SQLException e) {
            return entidadId;
        }
    }

    private String nombreCuenta(final String cuentaId) {
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement("SELECT codigo, nombre FROM cuentas WHERE id = ?")) {
            ps.setString(1, cuentaId);
            try (final var rs = ps.executeQuery()) {
                // Joins codigo and nombre with one space, so codigo 1105 and nombre Caja give
                // "1105 Caja"; with no row the raw cuentaId is shown instead.
                return rs.next() ? rs.getString("codigo") + " " + rs.getString("nombre") : cuentaId;
            }
        } catch (final SQLException e) {
            // An SQLException also falls back to cuentaId, so a lookup failure never aborts the
            // ledger download.
            return cuentaId;
        }
    }
}
