/*
 * Maintains two per-entity catalogues for the point of sale, payment methods and charge codes,
 * each with create, list and delete endpoints under /api/codificadores. Payment methods also have
 * an endpoint that seeds defaults for one entity. Every call goes straight to MedioPagoPosService
 * or CodigoCobroPosService, both built in the constructor over the same DataSource.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.puntoventa.CodigoCobroPosService;
import com.garrirex.sabal.api.puntoventa.MedioPagoPosService;
import com.garrirex.sabal.api.puntoventa.PosVentaService;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/codificadores")
public class CodificadoresPosController {

    private final MedioPagoPosService medioPagoService;
    private final CodigoCobroPosService codigoCobroService;

    public CodificadoresPosController(DataSource dataSource) {
        this.medioPagoService = new MedioPagoPosService(dataSource);
        this.codigoCobroService = new CodigoCobroPosService(dataSource);
    }

    /**
     * tipo is plain text that must match a PosVentaService.TipoMedioPago constant name exactly.
     */
    public record SolicitudMedioPago(String entidadId, String descripcion, String tipo, String moneda) {}

    @PostMapping("/medios-pago")
    public Map<String, String> crearMedioPago(@RequestBody SolicitudMedioPago s) {
        // Enum.valueOf is case-sensitive, so an unknown or differently cased tipo throws
        // IllegalArgumentException and a null one throws NullPointerException, before the service
        // is reached.
        String id = medioPagoService.crear(s.entidadId(), s.descripcion(),
                PosVentaService.TipoMedioPago.valueOf(s.tipo()), s.moneda());
        return Map.of("id", id);
    }

    @GetMapping("/medios-pago")
    public List<MedioPagoPosService.MedioPagoInfo> listarMediosPago(@RequestParam String entidadId) {
        return medioPagoService.listar(entidadId);
    }

    @PostMapping("/medios-pago/{entidadId}/sembrar-por-defecto")
    public void sembrarMediosPagoPorDefecto(@PathVariable String entidadId) {
        // Takes no body; the entity comes from the path rather than from a query parameter as in
        // the listing.
        medioPagoService.sembrarPorDefectoSiVacio(entidadId);
    }

    @DeleteMapping("/medios-pago/{id}")
    public void eliminarMedioPago(@PathVariable String id) {
        // Deletion takes only the record id; the entity is not part of the request.
        medioPagoService.eliminar(id);
    }

    public record SolicitudCodigoCobro(String entidadId, String codigo, String descripcion) {}

    @PostMapping("/codigos-cobro")
    public Map<String, String> crearCodigoCobro(@RequestBody SolicitudCodigoCobro s) {
        // Returns the new id in the same {"id": ...} shape as crearMedioPago, so a null id from
        // the service makes Map.of throw NullPointerException.
        return Map.of("id", codigoCobroService.crear(s.entidadId(), s.codigo(), s.descripcion()));
    }

    @GetMapping("/codigos-cobro")
    public List<CodigoCobroPosService.CodigoCobroInfo> listarCodigosCobro(@RequestParam String entidadId) {
        return codigoCobroService.listar(entidadId);
    }

    @DeleteMapping("/codigos-cobro/{id}")
    public void eliminarCodigoCobro(@PathVariable String id) {
        // As with payment methods, only the record id is sent.
        codigoCobroService.eliminar(id);
    }
}
