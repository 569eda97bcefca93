/*
 * Lets a client read the state of one module of an entity and start its processing, through an
 * EstadoSubsistemaService built from the injected DataSource; this controller needs no Dialecto.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.configuracion.EstadoSubsistemaService;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints para consultar el estado de un subsistema e iniciar su
 * procesamiento.
 */
@RestController
@RequestMapping("/api/subsistemas")
public class EstadoSubsistemaController {

    private final EstadoSubsistemaService servicio;

    public EstadoSubsistemaController(DataSource dataSource) {
        this.servicio = new EstadoSubsistemaService(dataSource);
    }

    /**
     * Both entidadId and modulo are required query parameters, and the service's EstadoRegistro is
     * returned unchanged.
     */
    @GetMapping("/estado")
    public EstadoSubsistemaService.EstadoRegistro estado(
            @RequestParam String entidadId, @RequestParam String modulo) {
        return servicio.consultar(entidadId, modulo);
    }

    public record SolicitudIniciar(String entidadId, String modulo, String periodoId,
                                   String iniciadoPor) {}

    /**
     * Returns no body; periodoId and iniciadoPor are passed to the service as received.
     */
    @PostMapping("/iniciar-procesamiento")
    public void iniciar(@RequestBody SolicitudIniciar s) {
        servicio.iniciarProcesamiento(s.entidadId(), s.modulo(), s.periodoId(), s.iniciadoPor());
    }
}
