/*
 * Exposes partner registration and profit distribution under /api, forwarding each call to a
 * DistribucionUtilidadesService that the constructor builds from the injected DataSource and
 * Dialecto. Partners are created and listed per entity. A distribution receives the amount and
 * date as text, parses them, and lets the service post it. The reply carries the resulting voucher
 * id and its number from NumeroComprobante, which is why the DataSource and Dialecto are kept as
 * fields.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.contabilidad.DistribucionUtilidadesService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints para socios y distribución de utilidades.
 */
@RestController
@RequestMapping("/api")
public class DistribucionUtilidadesController {

    private final DistribucionUtilidadesService servicio;
    private final DataSource dataSource;
    private final Dialecto dialecto;

    public DistribucionUtilidadesController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new DistribucionUtilidadesService(dataSource, dialecto);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * porcentajeParticipacion is bound straight to a BigDecimal from the JSON, while the money
     * fields in these controllers arrive as strings.
     */
    public record SolicitudSocio(String entidadId, String nombre, String nit,
                                 BigDecimal porcentajeParticipacion) {}

    @PostMapping("/socios")
    public Map<String, String> crearSocio(@RequestBody SolicitudSocio s) {
        return Map.of("id", servicio.crearSocio(s.entidadId(), s.nombre(), s.nit(),
                s.porcentajeParticipacion()));
    }

    @GetMapping("/socios")
    public List<DistribucionUtilidadesService.SocioRegistro> listarSocios(
            @RequestParam String entidadId) {
        return servicio.listarSocios(entidadId);
    }

    public record SolicitudDistribucion(String entidadId, String ejercicioId,
                                        String montoADistribuir, String fecha,
                                        String periodoId, String decididoPor) {}

    /**
     * montoADistribuir goes through Dinero.de and fecha through LocalDate.parse; ejercicioId,
     * periodoId and decididoPor are forwarded unchanged.
     */
    @PostMapping("/distribuciones-utilidad")
    public Map<String, Object> distribuir(@RequestBody SolicitudDistribucion s) {
        String comprobanteId = servicio.distribuir(
                s.entidadId(), s.ejercicioId(), Dinero.de(s.montoADistribuir()),
                LocalDate.parse(s.fecha()), s.periodoId(), s.decididoPor());
        // A HashMap, not Map.of, holds the reply, so a null id or number can still be stored.
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        r.put("numero", NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }
}
