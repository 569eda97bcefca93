/*
 * Exposes bank-account operations over HTTP by passing each request to a CuentaBancariaService
 * built on the injected DataSource. Creation returns the new id, two GET endpoints return an
 * entity's accounts either as plain strings or as full records, and a POST marks one account as
 * the fiscal one.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.finanzas.CuentaBancariaService;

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

/**
 * Endpoints para registrar las cuentas bancarias de la entidad y marcar cuál
 * es la cuenta fiscal.
 */
@RestController
@RequestMapping("/api/cuentas-bancarias")
public class FinanzasController {

    private final CuentaBancariaService servicio;

    /**
     * The service is constructed here from the DataSource, so each controller instance owns its
     * own service object.
     */
    public FinanzasController(DataSource dataSource) {
        this.servicio = new CuentaBancariaService(dataSource);
    }

    public record SolicitudCuentaBancaria(
            String entidadId, String bancoCodigo, String numeroCuenta,
            String moneda, boolean esFiscal, String cuentaContableCodigo) {}

    @PostMapping
    public Map<String, String> crear(@RequestBody SolicitudCuentaBancaria s) {
        String id = servicio.crear(s.entidadId(), s.bancoCodigo(), s.numeroCuenta(),
                s.moneda(), s.esFiscal(), s.cuentaContableCodigo());
        // Map.of does not accept null values, so a null id from the service ends in a
        // NullPointerException rather than a reply with a null field.
        return Map.of("id", id);
    }

    @GetMapping
    public java.util.List<String> listar(@RequestParam String entidadId) {
        return servicio.listarPorEntidad(entidadId);
    }

    @GetMapping("/detalle")
    public java.util.List<CuentaBancariaService.CuentaBancariaRegistro> detalle(@RequestParam String entidadId) {
        return servicio.detallePorEntidad(entidadId);
    }

    /**
     * The account id comes from the path and the entity id from the JSON body; a body without
     * "entidadId" passes null to the service.
     */
    @PostMapping("/{id}/marcar-fiscal")
    public void marcarFiscal(@PathVariable String id, @RequestBody Map<String, String> body) {
        servicio.marcarComoFiscal(body.get("entidadId"), id);
    }
}
