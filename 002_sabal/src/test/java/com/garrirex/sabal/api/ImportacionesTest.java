/*
 * Exercises import operations on a shared Asientos fixture: advances, single and multi-item goods
 * entries whose import expenses are prorated into account 194, and contracts with their own
 * advances. It also covers the export-goods account 195 and the reports and 194 reconciliation
 * built from these entries. Each operation is checked by its voucher lines from a.de, the stock
 * and average cost it leaves, and the advance balance it uses up. The first test builds one chain
 * of state in which each step's figures depend on the steps before it; the thousands-of-units test
 * runs on its own fixture instance.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sabal Importaciones: anticipos, entradas con gastos prorrateados, contratos, exportación y reportes. */
class ImportacionesTest {

    private static Asientos a;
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

    @Test
    void anticiposEntradasContratoYConciliacionDeLa194() {
        // Two products on 194 with no opening stock, so every cost below comes only from these
        // entries.
        String[] cafe = a.almacenYProducto("M-1", "194", null, null);
        String[] azucar = a.almacenYProducto("M-2", "194", null, null);

        // El anticipo responde con su comprobante, como cualquier asiento, y con su propio id.
        JsonNode anticipo = ok(motor.post("/api/importaciones/anticipos", a.cuerpo("monto", "100.00")));
        assertEquals(List.of("146-149 D 100.00", "109-119 C 100.00"), a.de(anticipo.get("comprobanteId").asText()));
        assertTrue(anticipo.get("numero").isNumber(), anticipo.toString());
        assertTrue(ok(motor.get("/api/importaciones/reportes/anticipos-pendientes?entidadId=" + motor.entidad))
                .toString().contains(anticipo.get("anticipoId").asText()));

        // Entrada simple: mercancía más gastos, con parte pagada por el anticipo elegido entre los pendientes.
        JsonNode entrada = ok(motor.post("/api/importaciones/entradas", a.cuerpo("productoId", cafe[1],
                "almacenId", cafe[0], "cantidad", 10, "costoMercanciaTotal", "200.00",
                "gastosImportacionTotal", "30.00", "anticipoId", anticipo.get("anticipoId").asText(),
                "anticipoAplicado", "50.00")));
        // 200.00 of goods plus 30.00 of expenses puts 230.00 on 194. The 50.00 drawn from the
        // advance leaves 180.00 owed on 405-415 and 100 - 50 = 50.00 pending, and the average cost
        // is 230 / 10 = 23.00.
        assertEquals(List.of("194 D 230.00", "405-415 C 180.00", "146-149 C 50.00"),
                a.de(entrada.get("comprobanteId").asText()));
        assertEquals("50.00", ok(motor.get("/api/importaciones/reportes/anticipos-pendientes?entidadId="
                + motor.entidad)).get(0).get("montoPendiente").asText());
        assertEquals("23.00", ok(motor.get("/api/inventario/existencia?productoId=" + cafe[1] + "&almacenId="
                + cafe[0])).get("costoPromedio").asText());

        String contrato = ok(motor.post("/api/importaciones/contratos", Map.of("entidadId", motor.entidad,
                "proveedor", "Importadora Caribe", "moneda", "USD", "incoterm", "CIF", "condicionesPago", "30 días",
                "plazoEntregaDias", 45))).get("id").asText();
        String anticipoContrato = ok(motor.post("/api/importaciones/contratos/" + contrato + "/anticipos",
                a.cuerpo("monto", "300.00"))).get("anticipoId").asText();

        // Embarque de dos productos: 100.00 de gastos por peso (10 kg y 30 kg) y el anticipo del contrato.
        Map<String, Object> embarque = a.cuerpo("contratoId", contrato, "gastosImportacionTotal", "100.00",
                "baseProrrateo", "PESO", "anticipoId", anticipoContrato, "anticipoAplicado", "300.00", "items", List.of(
                        Map.of("productoId", cafe[1], "almacenId", cafe[0], "cantidad", 10,
                                "costoMercanciaTotal", "100.00", "pesoKg", 10),
                        Map.of("productoId", azucar[1], "almacenId", azucar[0], "cantidad", 4,
                                "costoMercanciaTotal", "300.00", "pesoKg", 30)));
        // Weights of 10 and 30 kg split the 100.00 of expenses into 25.00 and 75.00: café 100 + 25
        // = 125, sugar 300 + 75 = 375, total 500.00. The 300.00 advance covers part and 200.00 is
        // owed, and sugar averages 375 / 4 = 93.75.
        JsonNode multiple = ok(motor.post("/api/importaciones/entradas/multiple", embarque));
        assertEquals(List.of("194 D 500.00", "405-415 C 200.00", "146-149 C 300.00"),
                a.de(multiple.get("comprobanteId").asText()));
        assertEquals("93.75", ok(motor.get("/api/inventario/existencia?productoId=" + azucar[1] + "&almacenId="
                + azucar[0])).get("costoPromedio").asText());
        // The contract's 300.00 advance is fully applied, and the shipment is listed under its
        // voucher id.
        JsonNode estado = ok(motor.get("/api/importaciones/contratos/" + contrato + "/estado"));
        assertEquals("0.00", estado.get("totalPendienteDeAplicar").asText());
        assertEquals(multiple.get("comprobanteId").asText(), estado.get("embarques").get(0).asText());
        JsonNode costos = ok(motor.get("/api/importaciones/reportes/costo-por-producto?entidadId=" + motor.entidad
                + "&desde=" + a.hoy + "&hasta=" + a.hoy));
        // 25.00 y 75.00 del embarque; el café suma además los 30.00 de su entrada simple.
        assertEquals("55.00", costos.get(0).get("gastosProrrateados").asText());
        assertEquals("75.00", costos.get(1).get("gastosProrrateados").asText());

        JsonNode conciliacion = ok(motor.get("/api/importaciones/conciliacion/194?entidadId=" + motor.entidad
                + "&ejercicioId=" + a.ejercicio));
        // 730.00 is the 230.00 of the single entry plus the 500.00 of the shipment.
        assertEquals("730.00", conciliacion.get("saldoContable").asText());
        assertTrue(conciliacion.get("cuadra").asBoolean(), conciliacion.toString());

        // Cerrado el contrato no admite más anticipos; un anticipo no supera el total de la operación.
        ok(motor.post("/api/importaciones/contratos/" + contrato + "/cerrar", Map.of()));
        assertEquals("cerrado", ok(motor.get("/api/importaciones/reportes/contratos?entidadId=" + motor.entidad))
                .get(0).get("estado").asText());
        assertEquals(409, motor.post("/api/importaciones/contratos/" + contrato + "/anticipos",
                a.cuerpo("monto", "10.00")).estado());
        // Ni otro embarque: la mercancía del embarque rechazado no entra al almacén.
        embarque.put("anticipoId", null);
        embarque.put("anticipoAplicado", "0.00");
        assertEquals(409, motor.post("/api/importaciones/entradas/multiple", embarque).estado());
        // Sugar stays at the 4 units of the first shipment.
        assertEquals(4, ok(motor.get("/api/inventario/existencia?productoId=" + azucar[1] + "&almacenId="
                + azucar[0])).get("cantidad").asInt());
        // The 10.01 applied advance exceeds the 10.00 + 0.00 total of the operation, so the entry
        // is rejected with 400.
        assertEquals(400, motor.post("/api/importaciones/entradas", a.cuerpo("productoId", cafe[1],
                "almacenId", cafe[0], "cantidad", 1, "costoMercanciaTotal", "10.00",
                "gastosImportacionTotal", "0.00", "anticipoAplicado", "10.01")).estado());
    }

    @Test
    void milesDeUnidadesEntranAlCostoUnitarioAlCentavo() throws Exception {
        // A separate Asientos with its own motor, closed in finally, so this entry never reaches
        // the shared motor that the other tests read.
        Asientos otra = new Asientos();
        try {
            String[] te = otra.almacenYProducto("M-3", "194", null, null);
            ok(otra.motor.post("/api/importaciones/entradas/multiple", otra.cuerpo("gastosImportacionTotal", "0.00",
                    "baseProrrateo", "PESO", "items", List.of(Map.of("productoId", te[1], "almacenId", te[0],
                            "cantidad", 3000, "costoMercanciaTotal", "1000000.00", "pesoKg", 1)))));
            // 1000000.00 / 3000 = 333.333..., and the unit cost is kept to the cent as 333.33.
            assertEquals("333.33", ok(otra.motor.get("/api/inventario/existencia?productoId=" + te[1]
                    + "&almacenId=" + te[0])).get("costoPromedio").asText());
        } finally {
            otra.cerrar();
        }
    }

    @Test
    void mercanciaParaLaExportacion() {
        // Product on the export account 195, starting with no stock.
        String[] ap = a.almacenYProducto("X-1", "195", null, null);
        // Una cuenta de origen que no existe rechaza la entrada, y la mercancía no entra.
        assertEquals(409, motor.post("/api/importaciones/exportacion/entradas", a.cuerpo("productoId", ap[1],
                "almacenId", ap[0], "cantidad", "8", "costoUnitario", "12.50", "cuentaOrigenCodigo", "998")).estado());
        assertEquals(0, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
        JsonNode entrada = ok(motor.post("/api/importaciones/exportacion/entradas", a.cuerpo("productoId", ap[1],
                "almacenId", ap[0], "cantidad", "8", "costoUnitario", "12.50", "cuentaOrigenCodigo", "189")));
        // 8 × 12.50 = 100.00 moves from 189 to 195.
        assertEquals(List.of("195 D 100.00", "189 C 100.00"), a.de(entrada.get("comprobanteId").asText()));
        JsonNode salida = ok(motor.post("/api/importaciones/exportacion/salidas", a.cuerpo("productoId", ap[1],
                "almacenId", ap[0], "cantidad", "5", "importeVenta", "150.00", "cuentaCobroCodigo", "135-139",
                "cuentaIngresoCodigo", "900-913")));
        // Selling 5 for 150.00 posts the revenue, and the cost of 5 × 12.50 = 62.50 leaves 195; 3
        // units remain.
        assertEquals(List.of("135-139 D 150.00", "900-913 C 150.00", "814-817 D 62.50", "195 C 62.50"),
                a.de(salida.get("comprobanteId").asText()));
        // Asking for 4 units with 3 left is refused with 409.
        assertEquals(409, motor.post("/api/importaciones/exportacion/salidas", a.cuerpo("productoId", ap[1],
                "almacenId", ap[0], "cantidad", "4", "importeVenta", "120.00", "cuentaCobroCodigo", "135-139",
                "cuentaIngresoCodigo", "900-913")).estado());
        // Una cuenta de cobro que no existe rechaza la salida, y la mercancía queda.
        assertEquals(409, motor.post("/api/importaciones/exportacion/salidas", a.cuerpo("productoId", ap[1],
                "almacenId", ap[0], "cantidad", "3", "importeVenta", "90.00", "cuentaCobroCodigo", "998",
                "cuentaIngresoCodigo", "900-913")).estado());
        // Still 3 after both refused sales.
        assertEquals(3, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
    }
}
