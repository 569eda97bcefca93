/*
 * Drives the point-of-sale API through the MotorSabal of an Asientos fixture. It covers cash
 * boxes, shifts opened with a 100.00 float, sales paid by one or more payment methods, the X
 * report of an open shift and the Z close that ends it, and the payment-method and charge-code
 * catalogs. Helpers create boxes, open shifts and build sale bodies from a warehouse/product pair
 * and a payment list. The tests then check vouchers through a.de, stock and shift reports. The
 * rules test swaps the token and entity of the shared motor to act as a cashier, then puts them
 * back.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sabal Caja: turnos, ventas con pago dividido, reportes X y Z, y los codificadores del punto de venta. */
class PuntoVentaTest {

    /**
     * Created in arrancar and closed in detener; shared by every test in the class.
     */
    private static Asientos a;
    /**
     * Same client as the fixture, so changes to its token or entity reach every later call.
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
     * Creates a cash box whose cash account is 101-108 and returns its id; each test passes its
     * own code.
     */
    private String caja(String codigo) {
        return ok(motor.post("/api/cajas", Map.of("entidadId", motor.entidad, "codigo", codigo, "nombre",
                "Caja " + codigo, "cuentaCodigo", "101-108"))).get("id").asText();
    }

    /**
     * Opens a shift with a 100.00 float and returns the raw reply, so a refused second opening can
     * be checked.
     */
    private MotorSabal.Respuesta abrirTurno(String caja) {
        return motor.post("/api/pos/turnos/abrir", Map.of("entidadId", motor.entidad, "cajaId", caja,
                "fondoInicial", "100.00", "abiertoPor", "duena"));
    }

    /**
     * Sale body with a single line of cantidad units at precio. The pagos must add up to cantidad
     * × precio, as the rules test shows. The map comes from a.cuerpo, and callers change it
     * afterwards.
     */
    private Map<String, Object> venta(String[] ap, String turno, int cantidad, String precio, List<Map<String, String>> pagos) {
        return a.cuerpo("almacenId", ap[0], "vendedor", "duena", "turnoId", turno, "pagos", pagos,
                "lineas", List.of(Map.of("productoId", ap[1], "cantidad", cantidad, "precioUnitario", precio)));
    }

    /**
     * One payment entry; tipo is a payment kind such as COBRO_EFECTIVO, COBRO_BANCO or
     * PENDIENTE_COBRO.
     */
    private static Map<String, String> pago(String tipo, String monto) {
        return Map.of("tipo", tipo, "monto", monto);
    }

    @Test
    void turnoVentaConPagoDivididoYReportesXyZ() {
        // 20 units at a cost of 3.00 each.
        String[] ap = a.almacenYProducto("P-1", "189", "20", "3.00");
        String caja = caja("C1");
        String turno = ok(abrirTurno(caja)).get("id").asText();
        // The open-shift query for the box returns the shift just opened.
        assertEquals(turno, ok(motor.get("/api/pos/turnos/abierto?cajaId=" + caja)).get("turnoId").asText());

        // 3 × 8.50 = 25.50, split into 15.50 cash and 10.00 bank.
        JsonNode vendida = ok(motor.post("/api/pos/ventas", venta(ap, turno, 3, "8.50",
                List.of(pago("COBRO_EFECTIVO", "15.50"), pago("COBRO_BANCO", "10.00")))));
        // Cash goes to the box account 101-108 and bank to 109-119, with 25.50 credited as sales;
        // cost of sales, 3 × 3.00 = 9.00, leaves inventory 189.
        assertEquals(List.of("101-108 D 15.50", "109-119 D 10.00", "900-913 C 25.50", "814-817 D 9.00", "189 C 9.00"),
                a.de(vendida.get("comprobanteId").asText()));
        // A second sale of 2 × 10.00 = 20.00, left entirely pending, so no cash comes in.
        ok(motor.post("/api/pos/ventas", venta(ap, turno, 2, "10.00", List.of(pago("PENDIENTE_COBRO", "20.00")))));
        // 20 − 3 − 2 = 15 remain.
        assertEquals(15, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());

        // X report of the shift while it is still open: 25.50 + 20.00 = 45.50 in sales, 20.00
        // pending, and no difference yet because no cash has been counted.
        JsonNode x = ok(motor.get("/api/pos/turnos/" + turno + "/reporte-x"));
        assertEquals(2, x.get("cantidadVentas").asInt());
        assertEquals("45.50", x.get("totalVentas").asText());
        assertEquals("20.00", x.get("totalPendiente").asText());
        assertTrue(x.get("diferencia").isNull());

        // Cierre Z: fondo 100.00 más 15.50 en efectivo; faltan 5.50.
        JsonNode z = ok(motor.post("/api/pos/turnos/" + turno + "/reporte-z", Map.of("saldoContadoEfectivo", "110.00",
                "cerradoPor", "duena")));
        // Only the cash part of the first sale counts; bank and pending amounts do not enter the
        // expected cash.
        assertEquals("115.50", z.get("saldoEsperadoEfectivo").asText());
        // 110.00 counted − 115.50 expected = −5.50.
        assertEquals("-5.50", z.get("diferencia").asText());
        // The Z report closes the shift, so the box shows no open shift afterwards.
        assertEquals(0, ok(motor.get("/api/pos/turnos/abierto?cajaId=" + caja)).size());
        // Un segundo cierre Z no rehace el del turno ya cerrado.
        assertEquals(409, motor.post("/api/pos/turnos/" + turno + "/reporte-z", Map.of("saldoContadoEfectivo", "0.00",
                "cerradoPor", "duena")).estado());
    }

    @Test
    void reglasDelTurnoYDeLaVenta() throws Exception {
        // 5 units at a cost of 2.00.
        String[] ap = a.almacenYProducto("P-2", "189", "5", "2.00");
        String caja = caja("C2");
        String turno = ok(abrirTurno(caja)).get("id").asText();
        // A box holds only one open shift at a time.
        MotorSabal.Respuesta otroTurno = abrirTurno(caja);
        assertEquals(409, otroTurno.estado());
        assertTrue(otroTurno.error().contains("ya tiene un turno abierto"), otroTurno.error());

        // 2 × 10.00 = 20.00 against 19.99 paid; the message starts with the sum paid.
        MotorSabal.Respuesta descuadre = motor.post("/api/pos/ventas", venta(ap, turno, 2, "10.00",
                List.of(pago("COBRO_EFECTIVO", "19.99"))));
        assertEquals(409, descuadre.estado());
        assertTrue(descuadre.error().startsWith("La suma de los medios de pago (19.99)"), descuadre.error());
        // 6 units asked with 5 in stock, paid in full, is refused for lack of stock.
        assertEquals(409, motor.post("/api/pos/ventas", venta(ap, turno, 6, "1.00",
                List.of(pago("COBRO_EFECTIVO", "6.00")))).estado());
        // Si la segunda línea no tiene existencia, la venta entera se rechaza y la primera no sale del almacén.
        Map<String, Object> dosLineas = venta(ap, turno, 2, "1.00", List.of(pago("COBRO_EFECTIVO", "6.00")));
        // Two lines of the same product, 2 + 4 = 6 against 5 in stock.
        dosLineas.put("lineas", List.of(Map.of("productoId", ap[1], "cantidad", 2, "precioUnitario", "1.00"),
                Map.of("productoId", ap[1], "cantidad", 4, "precioUnitario", "1.00")));
        assertEquals(409, motor.post("/api/pos/ventas", dosLineas).estado());
        assertEquals(5, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
        // No sale was recorded on the shift either.
        assertEquals(0, ok(motor.get("/api/pos/turnos/" + turno + "/reporte-x")).get("cantidadVentas").asInt());

        // Un dependiente solo vende con la fecha de hoy; el propietario puede capturar otra fecha.
        Map<String, Object> deAyer = venta(ap, turno, 1, "4.00", List.of(pago("COBRO_EFECTIVO", "4.00")));
        // This body carries yesterday's date and is sent twice: first by the cashier, then by the
        // owner.
        deAyer.put("fecha", LocalDate.now().minusDays(1).toString());
        // New user who gets the dependiente role on the entity.
        String cajera = ok(motor.post("/api/usuarios", Map.of("nombreUsuario", "cajera", "nombreCompleto", "Cajera",
                "contrasena", "Clave-cajera-2", "requiereCambioClave", false))).get("id").asText();
        ok(motor.post("/api/usuarios/" + cajera + "/roles", Map.of("entidadId", motor.entidad, "rol", "dependiente")));
        // The owner's token is kept so it can be restored after acting as the cashier.
        String duena = motor.token;
        motor.token = ok(motor.post("/api/auth/login", Map.of("nombreUsuario", "cajera",
                "contrasena", "Clave-cajera-2"))).get("token").asText();
        // Sin la cabecera de entidad rigen las mismas restricciones de su rol.
        String entidad = motor.entidad;
        motor.entidad = null;
        assertEquals(403, motor.get("/api/cajas?entidadId=" + entidad).estado());
        // Restored at once, because the rest of this test and the other tests use the same motor.
        motor.entidad = entidad;
        // A dependiente sending a past date gets 409 with the role message.
        MotorSabal.Respuesta fechaAjena = motor.post("/api/pos/ventas", deAyer);
        assertEquals(409, fechaAjena.estado());
        assertTrue(fechaAjena.error().startsWith("Su rol no está autorizado"), fechaAjena.error());
        // The same sale without the past date goes through for the dependiente.
        ok(motor.post("/api/pos/ventas", venta(ap, turno, 1, "4.00", List.of(pago("COBRO_EFECTIVO", "4.00")))));
        motor.token = duena;
        // Back as owner, the past-dated sale is accepted, so the shift now holds 2 sales.
        ok(motor.post("/api/pos/ventas", deAyer));
        assertEquals(2, ok(motor.get("/api/pos/turnos/" + turno + "/reporte-x")).get("cantidadVentas").asInt());
    }

    @Test
    void mediosDePagoYCodigosDeCobro() {
        String medios = "/api/codificadores/medios-pago?entidadId=" + motor.entidad;
        // Seeds the entity's default payment methods; five are expected.
        ok(motor.post("/api/codificadores/medios-pago/" + motor.entidad + "/sembrar-por-defecto", Map.of()));
        JsonNode sembrados = ok(motor.get(medios));
        assertEquals(5, sembrados.size());
        // A cash method in the alternate currency is refused with 409.
        assertEquals(409, motor.post("/api/codificadores/medios-pago", Map.of("entidadId", motor.entidad,
                "descripcion", "Dólares", "tipo", "COBRO_EFECTIVO", "moneda", "alternativa")).estado());
        ok(motor.post("/api/codificadores/medios-pago", Map.of("entidadId", motor.entidad, "descripcion", "Vale",
                "tipo", "PENDIENTE_COBRO")));
        // Adding Vale and deleting the first seeded method leaves 5 + 1 − 1 = 5.
        ok(motor.delete("/api/codificadores/medios-pago/" + sembrados.get(0).get("id").asText()));
        assertEquals(5, ok(motor.get(medios)).size());
        // The check compares raw JSON text, so it depends on descripcion being written right
        // before tipo.
        assertTrue(ok(motor.get(medios)).toString().contains("\"descripcion\":\"Vale\",\"tipo\":\"PENDIENTE_COBRO\""));

        String codigos = "/api/codificadores/codigos-cobro?entidadId=" + motor.entidad;
        // The charge code is listed first, then deleted, which leaves the list empty.
        String propina = ok(motor.post("/api/codificadores/codigos-cobro", Map.of("entidadId", motor.entidad,
                "codigo", "PROPINA", "descripcion", "Propina"))).get("id").asText();
        assertEquals("PROPINA", ok(motor.get(codigos)).get(0).get("codigo").asText());
        ok(motor.delete("/api/codificadores/codigos-cobro/" + propina));
        assertEquals(0, ok(motor.get(codigos)).size());
    }
}
