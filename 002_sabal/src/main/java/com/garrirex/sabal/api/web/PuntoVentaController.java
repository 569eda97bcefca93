/*
 * Exposes point-of-sale operations under /api/pos. Sales go to PosVentaService and cash-drawer
 * shifts go to TurnoPosService, both built in the constructor over the same DataSource. A sale
 * request carries lines, payments and a shift id. It is converted to service inputs, and the
 * response holds the posted voucher id with its number. Shifts are opened, may get any number of X
 * reports, and end with a Z report that closes them against the counted cash.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.puntoventa.PosVentaService;
import com.garrirex.sabal.api.puntoventa.TurnoPosService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.NumeroComprobante;
import com.garrirex.sabal.core.dinero.Dinero;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Punto de venta: registro de ventas y turnos de caja, con los reportes X (parcial)
 * y Z (cierre del turno).
 */
@RestController
@RequestMapping("/api/pos")
public class PuntoVentaController {

    private final PosVentaService servicio;
    private final TurnoPosService turnoService;
    /**
     * Kept so vender can resolve the posted voucher's number after the sale is registered.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;

    public PuntoVentaController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new PosVentaService(dataSource, dialecto);
        // TurnoPosService is built from the DataSource alone, without the Dialecto the sale
        // service receives.
        this.turnoService = new TurnoPosService(dataSource);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    // ---------- Venta ----------

    public record LineaVentaDto(String productoId, BigDecimal cantidad, String precioUnitario) {}

    public record PagoDto(String tipo, String monto) {}

    public record SolicitudVenta(String entidadId, String ejercicioId, String periodoId,
                                 String almacenId, String fecha, List<LineaVentaDto> lineas,
                                 List<PagoDto> pagos, String vendedor, String turnoId) {}

    @PostMapping("/ventas")
    public Map<String, Object> vender(@RequestBody SolicitudVenta s, HttpServletRequest request) {
        // lineas and pagos are streamed without a null check, so a request missing either throws
        // NullPointerException here. The pre-payroll endpoint, by contrast, tolerates a missing
        // retenciones list.
        List<PosVentaService.LineaVentaInput> lineas = s.lineas().stream()
                .map(l -> new PosVentaService.LineaVentaInput(l.productoId(), l.cantidad(),
                        Dinero.de(l.precioUnitario()))).toList();
        // TipoMedioPago.valueOf needs the exact, case-sensitive constant name and throws
        // IllegalArgumentException for anything else.
        List<PosVentaService.PagoInput> pagos = s.pagos().stream()
                .map(p -> new PosVentaService.PagoInput(
                        PosVentaService.TipoMedioPago.valueOf(p.tipo()), Dinero.de(p.monto()))).toList();
        // Rol del usuario, tomado de los atributos de la petición
        String rol = (String) request.getAttribute("sabal.rol");
        String comprobanteId = servicio.registrarVenta(s.entidadId(), s.ejercicioId(), s.periodoId(),
                s.almacenId(), LocalDate.parse(s.fecha()), lineas, pagos, s.vendedor(), s.turnoId(), rol);
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        // Unlike respuestaComprobante in the payroll controller, the number is always looked up
        // here, with no null or blank check on the id.
        r.put("numero", NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    // ---------- Turno (caja del día) ----------

    public record SolicitudTurno(String entidadId, String cajaId, String fondoInicial, String abiertoPor) {}

    @PostMapping("/turnos/abrir")
    public Map<String, String> abrirTurno(@RequestBody SolicitudTurno s) {
        // Returns the new shift id, which clients send back as turnoId in a sale and as {id} to
        // the report endpoints.
        return Map.of("id", turnoService.abrirTurno(s.entidadId(), s.cajaId(),
                Dinero.de(s.fondoInicial()), s.abiertoPor()));
    }

    /** Turno abierto de la caja, si lo hay; si no, un mapa vacío. */
    @GetMapping("/turnos/abierto")
    public Map<String, String> turnoAbierto(@RequestParam String cajaId) {
        Optional<String> id = turnoService.turnoAbiertoDe(cajaId);
        // The type witness makes the mapped value a Map<String, String> so that orElseGet(Map::of)
        // fits. With no open shift the JSON is {} rather than a null turnoId.
        return id.<Map<String, String>>map(v -> Map.of("turnoId", v)).orElseGet(Map::of);
    }

    /** Reporte X: corte parcial sin cerrar el turno. */
    @GetMapping("/turnos/{id}/reporte-x")
    public TurnoPosService.ReporteTurno reporteX(@PathVariable String id) {
        return turnoService.reporteX(id);
    }

    /** Reporte Z: cierre del turno con el efectivo contado. */
    public record SolicitudCierre(String saldoContadoEfectivo, String cerradoPor) {}

    @PostMapping("/turnos/{id}/reporte-z")
    public TurnoPosService.ReporteTurno reporteZ(@PathVariable String id,
                                                 @RequestBody SolicitudCierre s) {
        // The counted cash arrives as a string and becomes Dinero. The returned report has the
        // same ReporteTurno type as the X report.
        return turnoService.cerrarTurno(id, Dinero.de(s.saldoContadoEfectivo()), s.cerradoPor());
    }
}
