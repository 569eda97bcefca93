/*
 * Serves the installation wizard over HTTP: module activation per entity, business profiles that
 * enable groups of modules, step tracking, the recommended account catalog per entity type and a
 * final verification. Three services are built from the same DataSource and share nothing else
 * here. Modules travel as codigo strings, converted with Modulo.deCodigo on input and
 * Modulo::codigo on output. Profiles travel as enum constant names.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.ActivacionModulosService;
import com.garrirex.sabal.api.configuracion.AsistenteInstalacionService;
import com.garrirex.sabal.api.configuracion.PerfilNegocio;
import com.garrirex.sabal.api.configuracion.PerfilNegocioService;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** API HTTP del asistente de instalación y de la activación de módulos. */
@RestController
@RequestMapping("/api/asistente")
public class AsistenteInstalacionController {

    private final ActivacionModulosService activacion;
    private final PerfilNegocioService perfiles;
    private final AsistenteInstalacionService asistente;

    public AsistenteInstalacionController(DataSource dataSource) {
        this.activacion = new ActivacionModulosService(dataSource);
        this.perfiles = new PerfilNegocioService(dataSource);
        this.asistente = new AsistenteInstalacionService(dataSource);
    }

    @GetMapping("/modulos")
    public java.util.Map<String, Boolean> listarModulos(@RequestParam String entidadId) {
        // Rekeys the service's map from Modulo to each module's codigo. Collectors.toMap throws
        // IllegalStateException if two modules share a code and NullPointerException on a null
        // value.
        return activacion.listar(entidadId).entrySet().stream().collect(
                java.util.stream.Collectors.toMap(
                        e -> e.getKey().codigo(),
                        java.util.Map.Entry::getValue));
    }

    public record SolicitudModulo(String entidadId, String modulo, String usuarioId) {
    }

    @PostMapping("/modulos/activar")
    public java.util.Set<String> activarModulo(@RequestBody SolicitudModulo s) {
        // Replies with what activar returns, converted from Modulo values to their code strings.
        return activacion.activar(s.entidadId(),
                        com.garrirex.sabal.api.configuracion.Modulo.deCodigo(s.modulo()),
                        s.usuarioId())
                .stream()
                .map(com.garrirex.sabal.api.configuracion.Modulo::codigo)
                .collect(java.util.stream.Collectors.toSet());
    }

    @PostMapping("/modulos/desactivar")
    public void desactivarModulo(@RequestBody SolicitudModulo s) {
        activacion.desactivar(s.entidadId(),
                com.garrirex.sabal.api.configuracion.Modulo.deCodigo(s.modulo()));
    }

    public record PerfilDto(String id, String etiqueta, java.util.Set<String> modulos) {
    }

    @GetMapping("/perfiles")
    public List<PerfilDto> perfiles() {
        // Lists every PerfilNegocio constant. The id is the enum name, which is exactly what
        // aplicarPerfil expects back.
        return java.util.Arrays.stream(PerfilNegocio.values())
                .map(p -> new PerfilDto(p.name(), p.etiqueta(),
                        p.modulos().stream().map(com.garrirex.sabal.api.configuracion.Modulo::codigo)
                                .collect(java.util.stream.Collectors.toSet())))
                .toList();
    }

    public record SolicitudPerfil(String entidadId, String perfil, String usuarioId) {
    }

    @PostMapping("/perfiles/aplicar")
    public void aplicarPerfil(@RequestBody SolicitudPerfil s) {
        // valueOf is exact and case-sensitive. A name such as a lowercase variant throws
        // IllegalArgumentException, and a null name throws NullPointerException.
        perfiles.aplicar(s.entidadId(), PerfilNegocio.valueOf(s.perfil()), s.usuarioId());
    }

    @GetMapping("/estado")
    public AsistenteInstalacionService.EstadoAsistente estado(@RequestParam String entidadId) {
        return asistente.estado(entidadId);
    }

    public record SolicitudPaso(String entidadId, int paso) {
    }

    @PostMapping("/avanzar")
    public AsistenteInstalacionService.EstadoAsistente avanzar(@RequestBody SolicitudPaso s) {
        // The step number comes from the body, and the reply is the wizard state returned by the
        // service.
        return asistente.avanzar(s.entidadId(), s.paso());
    }

    @PostMapping("/saltar")
    public AsistenteInstalacionService.EstadoAsistente saltar(@RequestBody SolicitudPaso s) {
        return asistente.saltar(s.entidadId(), s.paso());
    }

    @GetMapping("/clasificador-recomendado")
    public java.util.Set<String> clasificadorRecomendado(@RequestParam String tipoEntidad) {
        return asistente.codigosRecomendadosPara(tipoEntidad);
    }

    public record SolicitudAplicarRecomendado(String entidadId, String tipoEntidad) {
    }

    @PostMapping("/clasificador-recomendado/aplicar")
    public java.util.Map<String, Integer> aplicarRecomendado(
            @RequestBody SolicitudAplicarRecomendado s) {
        // The recommended codes are recomputed on the server from tipoEntidad rather than taken
        // from the client, so they match what the GET endpoint computes for the same type. The
        // count returned by the service is reported under cuentasActivadas.
        java.util.Set<String> codigos = asistente.codigosRecomendadosPara(s.tipoEntidad());
        return java.util.Map.of("cuentasActivadas",
                asistente.aplicarRecomendadoPorGiro(s.entidadId(), codigos));
    }

    @GetMapping("/verificacion")
    public AsistenteInstalacionService.ResumenVerificacion verificar(
            @RequestParam String entidadId) {
        // Returns the service's verification summary for the entity unchanged.
        return asistente.verificar(entidadId);
    }
}
