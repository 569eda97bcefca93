/*
 * Handles the HTTP side of entity setup: starting up a new entity, editing it, activating or
 * deactivating it, and switching its dual-currency setting. It also covers CSV export and import
 * of codifiers and document numbering series. Request records are unpacked into the argument lists
 * that the configuracion services and EntidadRepository expect. Repository-backed endpoints open
 * one Connection per request, pass it in, and close it when the method returns; a SQLException is
 * rethrown unchecked with a Spanish message plus the driver's text. Service-backed endpoints
 * delegate straight through and return what the service produces.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.CodificadorCsvService;
import com.garrirex.sabal.api.configuracion.ConfiguracionInicialService;
import com.garrirex.sabal.api.configuracion.EntidadRepository;
import com.garrirex.sabal.api.configuracion.SerieDocumentoService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Configuración inicial de cada entidad: su puesta en marcha (creación completa),
 * la gestión (edición y desactivación) y la
 * exportación/importación CSV de sus codificadores.
 */
@RestController
public class ConfiguracionController {

    private final ConfiguracionInicialService servicio;
    private final DataSource dataSource;
    /**
     * Unlike the services below, this is built without a DataSource, so every call on it receives
     * a Connection that the endpoint opened itself.
     */
    private final EntidadRepository entidades = new EntidadRepository();
    private final CodificadorCsvService codificadoresCsv;
    private final SerieDocumentoService series;

    /**
     * All collaborators share the one DataSource; rutaBaseDeDatos reaches only
     * ConfiguracionInicialService.
     */
    public ConfiguracionController(DataSource dataSource, Path rutaBaseDeDatos) {
        this.servicio = new ConfiguracionInicialService(dataSource, rutaBaseDeDatos);
        this.dataSource = dataSource;
        this.codificadoresCsv = new CodificadorCsvService(dataSource);
        this.series = new SerieDocumentoService(dataSource);
    }

    public record SolicitudPuestaEnMarcha(String nombre, String nit, String reeup,
            String tipoEntidad, String cnaePrincipal, String provinciaCodigo,
            String municipioCodigo, String monedaBase, String regimenContable,
            int anioEjercicio) {
    }

    @PostMapping("/api/entidades")
    public ConfiguracionInicialService.ResultadoPuestaEnMarcha ponerEnMarcha(
            @RequestBody SolicitudPuestaEnMarcha s) {
        // The nine entity fields are copied in the same order. anioEjercicio is not part of
        // DatosEntidad and travels as a separate argument.
        EntidadRepository.DatosEntidad datos = new EntidadRepository.DatosEntidad(
                s.nombre(), s.nit(), s.reeup(), s.tipoEntidad(), s.cnaePrincipal(),
                s.provinciaCodigo(), s.municipioCodigo(), s.monedaBase(),
                s.regimenContable());
        // The service's result record is returned unchanged as the response body.
        return servicio.ponerEnMarcha(datos, s.anioEjercicio());
    }

    public record SolicitudEdicionEntidad(String nombre, String nit, String reeup,
            String cnaePrincipal, String provinciaCodigo, String municipioCodigo,
            String onatOficina, String modificadoPor) {
    }

    /** Edita los datos de configuración de una entidad existente. */
    @PutMapping("/api/entidades/{id}")
    public Map<String, String> editar(@PathVariable String id,
            @RequestBody SolicitudEdicionEntidad s) {
        // The connection lives only for this update; try-with-resources closes it on success and
        // on failure.
        try (Connection conn = dataSource.getConnection()) {
            entidades.actualizar(conn, id, new EntidadRepository.DatosEdicionEntidad(
                    s.nombre(), s.nit(), s.reeup(), s.cnaePrincipal(),
                    s.provinciaCodigo(), s.municipioCodigo(), s.onatOficina()),
                    s.modificadoPor());
            // Map.of rejects null values, but id comes from the path, so this response always
            // contains it.
            return Map.of("id", id);
        } catch (SQLException e) {
            // Wrapping in RuntimeException keeps the checked exception out of the signature, and
            // the original SQLException stays attached as the cause.
            throw new RuntimeException(
                    "No se pudo editar la entidad: " + e.getMessage(), e);
        }
    }

    public record SolicitudCambioActiva(boolean activa, String modificadoPor) {
    }

    /**
     * Activa o desactiva una entidad. Una entidad desactivada
     * no aparece en el listado de entidades activas.
     */
    @PostMapping("/api/entidades/{id}/activa")
    public Map<String, Boolean> cambiarActiva(@PathVariable String id,
            @RequestBody SolicitudCambioActiva s) {
        try (Connection conn = dataSource.getConnection()) {
            entidades.cambiarActiva(conn, id, s.activa(), s.modificadoPor());
            // Echoes the requested flag, not a value read back from the database.
            return Map.of("activa", s.activa());
        } catch (SQLException e) {
            throw new RuntimeException(
                    "No se pudo cambiar el estado de la entidad: " + e.getMessage(), e);
        }
    }

    /** Exportación CSV de un codificador — contenido codificado en Base64. */
    @GetMapping("/api/codificadores/{nombre}/csv")
    public Map<String, String> exportarCodificadorCsv(@PathVariable String nombre,
            @RequestParam String entidadId) {
        String csv = codificadoresCsv.exportar(nombre, entidadId);
        // The CSV text becomes UTF-8 bytes and then Base64 so it fits in a JSON string; for
        // example, the text "a,b" becomes "YSxi".
        return Map.of("contenidoCsvBase64", Base64.getEncoder().encodeToString(
                csv.getBytes(StandardCharsets.UTF_8)));
    }

    public record SolicitudImportacionCsv(String entidadId, String contenidoCsvBase64) {
    }

    /** Importación CSV de un codificador — contenido en Base64. */
    @PostMapping("/api/codificadores/{nombre}/csv")
    public CodificadorCsvService.ResultadoImportacion importarCodificadorCsv(
            @PathVariable String nombre, @RequestBody SolicitudImportacionCsv s) {
        // The basic Base64 decoder throws IllegalArgumentException on malformed input and
        // NullPointerException when contenidoCsvBase64 is absent. The decoded bytes go to the
        // service raw, so the character set is left to it.
        return codificadoresCsv.importar(nombre, s.entidadId(),
                Base64.getDecoder().decode(s.contenidoCsvBase64()));
    }

    public record SolicitudSerieDocumento(String entidadId, String tipoDocumento,
            String serie) {}

    /** Crea una serie de numeración propia para un tipo de documento. */
    @PostMapping("/api/series-documento")
    public Map<String, String> crearSerie(@RequestBody SolicitudSerieDocumento s) {
        // The id returned by crearSerie must be non-null, because Map.of throws on null values.
        return Map.of("id", series.crearSerie(s.entidadId(), s.tipoDocumento(), s.serie()));
    }

    /** Lista las series de numeración propia de una entidad. */
    @GetMapping("/api/series-documento")
    public List<SerieDocumentoService.SerieRegistro> listarSeries(@RequestParam String entidadId) {
        return series.listar(entidadId);
    }

    /** Siguiente número dentro de una serie. */
    @PostMapping("/api/series-documento/siguiente-numero")
    public Map<String, Long> siguienteNumero(@RequestBody SolicitudSerieDocumento s) {
        // The same request record serves creation and numbering: entidadId, tipoDocumento and
        // serie together name the series whose next number is requested.
        return Map.of("numero", series.siguienteNumero(s.entidadId(), s.tipoDocumento(), s.serie()));
    }

    public record SolicitudDualidadMonetaria(String entidadId, boolean eliminada) {}

    /** Activa o elimina la gestión de dualidad monetaria de una entidad. */
    @PostMapping("/api/entidades/dualidad-monetaria")
    public Map<String, Boolean> actualizarDualidadMonetaria(
            @RequestBody SolicitudDualidadMonetaria s) {
        try (Connection conn = dataSource.getConnection()) {
            // eliminada is forwarded as given, true or false, and is echoed back in the response
            // rather than re-read.
            entidades.actualizarDualidadMonetaria(conn, s.entidadId(), s.eliminada());
            return Map.of("eliminada", s.eliminada());
        } catch (SQLException e) {
            throw new RuntimeException(
                    "No se pudo actualizar la configuración de dualidad monetaria: " + e.getMessage(), e);
        }
    }
}
