/*
 * Exposes backup management under /api/respaldos by forwarding each request to an injected
 * Respaldos implementation, and the scheduled-backup policy to RespaldoProgramadoService. No state
 * is kept here beyond these two collaborators, and this class enforces no order between its
 * endpoints.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.RespaldoProgramadoService;
import com.garrirex.sabal.api.configuracion.RespaldoService;
import com.garrirex.sabal.api.configuracion.Respaldos;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints REST para la gestión de respaldos: crear, listar, verificar la integridad, preparar una
 * restauración y configurar la política de respaldos programados.
 */
@RestController
@RequestMapping("/api/respaldos")
public class RespaldoController {

    private final Respaldos servicio;
    private final RespaldoProgramadoService programado;

    /**
     * Both collaborators arrive through Spring injection, whereas the other controllers here build
     * their services from a DataSource.
     */
    public RespaldoController(final Respaldos servicio, final RespaldoProgramadoService programado) {
        this.servicio = servicio;
        this.programado = programado;
    }

    /** Crea un respaldo manual. */
    @PostMapping
    public RespaldoService.ResultadoRespaldo crear() {
        return servicio.crear();
    }

    @GetMapping
    public List<RespaldoService.RespaldoInfo> listar() {
        return servicio.listar();
    }

    /** Verifica la integridad de un respaldo. */
    @GetMapping("/{nombreArchivo}/integridad")
    public Map<String, Boolean> integridad(@PathVariable final String nombreArchivo) {
        // The file name is taken from a single path segment, and the boolean result is wrapped as
        // an object with the key integro.
        return Map.of("integro", servicio.verificarIntegridad(nombreArchivo));
    }

    /** Prepara la restauración de un respaldo. */
    @PostMapping("/{nombreArchivo}/preparar-restauracion")
    public void prepararRestauracion(@PathVariable final String nombreArchivo) {
        // Returns void, so a successful call answers with an empty body.
        servicio.prepararRestauracion(nombreArchivo);
    }

    @GetMapping("/configuracion")
    public RespaldoProgramadoService.ConfiguracionRespaldo configuracion() {
        return programado.leerConfiguracion();
    }

    /**
     * The components are primitives: under default Jackson settings a field missing from the JSON
     * arrives as false or 0 and is forwarded to the service unchanged.
     */
    public record SolicitudConfiguracionRespaldo(boolean habilitado, int retencionDias,
                                                 int respaldosMinimosAMantener) {}

    @PutMapping("/configuracion")
    public void actualizarConfiguracion(@RequestBody final SolicitudConfiguracionRespaldo s) {
        programado.actualizarConfiguracion(s.habilitado(), s.retencionDias(), s.respaldosMinimosAMantener());
    }
}
