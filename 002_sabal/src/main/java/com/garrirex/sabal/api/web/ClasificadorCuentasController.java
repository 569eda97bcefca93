/*
 * Exposes the chart of accounts of an entity over /api/clasificador. It lists accounts, creates
 * manual accounts, switches an account on or off, and lists or creates its subaccounts. Each
 * endpoint is a thin wrapper around one ClasificadorCuentasService call, and that service is built
 * once in the constructor from the DataSource.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.ClasificadorCuentasService;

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

@RestController
@RequestMapping("/api/clasificador")
public class ClasificadorCuentasController {

    private final ClasificadorCuentasService servicio;

    public ClasificadorCuentasController(DataSource dataSource) {
        this.servicio = new ClasificadorCuentasService(dataSource);
    }

    @GetMapping("/cuentas")
    public List<ClasificadorCuentasService.CuentaRegistro> listar(
            @RequestParam String entidadId,
            @RequestParam(defaultValue = "false") boolean incluirInactivas) {
        // Inactive accounts are left out unless the caller passes incluirInactivas=true.
        return servicio.listar(entidadId, incluirInactivas);
    }

    public record SolicitudCuenta(String entidadId, String codigo, String nombre, String naturaleza, String clase,
                                  boolean requiereSubcuentaObligatoria, boolean permiteMovimiento) {}

    @PostMapping("/cuentas")
    public Map<String, String> crearCuenta(@RequestBody SolicitudCuenta s) {
        // The new id is returned as {"id": ...}; Map.of throws NullPointerException if the service
        // returns a null id.
        String id = servicio.crearCuentaManual(s.entidadId(), s.codigo(), s.nombre(), s.naturaleza(),
                s.clase(), s.requiereSubcuentaObligatoria(), s.permiteMovimiento());
        return Map.of("id", id);
    }

    @PostMapping("/cuentas/{id}/activa")
    public void cambiarActiva(@PathVariable String id, @RequestBody Map<String, Boolean> body) {
        // A body without the activa key, or with it null, counts as false, so such a request
        // deactivates the account.
        servicio.cambiarActiva(id, Boolean.TRUE.equals(body.get("activa")));
    }

    @GetMapping("/cuentas/{id}/subcuentas")
    public List<ClasificadorCuentasService.SubcuentaRegistro> subcuentas(@PathVariable String id) {
        // The parent account comes from the path here, while crearSubcuenta takes it from the
        // body.
        return servicio.subcuentasDe(id);
    }

    public record SolicitudSubcuenta(String cuentaId, String codigo, String nombre) {}

    @PostMapping("/subcuentas")
    public Map<String, String> crearSubcuenta(@RequestBody SolicitudSubcuenta s) {
        // The parent account is named by cuentaId in the body, not in the path; the reply has the
        // same {"id": ...} shape as crearCuenta.
        String id = servicio.crearSubcuenta(s.cuentaId(), s.codigo(), s.nombre());
        return Map.of("id", id);
    }
}
