/*
 * Follows the production cost flow in the fixed order that @Order sets. It covers cost centers and
 * expense elements, production orders with direct imputation and indirect proration, and closing
 * an order into stock. It goes on to a standard cost sheet and its variance, transfers between
 * production accounts, and cost analysis by center, element and product. Ids stored in static
 * fields by earlier tests are read by later ones, so each test relies on the ones before it having
 * run. The class starts its own MotorSabal for fiscal year 2026, and asiento() dates every posting
 * 2026-01-20 in January, which is the range the analysis test sums.
 */
package com.garrirex.sabal.api.costos;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** El costo de producción de punta a punta, como lo lleva la pantalla Sabal Costos. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CostosTest {

    /**
     * This class's own motor rather than the Asientos fixture; started and set up in arrancar.
     */
    private static MotorSabal motor;
    /**
     * Fiscal year id from ponerEnMarcha, sent with every posting.
     */
    private static String ejercicio;
    /**
     * January period id; all postings fall in it.
     */
    private static String enero;
    /**
     * Product PAN, whose inventory account is 205-207.
     */
    private static String producto;
    /**
     * Finished goods warehouse that receives the output when ordenPan is closed.
     */
    private static String almacen;
    /**
     * Root cost center, set by the first test and used by the imputation and analysis tests.
     */
    private static String taller;
    /**
     * Root expense element, set by the first test and used for the imputation and the cost sheet.
     */
    private static String materiales;
    /**
     * Receives the direct cost and is closed.
     */
    private static String ordenPan;
    /**
     * Shares the proration with ordenPan and is left open.
     */
    private static String ordenDulce;

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        JsonNode puesta = motor.ponerEnMarcha(2026);
        ejercicio = puesta.get("ejercicioId").asText();
        // periodoIdPorMes is keyed by the month number as text, and "1" is January.
        enero = puesta.get("periodoIdPorMes").get("1").asText();
        producto = ok(motor.post("/api/productos", Map.of("entidadId", motor.entidad, "codigo", "PAN",
                "descripcion", "Pan de molde", "unidadMedida", "u", "cuentaInventarioCodigo", "205-207")))
                .get("id").asText();
        almacen = ok(motor.post("/api/almacenes", Map.of("entidadId", motor.entidad, "nombre", "Terminados",
                "responsable", "Ana"))).get("id").asText();
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    /**
     * Fields shared by every posting. Map.of is immutable, so callers copy the result into a
     * HashMap before adding fields.
     */
    private static Map<String, String> asiento() {
        return Map.of("fecha", "2026-01-20", "ejercicioId", ejercicio, "periodoId", enero, "asentadoPor", "duena");
    }

    /**
     * Returns the total, or costoTotal when there is no total, of the first row whose nombre, or
     * producto when nombre is missing, equals the given name. Returns null when no row matches,
     * which then fails the assertion.
     */
    private static String total(JsonNode filas, String nombre) {
        for (JsonNode f : filas) {
            // path yields a missing node instead of null, so asText with a default falls back to
            // the producto text.
            if (f.path("nombre").asText(f.path("producto").asText()).equals(nombre)) {
                return f.has("total") ? f.get("total").asText() : f.get("costoTotal").asText();
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void centrosDeCostoYElementosDeGasto() {
        String e = motor.entidad;
        // Root center 10, renamed below.
        taller = ok(motor.post("/api/costos/centros-costo", Map.of("entidadId", e, "codigo", "10",
                "nombre", "Panadería"))).get("id").asText();
        // Child center 10.1 under the root.
        ok(motor.post("/api/costos/centros-costo/jerarquico", Map.of("entidadId", e, "codigo", "10.1",
                "nombre", "Horno", "parentId", taller)));
        ok(motor.put("/api/costos/centros-costo/" + taller, Map.of("nombre", "Taller de pan", "activo", true)));
        JsonNode centros = ok(motor.get("/api/costos/centros-costo?entidadId=" + e));
        assertEquals(2, centros.size());
        // The root comes first with its new name, and the child second with the root as parent.
        assertEquals("Taller de pan", centros.get(0).get("nombre").asText());
        assertEquals(taller, centros.get(1).get("parentId").asText());
        // Updating an id that does not exist is answered with 400.
        assertEquals(400, motor.put("/api/costos/centros-costo/no-existe", Map.of("nombre", "x", "activo", true)).estado());

        // Root element, with Harina as its sub-element; both are listed.
        materiales = ok(motor.post("/api/costos/elementos-gasto", Map.of("entidadId", e, "codigo", "10",
                "nombre", "Materias primas"))).get("id").asText();
        ok(motor.post("/api/costos/elementos-gasto/subelemento", Map.of("entidadId", e, "codigo", "10.01",
                "nombre", "Harina", "elementoPadreId", materiales)));
        assertEquals(2, ok(motor.get("/api/costos/elementos-gasto?entidadId=" + e)).size());
    }

    @Test
    @Order(2)
    void ordenesImputacionProrrateoYCierre() {
        // Both orders are created from this same body.
        Map<String, String> orden = Map.of("entidadId", motor.entidad, "productoId", producto, "almacenId", almacen,
                "fecha", "2026-01-10");
        ordenPan = ok(motor.post("/api/costos/ordenes", orden)).get("id").asText();
        ordenDulce = ok(motor.post("/api/costos/ordenes", orden)).get("id").asText();
        assertEquals(2, ok(motor.get("/api/costos/ordenes?entidadId=" + motor.entidad + "&estado=abierta")).size());

        Map<String, String> imputar = new HashMap<>(asiento());
        imputar.putAll(Map.of("cuentaGastoOrigenCodigo", "731-739", "cuentaProduccionEnProcesoCodigo", "700-724",
                "centroCostoId", taller, "elementoGastoId", materiales, "monto", "300.00", "concepto", "Harina"));
        // 300.00 moves from expense 731-739 into work in progress 700-724 for ordenPan, tagged
        // with the center and element that the analysis later sums.
        assertTrue(ok(motor.post("/api/costos/ordenes/" + ordenPan + "/imputar", imputar)).get("numero").asLong() > 0);
        // Un impuesto no es costo de producción.
        imputar.put("cuentaGastoOrigenCodigo", "850-864");
        // The refused imputation adds nothing, so ordenPan still holds 300.00 of direct cost.
        MotorSabal.Respuesta impuesto = motor.post("/api/costos/ordenes/" + ordenPan + "/imputar", imputar);
        assertEquals(409, impuesto.estado());
        assertTrue(impuesto.error().contains("no es una cuenta de costo de producción"), impuesto.error());

        Map<String, Object> prorrateo = new HashMap<>(asiento());
        // LinkedHashMap keeps the orders in insertion order in the JSON body.
        Map<String, String> bases = new LinkedHashMap<>();
        bases.put(ordenPan, "2");
        bases.put(ordenDulce, "1");
        prorrateo.putAll(Map.of("entidadId", motor.entidad, "cuentaOrigenIndirectaCodigo", "731-739",
                "cuentaProduccionEnProcesoCodigo", "700-724", "montoTotal", "100.00",
                "nombreBaseProrrateo", "horas", "basePorOrden", bases, "concepto", "Electricidad"));
        // 100.00 split 2:1 gives 100 × 2/3 = 66.67 and 100 × 1/3 = 33.33, which add back to
        // 100.00; no center is sent, and the analysis expects this 100.00 under Sin asignar.
        JsonNode asignado = ok(motor.post("/api/costos/prorrateo-indirecto", prorrateo));
        assertEquals("66.67", asignado.get(ordenPan).asText());
        assertEquals("33.33", asignado.get(ordenDulce).asText());

        Map<String, String> cierre = new HashMap<>(asiento());
        cierre.putAll(Map.of("cuentaProduccionEnProcesoCodigo", "700-724", "cantidadProducida", "100"));
        // With 100 units produced: 300.00 + 66.67 = 366.67 in total, and 3.6667 rounds to 3.67 per
        // unit; compareTo ignores the scale of the returned decimals.
        JsonNode cerrada = ok(motor.post("/api/costos/ordenes/" + ordenPan + "/cerrar", cierre));
        assertEquals(0, new BigDecimal("366.67").compareTo(new BigDecimal(cerrada.get("costoTotal").asText())));
        assertEquals(0, new BigDecimal("3.67").compareTo(new BigDecimal(cerrada.get("costoUnitario").asText())));
        // A closed order cannot be closed again.
        assertEquals(409, motor.post("/api/costos/ordenes/" + ordenPan + "/cerrar", cierre).estado());
        // The close put the 100 units into the order's warehouse.
        JsonNode existencia = ok(motor.get("/api/inventario/existencia?productoId=" + producto + "&almacenId=" + almacen));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(existencia.get("cantidad").asText())),
                existencia.toString());
        // Only ordenDulce is still open.
        assertEquals(1, ok(motor.get("/api/costos/ordenes?entidadId=" + motor.entidad + "&estado=abierta")).size());
    }

    @Test
    @Order(3)
    void fichaDeCostoYVarianza() {
        // Cost sheet for the same product, holding two standard components.
        String ficha = ok(motor.post("/api/costos/fichas", Map.of("entidadId", motor.entidad, "productoId", producto,
                "nombre", "Pan estándar"))).get("id").asText();
        ok(motor.post("/api/costos/fichas/" + ficha + "/componentes", Map.of("elementoGastoId", materiales,
                "descripcion", "Harina", "cantidadEstandar", "0.5", "costoUnitarioEstandar", "5.00")));
        ok(motor.post("/api/costos/fichas/" + ficha + "/componentes", Map.of("elementoGastoId", materiales,
                "descripcion", "Levadura", "cantidadEstandar", "2", "costoUnitarioEstandar", "0.25")));
        // 0.5 × 5.00 + 2 × 0.25 = 2.50 + 0.50 = 3.00.
        assertEquals("3.00", ok(motor.get("/api/costos/fichas/" + ficha)).get("costoEstandarTotal").asText());
        // Actual unit cost 3.67 − standard 3.00 = 0.67.
        JsonNode varianza = ok(motor.get("/api/costos/ordenes/" + ordenPan + "/varianza?fichaId=" + ficha));
        assertEquals(0, new BigDecimal("0.67").compareTo(new BigDecimal(varianza.get("varianza").asText())));
        // ordenDulce is still open, so no variance can be taken for it.
        assertEquals(409, motor.get("/api/costos/ordenes/" + ordenDulce + "/varianza?fichaId=" + ficha).estado());
    }

    @Test
    @Order(4)
    void traspasosDeCuentasDeProduccion() {
        // 40.00 of own production moved into inventory account 183.
        Map<String, String> propia = new HashMap<>(asiento());
        propia.putAll(Map.of("entidadId", motor.entidad, "monto", "40.00", "cuentaInventarioDestinoCodigo", "183"));
        assertTrue(ok(motor.post("/api/costos/traspasos/produccion-propia", propia)).get("numero").asLong() > 0);
        // 70.00 from 726 into investments in progress 265-279 is accepted; the same transfer from
        // 731-739 is refused with 400.
        Map<String, String> inversion = new HashMap<>(asiento());
        inversion.putAll(Map.of("entidadId", motor.entidad, "cuentaOrigenCodigo", "726", "monto", "70.00",
                "cuentaInversionesEnProcesoDestinoCodigo", "265-279"));
        ok(motor.post("/api/costos/traspasos/inversion-medios-propios", inversion));
        inversion.put("cuentaOrigenCodigo", "731-739");
        assertEquals(400, motor.post("/api/costos/traspasos/inversion-medios-propios", inversion).estado());
    }

    @Test
    @Order(5)
    void analisisDeCosto() {
        // January 2026, the month of every posting above.
        String rango = "?entidadId=" + motor.entidad + "&desde=2026-01-01&hasta=2026-01-31";
        JsonNode porCentro = ok(motor.get("/api/costos/analisis/por-centro" + rango));
        // The 300.00 imputation carried the taller center, while the proration carried none.
        assertEquals("300.00", total(porCentro, "Taller de pan"));
        assertEquals("100.00", total(porCentro, "Sin asignar"));
        assertEquals("300.00", total(ok(motor.get("/api/costos/analisis/por-elemento" + rango)), "Materias primas"));
        // The management-link view is expected to return exactly the per-center reply.
        assertEquals(porCentro, ok(motor.get("/api/costos/analisis/por-eslabon-direccion" + rango)));
        JsonNode porProducto = ok(motor.get("/api/costos/analisis/por-producto" + rango));
        // One row, for ordenPan.
        assertEquals(1, porProducto.size());
        assertEquals(ordenPan, porProducto.get(0).get("ordenId").asText());
        // February has no postings, so the reply has no elements.
        assertFalse(ok(motor.get("/api/costos/analisis/por-centro?entidadId=" + motor.entidad
                + "&desde=2026-02-01&hasta=2026-02-28")).elements().hasNext());
    }

    @Test
    @Order(6)
    void unaOrdenSinAlmacenNoSeCierraSinLaEntradaDeLoProducido() {
        // An order created without almacenId.
        String orden = ok(motor.post("/api/costos/ordenes", Map.of("entidadId", motor.entidad, "productoId", producto,
                "fecha", "2026-01-10"))).get("id").asText();
        Map<String, String> imputar = new HashMap<>(asiento());
        imputar.putAll(Map.of("cuentaGastoOrigenCodigo", "731-739", "cuentaProduccionEnProcesoCodigo", "700-724",
                "monto", "50.00", "concepto", "Harina"));
        // Imputing 50.00 is accepted without a warehouse.
        ok(motor.post("/api/costos/ordenes/" + orden + "/imputar", imputar));
        Map<String, String> cierre = new HashMap<>(asiento());
        cierre.putAll(Map.of("cuentaProduccionEnProcesoCodigo", "700-724", "cantidadProducida", "10"));
        // Closing with 10 units produced is refused, because the output has nowhere to enter.
        assertEquals(409, motor.post("/api/costos/ordenes/" + orden + "/cerrar", cierre).estado());
        // ordenDulce plus this order, which the refused close left open.
        assertEquals(2, ok(motor.get("/api/costos/ordenes?entidadId=" + motor.entidad + "&estado=abierta")).size());
    }
}
