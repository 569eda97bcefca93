/*
 * Maps inventory operations onto HTTP under /api: warehouses, products, stock entries and exits,
 * stock queries, physical counts, stock reports and the register of small tools and supplies. Four
 * services are built in the constructor from the shared DataSource, and three of them also take
 * the Dialecto. Each handler converts text dates and amounts to LocalDate and Dinero and calls one
 * service. The only reply assembled here is for tool wear, which adds the posted voucher's number
 * through NumeroComprobante.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.inventarios.ConteoFisicoService;
import com.garrirex.sabal.api.inventarios.InventarioReporteService;
import com.garrirex.sabal.api.inventarios.InventarioService;
import com.garrirex.sabal.api.inventarios.UtilYHerramientaService;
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

/**
 * Endpoints de Inventarios: almacenes, productos, movimientos, conteo físico,
 * reportes y útiles y herramientas.
 */
@RestController
@RequestMapping("/api")
public class InventariosController {

    private final InventarioService servicio;
    private final ConteoFisicoService conteoFisicoService;
    private final InventarioReporteService reporteService;
    private final UtilYHerramientaService utilesService;
    private final DataSource dataSource;
    private final Dialecto dialecto;

    /**
     * InventarioService and InventarioReporteService get only the DataSource; the count and tools
     * services also get the Dialecto.
     */
    public InventariosController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new InventarioService(dataSource);
        this.conteoFisicoService = new ConteoFisicoService(dataSource, dialecto);
        this.reporteService = new InventarioReporteService(dataSource);
        this.utilesService = new UtilYHerramientaService(dataSource, dialecto);
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    public record SolicitudAlmacen(String entidadId, String nombre, String responsable) {}

    @PostMapping("/almacenes")
    public Map<String, String> crearAlmacen(@RequestBody SolicitudAlmacen s) {
        // The new warehouse id is wrapped as {"id": ...}; Map.of rejects a null id.
        return Map.of("id", servicio.crearAlmacen(s.entidadId(), s.nombre(), s.responsable()));
    }

    @GetMapping("/almacenes")
    public List<InventarioService.AlmacenInfo> listarAlmacenes(@RequestParam String entidadId) {
        return servicio.listarAlmacenes(entidadId);
    }

    public record SolicitudProducto(String entidadId, String codigo, String descripcion,
                                    String unidadMedida, String cuentaInventarioCodigo) {}

    @PostMapping("/productos")
    public Map<String, String> crearProducto(@RequestBody SolicitudProducto s) {
        return Map.of("id", servicio.crearProducto(s.entidadId(), s.codigo(), s.descripcion(),
                s.unidadMedida(), s.cuentaInventarioCodigo()));
    }

    public record SolicitudMovimiento(String entidadId, String productoId, String almacenId,
                                      String tipo, String fecha, BigDecimal cantidad,
                                      String costoUnitario) {}

    @PostMapping("/inventario/entradas")
    public void entrada(@RequestBody SolicitudMovimiento s) {
        // Entries reply with nothing; the unit cost goes through Dinero.de and the date must be
        // ISO text.
        servicio.registrarEntrada(s.entidadId(), s.productoId(), s.almacenId(), s.tipo(),
                LocalDate.parse(s.fecha()), s.cantidad(), Dinero.de(s.costoUnitario()));
    }

    @PostMapping("/inventario/salidas")
    public Map<String, String> salida(@RequestBody SolicitudMovimiento s) {
        // An exit takes no unit cost from the request even though SolicitudMovimiento has one; the
        // service returns the total cost of the goods taken out.
        Dinero costo = servicio.registrarSalida(s.entidadId(), s.productoId(), s.almacenId(),
                s.tipo(), LocalDate.parse(s.fecha()), s.cantidad());
        // The cost is sent as text produced by Dinero's toString.
        return Map.of("costoTotal", costo.toString());
    }

    @GetMapping("/inventario/existencia")
    public InventarioService.Existencia existencia(@RequestParam String productoId,
                                                   @RequestParam String almacenId) {
        // Stock is looked up by product and warehouse only; no entity id is taken.
        return servicio.existenciaDe(productoId, almacenId);
    }

    // ---- Conteo físico --------------------------------------------------
    public record SolicitudConteo(String entidadId, String productoId, String almacenId,
                                  String fecha, BigDecimal cantidadContada,
                                  String cuentaInvestigacionCodigo,
                                  String ejercicioId, String periodoId, String contadoPor) {}

    @PostMapping("/inventario/conteo")
    public ConteoFisicoService.ResultadoConteo conteo(@RequestBody SolicitudConteo s) {
        // Only the counted quantity is sent; the service returns the result of comparing it with
        // stock, and the investigation account, fiscal year and period go along with the count.
        return conteoFisicoService.registrarConteo(s.entidadId(), s.productoId(),
                s.almacenId(), LocalDate.parse(s.fecha()), s.cantidadContada(),
                s.cuentaInvestigacionCodigo(), s.ejercicioId(), s.periodoId(), s.contadoPor());
    }

    // ---- Reportes -------------------------------------------------------
    @GetMapping("/inventario/existencias-por-almacen")
    public List<InventarioReporteService.LineaExistencia> existenciasPorAlmacen(
            @RequestParam String almacenId) {
        return reporteService.existenciasPorAlmacen(almacenId);
    }

    @GetMapping("/inventario/kardex")
    public List<InventarioReporteService.LineaKardex> kardex(@RequestParam String productoId,
                                                            @RequestParam String almacenId) {
        return reporteService.kardexDe(productoId, almacenId);
    }

    @GetMapping("/inventario/ociosos")
    public List<InventarioReporteService.ProductoOcioso> ociosos(
            @RequestParam String entidadId,
            @RequestParam(defaultValue = "120") int diasUmbral) {
        // The reference date is today's date on the server's default clock; with no diasUmbral the
        // threshold is 120 days.
        return reporteService.ociosos(entidadId, LocalDate.now(), diasUmbral);
    }

    @GetMapping("/inventario/lento-movimiento")
    public List<InventarioReporteService.ProductoLentoMovimiento> lentoMovimiento(
            @RequestParam String entidadId,
            @RequestParam(defaultValue = "6") int mesesHistoria,
            @RequestParam(defaultValue = "3") java.math.BigDecimal coberturaUmbralMeses) {
        // Defaults are 6 months of history and a coverage threshold of 3 months; the threshold is
        // a BigDecimal, so it can be fractional, such as 2.5.
        return reporteService.lentoMovimiento(entidadId, LocalDate.now(),
                mesesHistoria, coberturaUmbralMeses);
    }

    // ---- Útiles y herramientas ------------------------------------------

    public record SolicitudUtilAlta(String entidadId, String codigo, String descripcion,
            String custodio, String cuentaDesgasteCodigo, String valorAdquisicion,
            String fechaAlta) {}

    @PostMapping("/inventario/utiles-herramientas")
    public Map<String, String> darDeAltaUtil(@RequestBody SolicitudUtilAlta s) {
        return Map.of("id", utilesService.darDeAlta(s.entidadId(), s.codigo(), s.descripcion(),
                s.custodio(), s.cuentaDesgasteCodigo(), Dinero.de(s.valorAdquisicion()),
                LocalDate.parse(s.fechaAlta())));
    }

    @GetMapping("/inventario/utiles-herramientas")
    public List<UtilYHerramientaService.Util> listarUtiles(@RequestParam String entidadId) {
        return utilesService.listarPorEntidad(entidadId);
    }

    @GetMapping("/inventario/utiles-herramientas/{id}")
    public UtilYHerramientaService.Util buscarUtil(@PathVariable String id) {
        // A missing tool turns the empty Optional into IllegalArgumentException with the id in its
        // message.
        return utilesService.buscar(id)
                .orElseThrow(() -> new IllegalArgumentException("No existe el útil " + id));
    }

    public record SolicitudDesgasteUtil(String entidadId, String ejercicioId, String periodoId,
                                        String fecha, String cuentaGastoCodigo, String asentadoPor) {}

    @PostMapping("/inventario/utiles-herramientas/{id}/desgaste")
    public Map<String, Object> registrarDesgaste(@PathVariable String id,
                                                 @RequestBody SolicitudDesgasteUtil s) {
        String comprobanteId = utilesService.registrarDesgaste(id, s.entidadId(),
                s.ejercicioId(), s.periodoId(), LocalDate.parse(s.fecha()),
                s.cuentaGastoCodigo(), s.asentadoPor());
        // A HashMap carries the reply, so a null number from NumeroComprobante can be stored.
        Map<String, Object> r = new HashMap<>();
        r.put("comprobanteId", comprobanteId);
        // The number lookup runs on any voucher id the service returns, without the null or blank
        // check that the imports controller applies.
        r.put("numero", NumeroComprobante.de(dataSource, dialecto, comprobanteId));
        return r;
    }

    @PostMapping("/inventario/utiles-herramientas/{id}/baja")
    public void darDeBajaUtil(@PathVariable String id) {
        // Retires the tool given in the path; no request body is read.
        utilesService.darDeBaja(id);
    }

    // ---- Catálogo de productos: búsqueda y código de barras -------------

    @GetMapping("/productos/buscar")
    public List<InventarioService.ProductoInfo> buscarProductos(
            @RequestParam String entidadId, @RequestParam String texto) {
        // Both the entity and the search text are required query parameters.
        return servicio.buscarProductos(entidadId, texto);
    }

    @PostMapping("/productos/{id}/codigo-barras")
    public void asignarCodigoBarras(@PathVariable String id,
                                    @RequestBody Map<String, String> body) {
        // A body without "codigoBarras" passes null to the service.
        servicio.asignarCodigoBarras(id, body.get("codigoBarras"));
    }
}
