/*
 * Serves the accountant's panel, which returns one summary per entity, and stores, lists and
 * deletes report templates whose parameters are kept as JSON text. Both services are built once in
 * the constructor from the shared DataSource; only the panel service also receives the Dialecto.
 * Each endpoint forwards to a single service call and returns its result, or an id map for
 * creation.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.ContadorPanelService;
import com.garrirex.sabal.api.configuracion.PlantillaReporteService;
import com.garrirex.sabal.api.soporte.Dialecto;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Panel del contador: el panel multientidad
 * (un resumen por entidad) y el repositorio de
 * plantillas de informes personalizados.
 */
@RestController
public class ContadorController {

    private final ContadorPanelService panelService;
    private final PlantillaReporteService plantillaService;

    public ContadorController(DataSource dataSource, Dialecto dialecto) {
        this.panelService = new ContadorPanelService(dataSource, dialecto);
        this.plantillaService = new PlantillaReporteService(dataSource);
    }

    /** Vista consolidada: un resumen de cada entidad en un único panel. */
    @GetMapping("/api/contador/panel")
    public List<ContadorPanelService.ResumenEntidad> panel() {
        return panelService.panel();
    }

    public record SolicitudPlantilla(String nombre, String tipoReporte,
            String parametrosJson, String creadoPor) {}

    /** Guarda una plantilla de informe (parámetros JSON) en el repositorio. */
    @PostMapping("/api/contador/plantillas-reportes")
    public Map<String, String> crearPlantilla(@RequestBody SolicitudPlantilla s) {
        // parametrosJson is passed as a plain string; the controller neither parses nor checks it.
        String id = plantillaService.crear(s.nombre(), s.tipoReporte(),
                s.parametrosJson(), s.creadoPor());
        // Map.of requires the id returned by crear to be non-null.
        return Map.of("id", id);
    }

    @GetMapping("/api/contador/plantillas-reportes")
    public List<PlantillaReporteService.Plantilla> listarPlantillas() {
        return plantillaService.listar();
    }

    @DeleteMapping("/api/contador/plantillas-reportes/{id}")
    public void eliminarPlantilla(@PathVariable String id) {
        // Returns no body, so a completed deletion answers with an empty 200.
        plantillaService.eliminar(id);
    }
}
