/*
 * Walks the treasury API through fiscal year 2026 in a fixed order: bank accounts, a cash register
 * with a count, customer collections and bad-debt provision, supplier payment, bank
 * reconciliation, a loan, and a foreign-currency revaluation. @Order is needed because the tests
 * share static state. The bank and register ids set by the first two tests are used later, and the
 * reconciliation counts depend on the bank movements posted in tests 3 and 4. The before-all hook
 * starts the engine and sets up the year, keeping the year id and the March period id. contexto
 * fills the fields most postings need, and saldos reads per-account balances, which is how most
 * tests check ledger effects.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sabal Tesorería: cuentas bancarias, caja, cobros, pagos, conciliación, créditos y revalorización. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TesoreriaTest {

    private static MotorSabal motor;
    private static String ejercicio;
    private static String marzo;
    private static String banco;
    private static String caja;
    private static final Map<String, String> CUENTAS = new HashMap<>();

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        JsonNode puesta = motor.ponerEnMarcha(2026);
        ejercicio = puesta.get("ejercicioId").asText();
        marzo = puesta.get("periodoIdPorMes").get("3").asText();
        for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
            CUENTAS.put(c.get("codigo").asText(), c.get("id").asText());
        }
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    /**
     * Starts from entity, year, March period, date 2026-03-10 and poster, then applies the
     * arguments as key/value pairs, so a later key overrides a default. An odd number of arguments
     * throws ArrayIndexOutOfBoundsException at mas[i + 1]. The map is mutable, so a test can
     * change a field and post again.
     */
    private static Map<String, String> contexto(String... mas) {
        Map<String, String> m = new HashMap<>(Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio,
                "periodoId", marzo, "fecha", "2026-03-10", "asentadoPor", "duena"));
        for (int i = 0; i < mas.length; i += 2) {
            m.put(mas[i], mas[i + 1]);
        }
        return m;
    }

    /**
     * Re-reads the year's balance on every call, so each call sees all postings so far. Values are
     * kept as text, so expected amounts must carry two decimals, e.g. "280.00".
     */
    private static Map<String, String> saldos() {
        Map<String, String> saldos = new HashMap<>();
        for (JsonNode f : ok(motor.get("/api/balance?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio))) {
            saldos.put(f.get("codigo").asText(), f.get("saldo").asText());
        }
        return saldos;
    }

    @Test
    @Order(1)
    void cuentasBancariasConUnaSolaFiscal() {
        banco = ok(motor.post("/api/cuentas-bancarias", Map.of("entidadId", motor.entidad, "bancoCodigo", "BANDEC",
                "numeroCuenta", "0598-1", "moneda", "CUP", "esFiscal", true, "cuentaContableCodigo", "109-119")))
                .get("id").asText();
        // A second fiscal account for the same entity is refused with 409 while the first is still
        // fiscal.
        MotorSabal.Respuesta segundaFiscal = motor.post("/api/cuentas-bancarias", Map.of("entidadId", motor.entidad,
                "bancoCodigo", "BPA", "numeroCuenta", "0600-2", "moneda", "CUP", "esFiscal", true,
                "cuentaContableCodigo", ""));
        assertEquals(409, segundaFiscal.estado());
        assertTrue(segundaFiscal.error().contains("ya tiene una cuenta bancaria fiscal"), segundaFiscal.error());
        String otra = ok(motor.post("/api/cuentas-bancarias", Map.of("entidadId", motor.entidad, "bancoCodigo", "BPA",
                "numeroCuenta", "0600-2", "moneda", "CUP", "esFiscal", false, "cuentaContableCodigo", ""))).get("id").asText();
        assertEquals(2, ok(motor.get("/api/cuentas-bancarias?entidadId=" + motor.entidad)).size());

        // Marking another account as fiscal moves the flag, so the first one is no longer fiscal;
        // its id stays in banco and is used by later tests.
        ok(motor.post("/api/cuentas-bancarias/" + otra + "/marcar-fiscal", Map.of("entidadId", motor.entidad)));
        Map<String, Boolean> fiscal = new HashMap<>();
        for (JsonNode c : ok(motor.get("/api/cuentas-bancarias/detalle?entidadId=" + motor.entidad))) {
            fiscal.put(c.get("numeroCuenta").asText(), c.get("esFiscal").asBoolean());
        }
        assertEquals(Map.of("0598-1", false, "0600-2", true), fiscal);
    }

    @Test
    @Order(2)
    void cajaConIngresoEgresoYArqueo() {
        caja = ok(motor.post("/api/cajas", Map.of("entidadId", motor.entidad, "codigo", "C1", "nombre", "Caja chica",
                "cuentaCodigo", "101-108"))).get("id").asText();
        assertEquals("Caja chica", ok(motor.get("/api/cajas?entidadId=" + motor.entidad)).get(0).get("nombre").asText());
        // The first movement on a new register is numbered 1.
        JsonNode ingreso = ok(motor.post("/api/cajas/movimientos", contexto("cajaId", caja, "tipo", "INGRESO",
                "monto", "500.00", "cuentaContrapartidaCodigo", "900-913", "concepto", "Venta del día")));
        assertEquals(1, ingreso.get("numero").asLong());
        ok(motor.post("/api/cajas/movimientos", contexto("cajaId", caja, "tipo", "EGRESO", "monto", "200.00",
                "cuentaContrapartidaCodigo", "822-824", "concepto", "Transporte")));

        // Expected cash is 500.00 − 200.00 = 300.00 and the count is 280.00. A difference exists,
        // so an empty difference account is refused with 400 until 849 is given.
        Map<String, String> arqueo = contexto("cajaId", caja, "saldoContado", "280.00", "cuentaDiferenciaCodigo", "",
                "arqueadoPor", "duena");
        assertEquals(400, motor.post("/api/cajas/arquear", arqueo).estado());
        arqueo.put("cuentaDiferenciaCodigo", "849");
        JsonNode hecho = ok(motor.post("/api/cajas/arquear", arqueo));
        assertEquals("300.00", hecho.get("saldoEsperado").asText());
        assertEquals("-20.00", hecho.get("diferencia").asText());
        // After the count, cash equals the counted 280.00 and the 20.00 shortfall sits in 849.
        assertEquals("280.00", saldos().get("101-108"));
        assertEquals("20.00", saldos().get("849"));
    }

    @Test
    @Order(3)
    void cobroDeFacturaAntiguedadYProvision() {
        String cliente = ok(motor.post("/api/clientes", Map.of("entidadId", motor.entidad, "nombre", "Hostal Sol",
                "nit", "900", "esPersonaJuridica", true))).get("id").asText();
        String factura = ok(motor.post("/api/facturas", Map.of("entidadId", motor.entidad, "clienteId", cliente,
                "fecha", "2026-03-02", "lineas", List.of(Map.of("descripcion", "Servicio de lavandería",
                        "cantidad", 1, "precioUnitario", "1000.00"))))).get("id").asText();
        // The invoice is issued on credit, so its 1000.00 shows in the aging report until it is
        // collected.
        ok(motor.post("/api/facturas/" + factura + "/emitir", Map.of("ejercicioId", ejercicio, "periodoId", marzo,
                "serie", "A", "tipoPago", "CREDITO", "asentadoPor", "duena")));

        JsonNode antiguedad = ok(motor.get("/api/cobros/antiguedad?entidadId=" + motor.entidad));
        assertEquals("Hostal Sol", antiguedad.get(0).get("cliente").asText());
        assertEquals("1000.00", antiguedad.get(0).get("saldo").asText());

        ok(motor.post("/api/cobros", contexto("facturaId", factura, "monto", "400.00", "medio", "efectivo",
                "cajaId", caja, "cuentaBancariaId", "")));
        // After 400.00 in cash, only 600.00 remains open, so a 700.00 collection is refused with
        // 409.
        MotorSabal.Respuesta demasiado = motor.post("/api/cobros", contexto("facturaId", factura, "monto", "700.00",
                "medio", "banco", "cajaId", "", "cuentaBancariaId", banco));
        assertEquals(409, demasiado.estado());
        ok(motor.post("/api/cobros", contexto("facturaId", factura, "monto", "600.00", "medio", "banco",
                "cajaId", "", "cuentaBancariaId", banco)));
        // 400.00 + 600.00 settle the invoice: the open balance, the aging list and account 135-139
        // all return to zero.
        assertEquals("0.00", ok(motor.get("/api/facturas/" + factura + "/saldo")).get("saldo").asText());
        assertEquals(0, ok(motor.get("/api/cobros/antiguedad?entidadId=" + motor.entidad)).size());
        assertEquals("0.00", saldos().get("135-139"));

        // The estimated 150.00 is posted to 369, with 845-848 as the expense side.
        ok(motor.post("/api/cobros/provisionar-incobrables", contexto("montoEstimado", "150.00",
                "cuentaGastoCodigo", "845-848")));
        assertEquals("150.00", saldos().get("369"));
    }

    @Test
    @Order(4)
    void pagoDeFacturaDeCompra() {
        String proveedor = ok(motor.post("/api/proveedores", Map.of("entidadId", motor.entidad,
                "nombre", "Ferretería Central", "nit", "700"))).get("id").asText();
        String almacen = ok(motor.post("/api/almacenes", Map.of("entidadId", motor.entidad, "nombre", "Principal",
                "responsable", "Ana"))).get("id").asText();
        String jabon = ok(motor.post("/api/productos", Map.of("entidadId", motor.entidad, "codigo", "JAB",
                "descripcion", "Jabón", "unidadMedida", "u", "cuentaInventarioCodigo", "183"))).get("id").asText();
        // 20 units × 40.00 = 800.00, owed to the supplier once the purchase is confirmed.
        String compra = ok(motor.post("/api/compras", Map.of("entidadId", motor.entidad, "proveedorId", proveedor,
                "numeroProveedor", "F-88", "fecha", "2026-03-03", "lineas", List.of(Map.of("productoId", jabon,
                        "almacenId", almacen, "cantidad", 20, "costoUnitario", "40.00")))))
                .get("id").asText();
        ok(motor.post("/api/compras/" + compra + "/confirmar", Map.of("ejercicioId", ejercicio, "periodoId", marzo,
                "confirmadoPor", "duena")));
        assertEquals("800.00", ok(motor.get("/api/compras/" + compra + "/saldo")).get("saldo").asText());
        assertEquals("Ferretería Central", ok(motor.get("/api/pagos/antiguedad?entidadId=" + motor.entidad))
                .get(0).get("proveedor").asText());

        // Paying the whole 800.00 by bank clears the purchase and account 405-415.
        ok(motor.post("/api/pagos", contexto("facturaCompraId", compra, "monto", "800.00", "medio", "banco",
                "cajaId", "", "cuentaBancariaId", banco)));
        assertEquals("0.00", ok(motor.get("/api/compras/" + compra + "/saldo")).get("saldo").asText());
        assertEquals("0.00", saldos().get("405-415"));
    }

    @Test
    @Order(5)
    void conciliacionBancaria() {
        // The two movements in transit are the 600.00 bank collection and the 800.00 bank payment;
        // the cash collection does not use this account. The statement's −5.00 fee adds a third.
        JsonNode transito = ok(motor.get("/api/conciliacion/transito?cuentaBancariaId=" + banco));
        assertEquals(2, transito.size());
        ok(motor.post("/api/conciliacion/extracto", Map.of("cuentaBancariaId", banco, "lineas", List.of(
                Map.of("fecha", "2026-03-31", "descripcion", "Comisión", "monto", "-5.00")))));
        transito = ok(motor.get("/api/conciliacion/transito?cuentaBancariaId=" + banco));
        assertEquals(3, transito.size());
        for (JsonNode m : transito) {
            ok(motor.post("/api/conciliacion/" + m.get("id").asText() + "/marcar", Map.of()));
        }
        assertEquals(0, ok(motor.get("/api/conciliacion/transito?cuentaBancariaId=" + banco)).size());
        // Marking an unknown movement id returns 400.
        assertEquals(400, motor.post("/api/conciliacion/no-existe/marcar", Map.of()).estado());
    }

    @Test
    @Order(6)
    void creditoConCronogramaDevengoReclasificacionYGarantia() {
        // 12000.00 over 24 months gives 500.00 of capital per installment, and 12% a year gives
        // 12000.00 × 0.12 / 12 = 120.00 of first-month interest. The first installment falls due
        // one month after 2026-03-01.
        String credito = ok(motor.post("/api/creditos", Map.of("entidadId", motor.entidad, "tipo", "recibido",
                "contraparte", "BANDEC", "moneda", "CUP", "monto", "12000.00", "tasaAnual", "12", "plazoMeses", 24,
                "fechaOtorgamiento", "2026-03-01", "cuentaPrincipalCodigo", "520-524"))).get("id").asText();
        assertEquals("BANDEC", ok(motor.get("/api/creditos?entidadId=" + motor.entidad)).get(0).get("contraparte").asText());
        JsonNode cronograma = ok(motor.get("/api/creditos/" + credito + "/cronograma"));
        assertEquals(24, cronograma.size());
        assertEquals("500.00", cronograma.get(0).get("capital").asText());
        assertEquals("120.00", cronograma.get(0).get("interes").asText());
        assertEquals("2026-04-01", cronograma.get(0).get("fechaVencimiento").asText());

        String cuota = cronograma.get(0).get("id").asText();
        Map<String, String> devengo = Map.of("ejercicioId", ejercicio, "periodoId", marzo, "asentadoPor", "duena");
        // Accrual runs once per installment: the repeat gets 409, the flag is set, and the 120.00
        // lands in 835-838.
        ok(motor.post("/api/creditos/cuotas/" + cuota + "/devengar", devengo));
        assertEquals(409, motor.post("/api/creditos/cuotas/" + cuota + "/devengar", devengo).estado());
        assertTrue(ok(motor.get("/api/creditos/" + credito + "/cronograma")).get(0).get("devengada").asBoolean());
        assertEquals("120.00", saldos().get("835-838"));

        Map<String, String> reclasificar = contexto();
        // Reclassification is repeatable: the first run makes one voucher and the second finds
        // nothing left to move. The resulting 6000.00 equals twelve installments of 500.00.
        assertEquals(1, ok(motor.post("/api/creditos/reclasificar-corto-plazo", reclasificar)).get("comprobantes").size());
        assertEquals(0, ok(motor.post("/api/creditos/reclasificar-corto-plazo", reclasificar)).get("comprobantes").size());
        assertEquals("6000.00", saldos().get("470-479"));

        ok(motor.post("/api/creditos/garantias", Map.of("creditoId", credito, "tipo", "factoraje_cxc",
                "descripcion", "Cuentas de hostales", "monto", "3000.00", "fecha", "2026-03-01")));
        assertEquals("3000.00", ok(motor.get("/api/creditos/" + credito + "/garantias")).get(0).get("monto").asText());
        // A factoraje_cxc guarantee is accepted on this loan, while a hipoteca one is refused with
        // 400.
        assertEquals(400, motor.post("/api/creditos/garantias", Map.of("creditoId", credito, "tipo", "hipoteca",
                "descripcion", "Casa", "monto", "1.00", "fecha", "2026-03-01")).estado());
    }

    @Test
    @Order(7)
    void revalorizacionDeUnaCuentaEnDivisa() {
        String usd = ok(motor.post("/api/cuentas-bancarias", Map.of("entidadId", motor.entidad, "bancoCodigo", "BFI",
                "numeroCuenta", "USD-9", "moneda", "USD", "esFiscal", false, "cuentaContableCodigo", "110")))
                .get("id").asText();
        // The rate is chosen so that 100 × rate equals the 109-119 balance plus 250. Dividing by
        // 100 always terminates, so BigDecimal.divide without a scale cannot throw here.
        BigDecimal libros = new BigDecimal(saldos().get("109-119"));
        Map<String, String> revalorizar = contexto("cuentaBancariaId", usd, "saldoEnMonedaOriginal", "100",
                "nuevaTasa", libros.add(new BigDecimal("250")).divide(new BigDecimal("100")).toPlainString());
        JsonNode ganancia = ok(motor.post("/api/revalorizacion", revalorizar));
        assertEquals("250.00", ganancia.get("diferencia").asText());
        assertEquals("250.00", saldos().get("920-929"));
        // Repeating the same rate finds no difference: 0.00 is returned and no voucher is made, so
        // comprobanteId is null.
        JsonNode igual = ok(motor.post("/api/revalorizacion", revalorizar));
        assertEquals("0.00", igual.get("diferencia").asText());
        assertNull(igual.get("comprobanteId").textValue());
    }
}
