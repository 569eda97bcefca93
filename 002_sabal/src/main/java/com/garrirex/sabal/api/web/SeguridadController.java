/*
 * Forwards user management and two-step verification requests to UsuarioService and
 * UsuarioTotpService, both built here from the injected DataSource, with the second also given a
 * Path. Only the TOTP confirmation turns failures into a response of its own; every other endpoint
 * returns the service result or lets exceptions propagate.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.seguridad.UsuarioService;
import com.garrirex.sabal.api.seguridad.UsuarioTotpService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints REST para los usuarios, sus roles y la verificación en dos pasos. */

@RestController
@RequestMapping("/api")
public class SeguridadController {

    private final UsuarioService servicio;
    private final UsuarioTotpService totpServicio;

    public SeguridadController(final DataSource dataSource, final Path rutaBaseDeDatos) {
        this.servicio = new UsuarioService(dataSource);
        this.totpServicio = new UsuarioTotpService(dataSource, rutaBaseDeDatos);
    }

    public record SolicitudUsuario(String nombreUsuario, String nombreCompleto, String contrasena,
                                   boolean requiereCambioClave) {}

    @PostMapping("/usuarios")
    public Map<String, String> crear(@RequestBody final SolicitudUsuario s) {
        // The password arrives as a JSON string and is handed over as a char array; contrasena
        // must be present because toCharArray is called on it directly. The new id is returned as
        // an object with the key id.
        final String id = servicio.crear(s.nombreUsuario(), s.nombreCompleto(),
                s.contrasena().toCharArray(), s.requiereCambioClave());
        return Map.of("id", id);
    }

    @GetMapping("/usuarios")
    public List<UsuarioService.UsuarioInfo> listar() {
        return servicio.listar();
    }

    public record SolicitudRol(String entidadId, String rol) {}

    @PostMapping("/usuarios/{id}/roles")
    public void asignarRol(@PathVariable final String id, @RequestBody final SolicitudRol s) {
        // The user id comes from the path and entidadId and rol from the body, all passed
        // unchanged.
        servicio.asignarRol(id, s.entidadId(), s.rol());
    }

    @GetMapping("/usuarios/{id}/totp")
    public Map<String, Boolean> totpEstado(@PathVariable final String id) {
        return Map.of("habilitado", totpServicio.estaHabilitado(id));
    }

    @PostMapping("/usuarios/{id}/totp/iniciar")
    public UsuarioTotpService.IniciarResultado totpIniciar(@PathVariable final String id) {
        // The result of iniciar is returned as is; this class keeps no record linking it to a
        // later confirmar call, so any required order is up to the service.
        return totpServicio.iniciar(id);
    }

    public record SolicitudCodigoTotp(String codigo) {}

    @PostMapping("/usuarios/{id}/totp/confirmar")
    public ResponseEntity<?> totpConfirmar(@PathVariable final String id,
                                           @RequestBody final SolicitudCodigoTotp s) {
        // IllegalArgumentException and IllegalStateException from confirmar become 400 with an
        // error message, and other exceptions propagate; the wildcard return type allows the two
        // different body shapes.
        try {
            final var codigosDeRespaldo = totpServicio.confirmar(id, s.codigo());
            return ResponseEntity.ok(Map.of("codigosDeRespaldo", codigosDeRespaldo));
        } catch (final IllegalArgumentException | IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", e.getMessage()));
        }
    }

    @PostMapping("/usuarios/{id}/totp/deshabilitar")
    public void totpDeshabilitar(@PathVariable final String id) {
        // Returns void, so a successful call answers with an empty body.
        totpServicio.deshabilitar(id);
    }
}
