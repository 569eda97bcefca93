/*
 * Runs the purchase side of the Sabal engine end to end through MotorSabal's requests: suppliers,
 * orders, receipts, purchase invoices, advances, returns and reports. One Asientos fixture serves
 * every test of the class; it is opened before the first test and closed after the last. Each test
 * sets up a warehouse and product with a.almacenYProducto and a supplier, then carries a document
 * from order or direct invoice through receipt, confirmation and return. Stock is checked with
 * existencia, and each posted voucher line by line through a.de, read as account, D or C, and
 * amount. ok unwraps a successful reply to its JSON, while refused steps compare the reply's bare
 * status.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sabal Compras: proveedores, órdenes, recepción, facturas de compra, anticipos, devolución y reportes. */
class ComprasTest {

    /**
     * Holds the engine plus the fiscal year, period and today's date that the requests send.
     */
    private static Asientos a;
    private static MotorSabal motor;

    @BeforeAll
    static void arrancar() {
        a = new Asientos();
        // The tests call the engine through this alias.
        motor = a.motor;
    }

    @AfterAll
    static void detener() throws Exception {
        a.cerrar();
    }

    /**
     * Registers a supplier for the fixture's entity with a fixed NIT and subaccount 0020 and
     * returns its id; the CSV export check looks for exactly these two values.
     */
    private String proveedor(String nombre) {
        return ok(motor.post("/api/proveedores", Map.of("entidadId", motor.entidad, "nombre", nombre,
                "nit", "40011122233", "subcuentaObligatoria", "0020"))).get("id").asText();
    }

    /**
     * ap holds the warehouse id at index 0 and the product id at index 1; the reply carries the
     * quantity and the average cost.
     */
    private JsonNode existencia(String[] ap) {
        return ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]));
    }

    /**
     * The whole JSON list of open supplier advances as text, so a test can search it for an
     * advance id.
     */
    private String pendientes() {
        return ok(motor.get("/api/anticipos-proveedor/pendientes?entidadId=" + motor.entidad)).toString();
    }

    @Test
    void ordenRecepcionFacturaConAnticipoYActivoFijoYReportes() {
        // No opening stock is given, so the 60 received below are the only units in the warehouse.
        String[] ap = a.almacenYProducto("C-1", "183", null, null);
        String proveedor = proveedor("Harinera del Centro");
        // La subcuenta del proveedor es un código y se lee como se escribió.
        assertTrue(new String(Base64.getDecoder().decode(ok(motor.get("/api/codificadores/proveedores/csv?entidadId="
                + motor.entidad)).get("contenidoCsvBase64").asText())).contains(",40011122233,0020,"));
        // An order for 100 units at an estimated 2.00 each.
        String orden = ok(motor.post("/api/ordenes-compra", Map.of("entidadId", motor.entidad,
                "proveedorId", proveedor, "fecha", a.hoy, "lineas", List.of(Map.of("productoId", ap[1],
                        "cantidadPedida", 100, "costoUnitarioEstimado", "2.00"))))).get("id").asText();

        // La recepción parcial entra al almacén y deja la orden parcial.
        String informe = ok(motor.post("/api/informes-recepcion", Map.of("entidadId", motor.entidad,
                "proveedorId", proveedor, "ordenCompraId", orden, "fecha", a.hoy, "lineas", List.of(Map.of(
                        "productoId", ap[1], "almacenId", ap[0], "cantidad", 60, "costoUnitario", "2.00")))))
                .get("id").asText();
        // 60 of 100 received leaves the order partial, with 60 on its line, on the receipt line
        // and in stock.
        assertEquals("parcial", ok(motor.get("/api/ordenes-compra/" + orden)).get("estado").asText());
        assertEquals(60, ok(motor.get("/api/ordenes-compra/" + orden + "/lineas")).get(0).get("cantidadRecibida").asInt());
        assertEquals(60, ok(motor.get("/api/informes-recepcion/" + informe + "/lineas")).get(0).get("cantidad").asInt());
        assertEquals(60, existencia(ap).get("cantidad").asInt());

        // A 50.00 advance to the supplier; until applied it is listed as pending.
        String anticipo = ok(motor.post("/api/anticipos-proveedor", a.cuerpo("proveedorId", proveedor,
                "monto", "50.00"))).get("id").asText();
        assertTrue(pendientes().contains(anticipo));

        // La factura llega a 2.10 por unidad e incluye una balanza (activo fijo); se le aplica el anticipo.
        String factura = ok(motor.post("/api/compras", a.cuerpo("proveedorId", proveedor, "numeroProveedor", "F-778",
                "ordenCompraId", orden, "informeRecepcionId", informe,
                "lineas", List.of(Map.of("productoId", ap[1], "almacenId", ap[0], "cantidad", 60, "costoUnitario", "2.10")),
                "lineasActivoFijo", List.of(Map.of("descripcion", "Balanza", "cuentaActivoFijoCodigo", "240-251",
                        "cantidad", 1, "costoUnitario", "300.00"))))).get("id").asText();
        // Un anticipo no se aplica por encima de su saldo: la factura sigue en borrador.
        assertEquals(400, motor.post("/api/compras/" + factura + "/confirmar", Map.of("ejercicioId", a.ejercicio,
                "periodoId", a.periodo, "confirmadoPor", "duena", "anticipoIdAAplicar", anticipo,
                "montoAnticipoAAplicar", "60.00")).estado());
        assertEquals("borrador", ok(motor.get("/api/compras/" + factura + "/estado")).get("estado").asText());
        Map<String, Object> confirmar = Map.of("ejercicioId", a.ejercicio, "periodoId", a.periodo,
                "confirmadoPor", "duena", "anticipoIdAAplicar", anticipo, "montoAnticipoAAplicar", "50.00");
        // Applying exactly the 50.00 balance succeeds.
        JsonNode confirmada = ok(motor.post("/api/compras/" + factura + "/confirmar", confirmar));
        // Goods are 60 × 2.10 = 126.00 on 183 and the scale 300.00 on 240-251; the advance is
        // credited 50.00, leaving 126.00 − 50.00 = 76.00 on 405-415, and the 300.00 is credited to
        // 421-424 on its own.
        assertEquals(List.of("183 D 126.00", "240-251 D 300.00", "146-149 C 50.00", "405-415 C 76.00",
                "421-424 C 300.00"), a.de(confirmada.get("comprobanteId").asText()));
        assertEquals("confirmada", ok(motor.get("/api/compras/" + factura + "/estado")).get("estado").asText());
        // Confirming an invoice already confirmed answers 409.
        assertEquals(409, motor.post("/api/compras/" + factura + "/confirmar", confirmar).estado());
        // The invoiced 2.10 against the received 2.00 per unit is reported as a discrepancy.
        JsonNode discrepancia = ok(motor.get("/api/compras/" + factura + "/discrepancias")).get(0);
        assertEquals("2.10", discrepancia.get("costoFacturado").asText());
        assertEquals("2.00", discrepancia.get("costoRecibido").asText());
        // Once applied, the advance no longer counts as pending.
        assertFalse(pendientes().contains(anticipo));
        assertEquals("F-778", ok(motor.get("/api/compras?entidadId=" + motor.entidad)).get(0).get("numeroProveedor").asText());

        // The first supplier row totals 126.0, the goods lines only, without the 300.00 of the
        // scale.
        assertEquals(126.0, ok(motor.get("/api/compras/reportes/por-proveedor?entidadId=" + motor.entidad))
                .get(0).get("total").asDouble());
        // Per product the quantity is the 60 invoiced units.
        assertEquals(60.0, ok(motor.get("/api/compras/reportes/por-producto?entidadId=" + motor.entidad))
                .get(0).get("cantidad").asDouble());
        // A range from today to today finds this one invoice.
        assertEquals(1, ok(motor.get("/api/compras/reportes/por-periodo?entidadId=" + motor.entidad + "&desde="
                + a.hoy + "&hasta=" + a.hoy)).get(0).get("cantidadFacturas").asInt());
        // The aging report lists this invoice first.
        assertEquals(factura, ok(motor.get("/api/compras/reportes/antiguedad-saldos?entidadId=" + motor.entidad))
                .get(0).get("facturaCompraId").asText());
    }

    @Test
    void unProductoEnDosLineasSeRecibeLineaPorLinea() {
        // No opening stock, so the rejected receipt below can be checked against a count of zero.
        String[] ap = a.almacenYProducto("C-3", "183", null, null);
        String proveedor = proveedor("Granos del Sur");
        // Both order lines ask for 50 of the same product at 2.00.
        Map<String, Object> linea = Map.of("productoId", ap[1], "cantidadPedida", 50, "costoUnitarioEstimado", "2.00");
        String orden = ok(motor.post("/api/ordenes-compra", Map.of("entidadId", motor.entidad,
                "proveedorId", proveedor, "fecha", a.hoy, "lineas", List.of(linea, linea)))).get("id").asText();
        // Una línea en cero rechaza el informe entero, sin entrada al almacén de las demás.
        assertEquals(400, motor.post("/api/informes-recepcion", Map.of("entidadId", motor.entidad, "proveedorId",
                proveedor, "fecha", a.hoy, "lineas", List.of(Map.of("productoId", ap[1], "almacenId", ap[0],
                        "cantidad", 30, "costoUnitario", "2.00"), Map.of("productoId", ap[1], "almacenId", ap[0],
                        "cantidad", 0, "costoUnitario", "2.00")))).estado());
        // The valid 30-unit line did not enter either.
        assertEquals(0, existencia(ap).get("cantidad").asInt());
        // Receipts of 30 and then 70 fill the two lines in order: the first takes 30, then the 70
        // gives it the 20 it lacks and gives the second line its 50.
        for (int cantidad : new int[] {30, 70}) {
            ok(motor.post("/api/informes-recepcion", Map.of("entidadId", motor.entidad, "proveedorId", proveedor,
                    "ordenCompraId", orden, "fecha", a.hoy, "lineas", List.of(Map.of("productoId", ap[1],
                            "almacenId", ap[0], "cantidad", cantidad, "costoUnitario", "2.00")))));
        }
        JsonNode lineas = ok(motor.get("/api/ordenes-compra/" + orden + "/lineas"));
        assertEquals(50, lineas.get(0).get("cantidadRecibida").asInt());
        assertEquals(50, lineas.get(1).get("cantidadRecibida").asInt());
        // With 100 of 100 received the order closes.
        assertEquals("cerrada", ok(motor.get("/api/ordenes-compra/" + orden)).get("estado").asText());
    }

    @Test
    void compraDirectaConRecargoYDevolucionAlProveedor() {
        // Starts with 20 units in stock at 2.00.
        String[] ap = a.almacenYProducto("C-2", "183", "20", "2.00");
        String proveedor = proveedor("Molino Oriental");

        // Sin recepción, la compra entra al confirmarse con el recargo prorrateado: 20 × 2.00 + 10.00.
        String factura = ok(motor.post("/api/compras", a.cuerpo("proveedorId", proveedor, "numeroProveedor", "F-9",
                "recargoTotal", "10.00", "lineas", List.of(Map.of("productoId", ap[1], "almacenId", ap[0],
                        "cantidad", 20, "costoUnitario", "2.00"))))).get("id").asText();
        // Un anticipo mayor que la factura la rechaza sin dejar entrada en el almacén.
        String anticipo = ok(motor.post("/api/anticipos-proveedor", a.cuerpo("proveedorId", proveedor,
                "monto", "60.00"))).get("id").asText();
        // The invoice comes to 20 × 2.00 + 10.00 = 50.00, below the 60.00 advance, so this
        // confirmation answers 400.
        assertEquals(400, motor.post("/api/compras/" + factura + "/confirmar", Map.of("ejercicioId", a.ejercicio,
                "periodoId", a.periodo, "confirmadoPor", "duena", "anticipoIdAAplicar", anticipo,
                "montoAnticipoAAplicar", "60.00")).estado());
        assertEquals(20, existencia(ap).get("cantidad").asInt());
        // Confirming without an advance credits the whole 50.00 to 405-415.
        JsonNode confirmada = ok(motor.post("/api/compras/" + factura + "/confirmar", Map.of(
                "ejercicioId", a.ejercicio, "periodoId", a.periodo, "confirmadoPor", "duena")));
        assertEquals(List.of("183 D 50.00", "405-415 C 50.00"), a.de(confirmada.get("comprobanteId").asText()));
        // The average is (20 × 2.00 + 50.00) ÷ 40 = 90.00 ÷ 40 = 2.25, the surcharge spread over
        // the bought units.
        assertEquals("2.25", existencia(ap).get("costoPromedio").asText());

        // Si su comprobante no se asienta (sin ejercicio), la devolución no saca nada del almacén.
        assertEquals(409, motor.post("/api/compras/" + factura + "/devolver", Map.of("periodoId", a.periodo,
                "confirmadoPor", "duena")).estado());
        // After the refused return, stock is still 20 + 20 = 40.
        assertEquals(40, existencia(ap).get("cantidad").asInt());
        // La devolución sale al costo promedio vigente y anula la factura.
        JsonNode devuelta = ok(motor.post("/api/compras/" + factura + "/devolver", Map.of("ejercicioId", a.ejercicio,
                "periodoId", a.periodo, "confirmadoPor", "duena")));
        // The 20 units go back at the 2.25 average: 20 × 2.25 = 45.00, not the 50.00 invoiced.
        assertEquals(List.of("405-415 D 45.00", "183 C 45.00"), a.de(devuelta.get("comprobanteId").asText()));
        assertEquals("anulada", ok(motor.get("/api/compras/" + factura + "/estado")).get("estado").asText());
        // Only the 20 opening units remain.
        assertEquals(20, existencia(ap).get("cantidad").asInt());
    }
}
