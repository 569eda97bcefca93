/*
 * Exposes treasury operations over HTTP under /api. Each handler takes a JSON body, path variable
 * or query parameter and converts its text fields: dates through LocalDate.parse, amounts through
 * Dinero.de, and rates or balances through new BigDecimal. It then calls one of six finance
 * services, all built in the constructor over the same DataSource. Handlers that post an
 * accounting voucher get its id back from the service and pass it to respuestaComprobante, which
 * adds the voucher's number using the shared DataSource and Dialecto. All conversions run before
 * the service call, so a malformed field ends the request without reaching the service.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.finanzas.CobroService;
import com.garrirex.sabal.api.finanzas.ConciliacionBancariaService;
import com.garrirex.sabal.api.finanzas.CreditoBancarioService;
import com.garrirex.sabal.api.finanzas.PagoService;
import com.garrirex.sabal.api.finanzas.RevalorizacionService;
import com.garrirex.sabal.api.finanzas.TesoreriaService;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** API REST de Tesorería: caja (movimientos, arqueo), cobros y pagos,
    conciliación bancaria, revalorización cambiaria y créditos bancarios.

    <p>Los montos entran como texto decimal y se convierten a
    {@link Dinero}. Cada respuesta que implique un comprobante devuelve
    {@code comprobanteId} y {@code numero}. */
@RestController
@RequestMapping("/api")
public class TesoreriaController {

    /**
     * One instance of each service is created with the controller and shared by every request it
     * handles.
     */
    private final TesoreriaService tesoreria;
    private final CobroService cobros;
    private final PagoService pagos;
    private final ConciliacionBancariaService conciliacion;
    private final CreditoBancarioService creditos;
    private final RevalorizacionService revalorizacion;
    /** Para leer el número de cada comprobante que esta API produce. */
    private final DataSource dataSource;
    /**
     * Used, together with dataSource, only by respuestaComprobante to resolve voucher numbers.
     */
    private final Dialecto dialecto;

    /**
     * Spring supplies the DataSource and Dialecto through this sole constructor. The services are
     * created here with new rather than injected, so they all share these two objects, and
     * ConciliacionBancariaService is the only one built without the dialect.
     */
    public TesoreriaController(DataSource dataSource, Dialecto dialecto) {
        this.tesoreria = new TesoreriaService(dataSource, dialecto);
        this.cobros = new CobroService(dataSource, dialecto);
        this.pagos = new PagoService(dataSource, dialecto);
        this.conciliacion = new ConciliacionBancariaService(dataSource);
        this.creditos = new CreditoBancarioService(dataSource, dialecto);
        this.revalorizacion = new RevalorizacionService(dataSource, dialecto);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /** Arma la respuesta con el id del comprobante y su número; si no hay
        id, el número es null. */
    private Map<String, Object> respuestaComprobante(String comprobanteId) {
        // A HashMap is used instead of Map.of because numero may be null, which Map.of rejects
        // with NullPointerException.
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        // A null, empty or whitespace-only id skips the lookup and leaves numero null. Otherwise
        // NumeroComprobante.de resolves the number through the data source.
        r.put("numero",
                comprobanteId != null && !comprobanteId.isBlank()
                        ? NumeroComprobante.de(dataSource, dialecto, comprobanteId)
                        : null);
        return r;
    }

    public record SolicitudCaja(String entidadId, String codigo, String nombre,
                                String cuentaCodigo) {
    }

    @PostMapping("/cajas")
    public Map<String, String> crearCaja(@RequestBody SolicitudCaja s) {
        // Map.of throws NullPointerException if crearCaja returns null, so a successful response
        // always carries a non-null id.
        return Map.of("id",
                tesoreria.crearCaja(s.entidadId(), s.codigo(), s.nombre(), s.cuentaCodigo()));
    }

    @GetMapping("/cajas")
    public List<TesoreriaService.CajaRegistro> listarCajas(@RequestParam String entidadId) {
        return tesoreria.listarCajas(entidadId);
    }

    /**
     * All fields arrive as text. tipo must match a TesoreriaService.TipoMovimiento constant name
     * exactly, monto goes to Dinero.de, and fecha must be ISO yyyy-MM-dd for LocalDate.parse.
     */
    public record SolicitudMovimientoCaja(String entidadId, String cajaId, String tipo,
                                          String monto, String cuentaContrapartidaCodigo,
                                          String ejercicioId, String periodoId, String fecha,
                                          String concepto, String asentadoPor) {
    }

    @PostMapping("/cajas/movimientos")
    public Map<String, Object> registrarMovimiento(@RequestBody SolicitudMovimientoCaja s) {
        // valueOf is case-sensitive: it throws IllegalArgumentException for an unknown tipo and
        // NullPointerException for a missing one, before the service is called.
        String comprobanteId = tesoreria.registrarMovimiento(s.entidadId(), s.cajaId(),
                TesoreriaService.TipoMovimiento.valueOf(s.tipo()), Dinero.de(s.monto()),
                s.cuentaContrapartidaCodigo(), s.ejercicioId(), s.periodoId(),
                LocalDate.parse(s.fecha()), s.concepto(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    public record SolicitudArqueo(String cajaId, String fecha, String saldoContado,
                                  String cuentaDiferenciaCodigo, String ejercicioId,
                                  String periodoId, String arqueadoPor) {
    }

    @PostMapping("/cajas/arquear")
    public TesoreriaService.ArqueoResultado arquear(@RequestBody SolicitudArqueo s) {
        // Unlike the other posting handlers, the count returns the service's ArqueoResultado as
        // the body instead of a comprobanteId and numero map.
        return tesoreria.arquear(s.cajaId(), LocalDate.parse(s.fecha()),
                Dinero.de(s.saldoContado()), s.cuentaDiferenciaCodigo(),
                s.ejercicioId(), s.periodoId(), s.arqueadoPor());
    }

    /**
     * medio, cajaId and cuentaBancariaId are forwarded as given; the controller does not check
     * which of them is set.
     */
    public record SolicitudCobro(String entidadId, String facturaId, String fecha,
                                 String monto, String medio, String cajaId,
                                 String cuentaBancariaId, String ejercicioId,
                                 String periodoId, String asentadoPor) {
    }

    @PostMapping("/cobros")
    public Map<String, Object> aplicarCobro(@RequestBody SolicitudCobro s) {
        String comprobanteId = cobros.aplicarCobro(s.entidadId(), s.facturaId(),
                LocalDate.parse(s.fecha()), Dinero.de(s.monto()), s.medio(), s.cajaId(),
                s.cuentaBancariaId(), s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    @GetMapping("/facturas/{id}/saldo")
    public Map<String, String> saldoFactura(@PathVariable String id) {
        // The pending balance is returned as its toString text, so amounts travel as strings in
        // both directions.
        return Map.of("saldo", cobros.saldoPendiente(id).toString());
    }

    @GetMapping("/cobros/antiguedad")
    public List<CobroService.SaldoVencido> antiguedadCxC(@RequestParam String entidadId) {
        // The cut-off date is today's date from the system clock in the default time zone, so the
        // same request can give different results on different days.
        return cobros.antiguedadDeSaldos(entidadId, LocalDate.now());
    }

    public record SolicitudProvisionIncobrables(String entidadId, String montoEstimado,
                                                String cuentaGastoCodigo,
                                                String ejercicioId, String periodoId,
                                                String fecha, String asentadoPor) {
    }

    @PostMapping("/cobros/provisionar-incobrables")
    public Map<String, Object> provisionarIncobrables(@RequestBody SolicitudProvisionIncobrables s) {
        // montoEstimado is parsed with Dinero.de and passed to the service unchanged.
        String comprobanteId = cobros.provisionarCuentasIncobrables(s.entidadId(),
                Dinero.de(s.montoEstimado()), s.cuentaGastoCodigo(), s.ejercicioId(),
                s.periodoId(), LocalDate.parse(s.fecha()), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    public record SolicitudPago(String entidadId, String facturaCompraId, String fecha,
                                String monto, String medio, String cajaId,
                                String cuentaBancariaId, String ejercicioId,
                                String periodoId, String asentadoPor) {
    }

    @PostMapping("/pagos")
    public Map<String, Object> aplicarPago(@RequestBody SolicitudPago s) {
        // Same conversions as aplicarCobro, with facturaCompraId in place of facturaId.
        String comprobanteId = pagos.aplicarPago(s.entidadId(), s.facturaCompraId(),
                LocalDate.parse(s.fecha()), Dinero.de(s.monto()), s.medio(), s.cajaId(),
                s.cuentaBancariaId(), s.ejercicioId(), s.periodoId(), s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    @GetMapping("/compras/{id}/saldo")
    public Map<String, String> saldoCompra(@PathVariable String id) {
        return Map.of("saldo", pagos.saldoPendiente(id).toString());
    }

    @GetMapping("/pagos/antiguedad")
    public List<PagoService.SaldoVencido> antiguedadCxP(@RequestParam String entidadId) {
        // Uses the server's current date as the cut-off, as in antiguedadCxC.
        return pagos.antiguedadDeSaldos(entidadId, LocalDate.now());
    }

    /**
     * One bank statement line with date, description and amount as text.
     */
    public record LineaExtractoDto(String fecha, String descripcion, String monto) {
    }

    public record SolicitudExtracto(String cuentaBancariaId, List<LineaExtractoDto> lineas) {
    }

    @PostMapping("/conciliacion/extracto")
    public void cargarExtracto(@RequestBody SolicitudExtracto s) {
        // Every line is converted and collected with toList before the service is called. One bad
        // date or amount therefore rejects the whole statement and nothing is handed over, and a
        // missing lineas array throws NullPointerException here.
        var lineas = s.lineas().stream()
                .map(l -> new ConciliacionBancariaService.LineaExtracto(
                        LocalDate.parse(l.fecha()), l.descripcion(), Dinero.de(l.monto())))
                .toList();
        conciliacion.cargarExtracto(s.cuentaBancariaId(), lineas);
    }

    /**
     * Takes only the movement id from the path and no body; the void return gives an empty
     * response.
     */
    @PostMapping("/conciliacion/{movimientoId}/marcar")
    public void marcarConciliado(@PathVariable String movimientoId) {
        conciliacion.marcarConciliado(movimientoId);
    }

    @GetMapping("/conciliacion/transito")
    public List<ConciliacionBancariaService.Movimiento> partidasEnTransito(
            @RequestParam String cuentaBancariaId) {
        return conciliacion.partidasEnTransito(cuentaBancariaId);
    }

    /**
     * tasaAnual becomes a BigDecimal, not Dinero. plazoMeses is the only field bound directly as a
     * number.
     */
    public record SolicitudCredito(String entidadId, String tipo, String contraparte,
                                   String moneda, String monto, String tasaAnual,
                                   int plazoMeses, String fechaOtorgamiento,
                                   String cuentaPrincipalCodigo) {
    }

    @GetMapping("/creditos")
    public List<CreditoBancarioService.CreditoInfo> listarCreditos(
            @RequestParam String entidadId) {
        return creditos.listar(entidadId);
    }

    @PostMapping("/creditos")
    public Map<String, String> registrarCredito(@RequestBody SolicitudCredito s) {
        // new BigDecimal keeps the rate exactly as written, including its scale, and throws
        // NumberFormatException on malformed text.
        String id = creditos.registrarCredito(s.entidadId(), s.tipo(), s.contraparte(),
                s.moneda(), Dinero.de(s.monto()), new BigDecimal(s.tasaAnual()),
                s.plazoMeses(), LocalDate.parse(s.fechaOtorgamiento()),
                s.cuentaPrincipalCodigo());
        return Map.of("id", id);
    }

    @GetMapping("/creditos/{id}/cronograma")
    public List<CreditoBancarioService.Cuota> cronograma(@PathVariable String id) {
        return creditos.cronogramaDe(id);
    }

    public record SolicitudDevengo(String ejercicioId, String periodoId, String asentadoPor) {
    }

    /**
     * cuotaId comes from the path; the period, exercise and author come from the body.
     */
    @PostMapping("/creditos/cuotas/{cuotaId}/devengar")
    public Map<String, Object> devengarInteres(@PathVariable String cuotaId,
                                               @RequestBody SolicitudDevengo s) {
        String comprobanteId = creditos.devengarInteres(cuotaId, s.ejercicioId(), s.periodoId(),
                s.asentadoPor());
        return respuestaComprobante(comprobanteId);
    }

    public record SolicitudReclasificacion(String entidadId, String ejercicioId,
                                           String periodoId, String fecha,
                                           String asentadoPor) {
    }

    @PostMapping("/creditos/reclasificar-corto-plazo")
    public Map<String, List<String>> reclasificarACortoPlazo(
            @RequestBody SolicitudReclasificacion s) {
        // Returns the ids of every voucher produced, without resolving their numbers as
        // respuestaComprobante does. An empty list is still a valid response.
        List<String> comprobantes = creditos.reclasificarTodosACortoPlazo(s.entidadId(),
                s.ejercicioId(), s.periodoId(), LocalDate.parse(s.fecha()), s.asentadoPor());
        return Map.of("comprobantes", comprobantes);
    }

    public record SolicitudGarantia(String creditoId, String tipo, String descripcion,
                                    String monto, String fecha) {
    }

    @PostMapping("/creditos/garantias")
    public Map<String, String> registrarGarantia(@RequestBody SolicitudGarantia s) {
        // The new id is wrapped with Map.of, like the other id-only responses, so a null id from
        // the service would throw.
        String id = creditos.registrarGarantia(s.creditoId(), s.tipo(), s.descripcion(),
                Dinero.de(s.monto()), LocalDate.parse(s.fecha()));
        return Map.of("id", id);
    }

    @GetMapping("/creditos/{id}/garantias")
    public List<CreditoBancarioService.Garantia> garantiasDe(@PathVariable String id) {
        return creditos.garantiasDe(id);
    }

    public record SolicitudRevalorizacion(String entidadId, String cuentaBancariaId,
                                          String saldoEnMonedaOriginal, String nuevaTasa,
                                          String ejercicioId, String periodoId,
                                          String fecha, String asentadoPor) {
    }

    @PostMapping("/revalorizacion")
    public RevalorizacionService.ResultadoRevalorizacion revalorizar(
            @RequestBody SolicitudRevalorizacion s) {
        // The original-currency balance and the new rate are both exact BigDecimals rather than
        // Dinero. The service's ResultadoRevalorizacion is returned as the body.
        return revalorizacion.revalorizarCuentaBancaria(s.entidadId(), s.cuentaBancariaId(),
                new BigDecimal(s.saldoEnMonedaOriginal()), new BigDecimal(s.nuevaTasa()),
                s.ejercicioId(), s.periodoId(), LocalDate.parse(s.fecha()), s.asentadoPor());
    }
}
