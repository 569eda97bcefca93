/*
 * Serves one GET endpoint that checks an entity's voucher hash chain by passing the entidadId to
 * CadenaHashComprobantesService.verificarCadena and returning its result object.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.contabilidad.CadenaHashComprobantesService;
import com.garrirex.sabal.api.soporte.Dialecto;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Verificación de la integridad de la cadena de comprobantes. */
@RestController
public class IntegridadController {

    private final CadenaHashComprobantesService verificador;

    public IntegridadController(DataSource dataSource, Dialecto dialecto) {
        // The verifier is built from the injected DataSource and Dialecto and kept for the
        // controller's lifetime.
        this.verificador = new CadenaHashComprobantesService(dataSource, dialecto);
    }

    @GetMapping("/api/contabilidad/integridad")
    public CadenaHashComprobantesService.ResultadoVerificacion verificar(@RequestParam String entidadId) {
        return verificador.verificarCadena(entidadId);
    }
}
