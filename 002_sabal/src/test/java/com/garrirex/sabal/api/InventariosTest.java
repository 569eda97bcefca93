/*
 * Exercises the warehouse API through the MotorSabal of an Asientos fixture. It covers stock
 * entries and exits at weighted average cost, physical counts that post adjustments, the stock,
 * kardex, idle and slow-moving reports, barcode lookup, and tools that wear down until retired.
 * Each test seeds its own warehouse and product with almacenYProducto and moves stock through the
 * movimiento, existencia and conteo helpers. It then checks the JSON replies and the voucher lines
 * that a.de returns as "account D|C amount". The fixture is built once before all tests and closed
 * after them, so every test posts into the same entity.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sabal Almacén: movimientos, costo promedio, inventario físico, reportes, código de barras, útiles. */
class InventariosTest {

    /**
     * Created in arrancar and closed in detener; shared by every test in the class.
     */
    private static Asientos a;
    /**
     * Taken from the fixture so each call goes through the same client, with its token and entity
     * id.
     */
    private static MotorSabal motor;

    @BeforeAll
    static void arrancar() {
        a = new Asientos();
        motor = a.motor;
    }

    @AfterAll
    static void detener() throws Exception {
        a.cerrar();
    }

    /**
     * Builds an entry or exit body dated today; ap[0] is the warehouse id and ap[1] the product
     * id, in the order almacenYProducto returns them. The reply is returned unchecked so callers
     * can assert on refused status codes.
     */
    private MotorSabal.Respuesta movimiento(String ruta, String[] ap, String tipo, String cantidad, String costo) {
        return motor.post(ruta, Map.of("entidadId", motor.entidad, "productoId", ap[1], "almacenId", ap[0],
                "tipo", tipo, "fecha", a.hoy, "cantidad", cantidad, "costoUnitario", costo));
    }

    /**
     * Fails through ok unless the stock query succeeds, and returns the JSON holding cantidad and
     * costoPromedio.
     */
    private JsonNode existencia(String[] ap) {
        return ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]));
    }

    /**
     * Posts a physical count and unwraps the reply, which carries diferencia and a comprobanteId
     * that is null when nothing was posted.
     */
    private JsonNode conteo(String[] ap, int contada, String cuenta) {
        return ok(motor.post("/api/inventario/conteo", a.cuerpo("productoId", ap[1], "almacenId", ap[0],
                "cantidadContada", contada, "cuentaInvestigacionCodigo", cuenta, "contadoPor", "duena")));
    }

    @Test
    void movimientosConteoReportesYCodigoDeBarras() {
        // Seeds warehouse I-1 with 10 units at 4.00 on account 189; the kardex below lists this
        // seed as entrada_compra 10.
        String[] ap = a.almacenYProducto("I-1", "189", "10", "4.00");
        assertEquals("Almacén I-1", ok(motor.get("/api/almacenes?entidadId=" + motor.entidad)).get(0).get("nombre").asText());
        // Costo promedio ponderado: (10 × 4.00 + 5 × 7.00) / 15; la salida sale a ese promedio.
        ok(movimiento("/api/inventario/entradas", ap, "entrada_donacion", "5", "7.00"));
        // 75.00 / 15 gives 5.00 as the new average.
        assertEquals("5.00", existencia(ap).get("costoPromedio").asText());
        // 3 units at the 5.00 average come to 15.00; the 0 unit cost sent with the exit does not
        // set its value.
        assertEquals("15.00", ok(movimiento("/api/inventario/salidas", ap, "salida_merma", "3", "0"))
                .get("costoTotal").asText());

        // El conteo que no cuadra ajusta la existencia contra la cuenta de investigación; el que cuadra no asienta.
        JsonNode faltante = conteo(ap, 10, "332-333");
        // 12 on hand and 10 counted is a shortage of 2, worth 2 × 5.00 = 10.00, debited to the
        // investigation account and credited to inventory 189.
        assertEquals(-2, faltante.get("diferencia").asInt());
        assertEquals(List.of("332-333 D 10.00", "189 C 10.00"), a.de(faltante.get("comprobanteId").asText()));
        // Counting 11 against 10 is a surplus of 1, worth 5.00, so the sides swap: inventory is
        // debited and the other account credited.
        JsonNode sobrante = conteo(ap, 11, "555-564");
        assertEquals(List.of("189 D 5.00", "555-564 C 5.00"), a.de(sobrante.get("comprobanteId").asText()));
        // A repeat count of 11 matches the stock, so no voucher is made even though the account
        // code is empty.
        assertTrue(conteo(ap, 11, "").get("comprobanteId").isNull());

        JsonNode fila = ok(motor.get("/api/inventario/existencias-por-almacen?almacenId=" + ap[0])).get(0);
        // 11 units × 5.00 average = 55.00.
        assertEquals(11, fila.get("cantidad").asInt());
        assertEquals("55.00", fila.get("valorTotal").asText());
        // Each movement becomes "type balance", so the list checks order and running balance
        // together: 10, +5, −3, −2, +1.
        List<String> kardex = new ArrayList<>();
        for (JsonNode m : ok(motor.get("/api/inventario/kardex?productoId=" + ap[1] + "&almacenId=" + ap[0]))) {
            kardex.add(m.get("tipo").asText() + " " + m.get("saldo").asText());
        }
        assertEquals(List.of("entrada_compra 10", "entrada_donacion 15", "salida_merma 12", "salida_faltante 10",
                "entrada_sobrante 11"), kardex);
        // With diasUmbral=0 a product moved today still counts as idle.
        assertEquals("I-1", ok(motor.get("/api/inventario/ociosos?entidadId=" + motor.entidad + "&diasUmbral=0"))
                .get(0).get("codigo").asText());
        // Without diasUmbral the default threshold applies, and today's movements keep the
        // entity's products off the list.
        assertEquals(0, ok(motor.get("/api/inventario/ociosos?entidadId=" + motor.entidad)).size());
        // 11 en existencia al ritmo de 5 salidas en 6 meses.
        assertEquals(13.2, ok(motor.get("/api/inventario/lento-movimiento?entidadId=" + motor.entidad))
                .get(0).get("coberturaMeses").asDouble());

        // Attaches a barcode, then a free-text search on that barcode must return this product
        // first.
        ok(motor.post("/api/productos/" + ap[1] + "/codigo-barras", Map.of("codigoBarras", "7501234567890")));
        JsonNode encontrado = ok(motor.get("/api/productos/buscar?entidadId=" + motor.entidad + "&texto=7501234567890"));
        assertEquals(ap[1], encontrado.get(0).get("id").asText());
    }

    @Test
    void laExistenciaNoBajaDeCeroYElConteoPideSuCuenta() {
        // 4 units at 2.50 in warehouse I-2.
        String[] ap = a.almacenYProducto("I-2", "189", "4", "2.50");
        MotorSabal.Respuesta salida = movimiento("/api/inventario/salidas", ap, "salida_venta", "5", "0");
        // Taking 5 of 4 is refused as a conflict, with a message quoting both quantities.
        assertEquals(409, salida.estado());
        assertEquals("No hay existencia suficiente: disponible 4, se pidió sacar 5.", salida.error());
        // The exit type salida_regalo is answered with 400 rather than 409.
        assertEquals(400, movimiento("/api/inventario/salidas", ap, "salida_regalo", "1", "0").estado());
        // Taking all 4 is allowed and leaves exactly 0.
        ok(movimiento("/api/inventario/salidas", ap, "salida_venta", "4", "0"));
        assertEquals(0, existencia(ap).get("cantidad").asInt());
        // At zero even an exit of 0.5 is refused.
        assertEquals(409, movimiento("/api/inventario/salidas", ap, "salida_venta", "0.5", "0").estado());

        // A count of 1 against 0 needs an adjustment but names no account, so it is refused with
        // 400 and the stock stays at 0.
        assertEquals(400, motor.post("/api/inventario/conteo", a.cuerpo("productoId", ap[1], "almacenId", ap[0],
                "cantidadContada", 1, "cuentaInvestigacionCodigo", "", "contadoPor", "duena")).estado());
        assertEquals(0, existencia(ap).get("cantidad").asInt());
    }

    @Test
    void unConteoConCuentaDesconocidaNoMueveLaExistencia() {
        // 40 units at 6.00 in warehouse I-3.
        String[] ap = a.almacenYProducto("I-3", "189", "40", "6.00");
        // Account ZZZ-1 is unknown, so the count of 37 is refused and the stock stays at 40.
        MotorSabal.Respuesta rechazado = motor.post("/api/inventario/conteo", a.cuerpo("productoId", ap[1],
                "almacenId", ap[0], "cantidadContada", 37, "cuentaInvestigacionCodigo", "ZZZ-1", "contadoPor", "duena"));
        assertEquals(409, rechazado.estado());
        assertEquals(40, existencia(ap).get("cantidad").asInt());
        // Si el ajuste no se asienta (sin ejercicio), la existencia tampoco se mueve.
        Map<String, Object> sinEjercicio = a.cuerpo("productoId", ap[1], "almacenId", ap[0], "cantidadContada", 37,
                "cuentaInvestigacionCodigo", "332-333", "contadoPor", "duena");
        // The map from a.cuerpo holds ejercicioId and can be changed, so removing it leaves the
        // adjustment without a fiscal year.
        sinEjercicio.remove("ejercicioId");
        assertEquals(409, motor.post("/api/inventario/conteo", sinEjercicio).estado());
        assertEquals(40, existencia(ap).get("cantidad").asInt());
        // The same count with a known account succeeds: 3 missing × 6.00 = 18.00.
        JsonNode reintento = conteo(ap, 37, "332-333");
        assertEquals(List.of("332-333 D 18.00", "189 C 18.00"), a.de(reintento.get("comprobanteId").asText()));
    }

    @Test
    void utilesYHerramientasSeDesgastanHastaLaBaja() {
        // Registers a tool worth 1000.00 whose wear account is 188.
        String util = ok(motor.post("/api/inventario/utiles-herramientas", Map.of("entidadId", motor.entidad,
                "codigo", "UH-1", "descripcion", "Taladro", "custodio", "Pedro", "cuentaDesgasteCodigo", "188",
                "valorAdquisicion", "1000.00", "fechaAlta", a.hoy))).get("id").asText();
        // Reused for both wear postings, the accepted one and the one after retirement.
        Map<String, Object> desgaste = a.cuerpo("cuentaGastoCodigo", "822-824");
        // Una cuota de 1000.00 / 24 al mes.
        JsonNode cuota = ok(motor.post("/api/inventario/utiles-herramientas/" + util + "/desgaste", desgaste));
        // 1000.00 / 24 = 41.666…, which rounds to 41.67, debited to the expense account and
        // credited to 188.
        assertEquals(List.of("822-824 D 41.67", "188 C 41.67"), a.de(cuota.get("comprobanteId").asText()));
        assertEquals("41.67", ok(motor.get("/api/inventario/utiles-herramientas?entidadId=" + motor.entidad))
                .get(0).get("valorDesgastado").asText());
        // Retiring sets estado to dado_de_baja, after which any further wear is refused with 409.
        ok(motor.post("/api/inventario/utiles-herramientas/" + util + "/baja", Map.of()));
        assertEquals("dado_de_baja", ok(motor.get("/api/inventario/utiles-herramientas/" + util)).get("estado").asText());
        assertEquals(409, motor.post("/api/inventario/utiles-herramientas/" + util + "/desgaste", desgaste).estado());
    }
}
