/*
 * Exposes the local instance's licensing through EstadoLicenciaService, built from the DataSource
 * and the database path: the machine fingerprint, the licence state for a named entity, installing
 * licence content, and generating a deregistration code. Each endpoint makes one service call and
 * wraps a string result in a one-key map where there is one.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.licenciamiento.EstadoLicenciaService;

import java.nio.file.Path;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints del estado de licenciamiento de la instancia local: huella del
 * equipo, estado, instalación de la licencia y generación del código de baja.
 */
@RestController
@RequestMapping("/api/licencia")
public class LicenciaController {

    private final EstadoLicenciaService servicio;

    /**
     * The database path is passed to the service next to the DataSource; the controller uses
     * neither directly.
     */
    public LicenciaController(DataSource dataSource, Path rutaBaseDeDatos) {
        this.servicio = new EstadoLicenciaService(dataSource, rutaBaseDeDatos);
    }

    @GetMapping("/huella")
    public Map<String, String> huella() {
        // Wrapped as {"huella": ...}; Map.of rejects a null value.
        return Map.of("huella", servicio.huellaDeEsteEquipo());
    }

    @GetMapping("/estado")
    public EstadoLicenciaService.EstadoLicencia estado(@RequestParam String entidadNombre) {
        // The state is asked for by entity name, not by entity id.
        return servicio.estadoActual(entidadNombre);
    }

    public record SolicitudInstalar(String contenidoLic) {}

    @PostMapping("/instalar")
    public void instalar(@RequestBody SolicitudInstalar s) {
        // The licence content is sent to the service as received, as one string field in the body.
        servicio.instalarLicencia(s.contenidoLic());
    }

    @PostMapping("/generar-codigo-baja")
    public Map<String, String> generarCodigoDeBaja() {
        // POST rather than GET because a new code is generated on each call.
        return Map.of("codigoDeBaja", servicio.generarCodigoDeBaja());
    }
}
