/*
 * Exercises the general ledger through its HTTP API: draft and posted vouchers, reversal by
 * counter-entry, standard and user-defined patterns, attachments, the trial balance and its PDF
 * and Excel exports, and period and fiscal-year closing. The methods with `@Order` share one
 * engine set up for 2026 and build on each other's postings. For example, the unbalanced March
 * draft from the first test is what blocks the March close in the fourth, and the balances checked
 * in the third and fifth are sums of everything posted before them. `comprobante` turns account
 * codes into ids through `CUENTAS` and builds a journal voucher body. The recurring-pattern test
 * carries no `@Order` and builds its own `Asientos` fixture, so it does not touch the shared
 * books.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;
import com.garrirex.sabal.api.contabilidad.GeneradorAsientosRecurrentesJob;
import com.garrirex.sabal.desktop.Contexto;

import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sabal Libros: comprobantes, patrones, adjuntos, balance de comprobación y cierres. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibrosTest {

    /**
     * Engine, fiscal year id, month-number-to-period-id map and the code-to-id account map shared
     * by the ordered tests.
     */
    private static MotorSabal motor;
    private static String ejercicio;
    private static JsonNode periodos;
    /**
     * Filled once in `arrancar` from the entity's chart of accounts; `comprobante` reads it to
     * turn account codes into ids.
     */
    private static final Map<String, String> CUENTAS = new HashMap<>();

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        // Creates the entity with fiscal year 2026 and its twelve monthly periods, keyed "1" to
        // "12" in `periodoIdPorMes`.
        JsonNode puesta = motor.ponerEnMarcha(2026);
        ejercicio = puesta.get("ejercicioId").asText();
        periodos = puesta.get("periodoIdPorMes");
        for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
            CUENTAS.put(c.get("codigo").asText(), c.get("id").asText());
        }
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    /**
     * Debit lines come first and credit lines after, each with the other side as an empty string,
     * so `lineas.get(0)` is the first debit. The tests pass single-entry maps, so the order within
     * each side never matters.
     */
    static Map<String, Object> comprobante(String periodo, String fecha, String concepto, Map<String, String> debe,
            Map<String, String> haber) {
        List<Map<String, String>> lineas = new java.util.ArrayList<>();
        debe.forEach((c, m) -> lineas.add(Map.of("cuentaId", CUENTAS.get(c), "debito", m, "credito", "")));
        haber.forEach((c, m) -> lineas.add(Map.of("cuentaId", CUENTAS.get(c), "debito", "", "credito", m)));
        return Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio, "periodoId", periodo, "fecha", fecha,
                "tipo", "diario", "concepto", concepto, "origenModulo", "contabilidad", "lineas", lineas);
    }

    @Test
    @Order(1)
    void borradorAsientoRectificacionYPartidaDoble() {
        String enero = periodos.get("1").asText();
        // 100.00 debit against 90.00 credit is accepted as a draft; only posting checks the
        // balance. This draft stays in March and is reused by `cierreYReaperturaDeUnPeriodo`.
        String descuadrado = ok(motor.post("/api/comprobantes", comprobante(periodos.get("3").asText(), "2026-03-05", "Mal sumado",
                Map.of("101-108", "100.00"), Map.of("613-619", "90.00")))).get("id").asText();
        MotorSabal.Respuesta rechazo = motor.post("/api/comprobantes/" + descuadrado + "/asentar",
                Map.of("asentadoPor", "duena"));
        assertEquals(400, rechazo.estado());
        assertTrue(rechazo.error().contains("no cuadra"), rechazo.error());

        String aporte = ok(motor.post("/api/comprobantes", comprobante(enero, "2026-01-10", "Aporte inicial",
                Map.of("109-119", "10000.00"), Map.of("613-619", "10000.00")))).get("id").asText();
        assertEquals("borrador", ok(motor.get("/api/comprobantes/" + aporte)).get("estado").asText());
        // This is the first voucher posted in these books, so it receives number 1; posting the
        // same voucher again is refused with 409.
        assertEquals(1, ok(motor.post("/api/comprobantes/" + aporte + "/asentar", Map.of("asentadoPor", "duena")))
                .get("numero").asLong());
        assertEquals(409, motor.post("/api/comprobantes/" + aporte + "/asentar", Map.of("asentadoPor", "duena")).estado());

        String gasto = ok(motor.post("/api/comprobantes", comprobante(enero, "2026-01-12", "Papelería",
                Map.of("822-824", "300.00"), Map.of("109-119", "300.00")))).get("id").asText();
        ok(motor.post("/api/comprobantes/" + gasto + "/asentar", Map.of("asentadoPor", "duena")));
        // Reversing a posted voucher creates a counter-entry dated the 13th and marks the original
        // as cancelled. The counter-entry's first line carries the original 300.00 debit as a
        // credit.
        String contra = ok(motor.post("/api/comprobantes/" + gasto + "/rectificar",
                Map.of("fecha", "2026-01-13", "asentadoPor", "duena"))).get("contraasientoId").asText();
        assertEquals("anulado_por_contraasiento", ok(motor.get("/api/comprobantes/" + gasto)).get("estado").asText());
        JsonNode lineas = ok(motor.get("/api/comprobantes/" + contra + "/lineas"));
        assertEquals("300.00", lineas.get(0).get("credito").asText());
        assertEquals(404, motor.get("/api/comprobantes/no-existe").estado());

        // El contraasiento conserva el ancla de análisis: el submayor del cliente vuelve a cero.
        Map<String, Object> venta = new HashMap<>(comprobante(enero, "2026-01-14", "Venta a HB-2", Map.of(), Map.of()));
        // Lines are built by hand here so the debit carries the client analysis anchor; absent
        // `debito`/`credito` keys stand for the empty side.
        venta.put("lineas", List.of(Map.of("cuentaId", CUENTAS.get("135-139"), "debito", "640.00",
                "analisisTipo", "cliente", "analisisId", "HB-2"), Map.of("cuentaId", CUENTAS.get("900-913"),
                "credito", "640.00")));
        String alCliente = ok(motor.post("/api/comprobantes", venta)).get("id").asText();
        ok(motor.post("/api/comprobantes/" + alCliente + "/asentar", Map.of("asentadoPor", "duena")));
        ok(motor.post("/api/comprobantes/" + alCliente + "/rectificar", Map.of("fecha", "2026-01-14", "asentadoPor", "duena")));
        JsonNode submayor = ok(motor.get("/api/reportes/submayor?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio
                + "&cuentaId=" + CUENTAS.get("135-139") + "&analisisTipo=cliente&analisisId=HB-2"));
        // The client sub-ledger goes +640.00 and then −640.00 through the counter-entry, ending at
        // 0.00; this holds only because the reversal keeps the analysis type and id.
        assertEquals("0.00", submayor.get(submayor.size() - 1).get("saldoAcumulado").asText());
    }

    @Test
    @Order(2)
    void patronesDelCatalogoYPropiosConAdjuntos() {
        String febrero = periodos.get("2").asText();
        JsonNode patrones = ok(motor.get("/api/patrones"));
        assertTrue(patrones.toString().contains("VENTA-CONTADO"), patrones.toString());
        // The catalog pattern is applied with just an amount: its first line hits cash 101-108 and
        // its second line credits the same 1200.00.
        String venta = ok(motor.post("/api/patrones/VENTA-CONTADO/aplicar", Map.of("entidadId", motor.entidad,
                "ejercicioId", ejercicio, "periodoId", febrero, "fecha", "2026-02-03", "monto", "1200.00",
                "origenModulo", "contabilidad"))).get("id").asText();
        JsonNode lineas = ok(motor.get("/api/comprobantes/" + venta + "/lineas"));
        assertEquals(CUENTAS.get("101-108"), lineas.get(0).get("cuentaId").asText());
        assertEquals("1200.00", lineas.get(1).get("credito").asText());
        ok(motor.post("/api/comprobantes/" + venta + "/asentar", Map.of("asentadoPor", "duena")));

        // Attachments travel as Base64 both ways; the content read back by attachment id must
        // decode to the exact original bytes.
        String adjunto = ok(motor.post("/api/comprobantes/" + venta + "/adjuntos", Map.of("nombreArchivo", "ticket.txt",
                "tipoContenido", "text/plain", "contenidoBase64", Base64.getEncoder().encodeToString("ticket 1".getBytes()),
                "subidoPor", "duena"))).get("id").asText();
        assertEquals("ticket.txt", ok(motor.get("/api/comprobantes/" + venta + "/adjuntos")).get(0).get("nombreArchivo").asText());
        assertEquals("ticket 1", new String(Base64.getDecoder().decode(
                ok(motor.get("/api/adjuntos/" + adjunto)).get("contenidoBase64").asText())));

        // A monthly recurring pattern of 500.00 that debits 822-824 and credits 109-119.
        String alquiler = ok(motor.post("/api/patrones-propios", Map.of("entidadId", motor.entidad, "codigo", "ALQ",
                "nombre", "Alquiler del local", "cuentaDebitoId", CUENTAS.get("822-824"),
                "cuentaCreditoId", CUENTAS.get("109-119"), "monto", "500.00", "recurrente", true,
                "frecuencia", "mensual", "diaGeneracion", 5))).get("id").asText();
        assertEquals("500.00", ok(motor.get("/api/patrones-propios?entidadId=" + motor.entidad)).get(0).get("monto").asText());
        Map<String, String> generar = Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio, "periodoId", febrero,
                "fecha", "2026-02-05", "generadoPor", "duena");
        // Generating for February posts the voucher directly, so its state is `asentado` rather
        // than draft.
        JsonNode generado = ok(motor.post("/api/patrones-propios/" + alquiler + "/generar", generar));
        assertEquals("asentado", ok(motor.get("/api/comprobantes/" + generado.get("comprobanteId").asText()))
                .get("estado").asText());
        // Generar otra vez el mismo período devuelve el mismo comprobante.
        assertEquals(generado, ok(motor.post("/api/patrones-propios/" + alquiler + "/generar", generar)));
    }

    @Test
    @Order(3)
    void balanceDeComprobacionEnPantallaPdfYExcel() {
        // Only posted vouchers count, so the unbalanced March draft is left out. Total debits must
        // therefore equal total credits.
        JsonNode balance = ok(motor.get("/api/balance?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio));
        Map<String, JsonNode> porCodigo = new HashMap<>();
        java.math.BigDecimal debe = java.math.BigDecimal.ZERO;
        java.math.BigDecimal haber = java.math.BigDecimal.ZERO;
        for (JsonNode f : balance) {
            porCodigo.put(f.get("codigo").asText(), f);
            debe = debe.add(f.get("totalDebito").decimalValue());
            haber = haber.add(f.get("totalCredito").decimalValue());
        }
        assertEquals(0, debe.compareTo(haber));
        // 109-119: +10000 from the opening contribution, −300 for stationery, +300 from its
        // reversal, −500 for rent = 9500.00. 822-824: 300 − 300 + 500 = 500.00.
        assertEquals("9500.00", porCodigo.get("109-119").get("saldo").asText());
        assertEquals("10000.00", porCodigo.get("613-619").get("saldo").asText());
        assertEquals("500.00", porCodigo.get("822-824").get("saldo").asText());

        String consulta = "?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio;
        var pdf = motor.descargar("/api/balance/pdf" + consulta);
        assertEquals(200, pdf.statusCode());
        // Only the first five bytes are decoded, and they must start the standard PDF signature.
        assertTrue(new String(pdf.body(), 0, 5).startsWith("%PDF"));
        var excel = motor.descargar("/api/balance/excel" + consulta);
        assertEquals(200, excel.statusCode());
        // Only the first byte of the spreadsheet is checked.
        assertEquals('P', excel.body()[0]);
    }

    @Test
    @Order(4)
    void cierreYReaperturaDeUnPeriodo() {
        String enero = periodos.get("1").asText();
        // March still holds the "Mal sumado" draft from test 1, so closing it fails with 409 and a
        // message about drafts.
        MotorSabal.Respuesta conBorrador = motor.post("/api/periodos/" + periodos.get("3").asText() + "/cerrar",
                Map.of("cerradoPor", "duena"));
        assertEquals(409, conBorrador.estado());
        assertTrue(conBorrador.error().contains("borrador"), conBorrador.error());
        // El borrador que ya no se quiere se elimina (uno asentado no), y el período cierra.
        JsonNode borradores = ok(motor.get("/api/periodos/" + periodos.get("3").asText() + "/borradores"));
        assertEquals("Mal sumado", borradores.get(0).get("concepto").asText());
        // Deleting is allowed here because the voucher is still a draft; the posted "Tarde"
        // voucher at the end gets 409 for the same call.
        ok(motor.delete("/api/comprobantes/" + borradores.get(0).get("id").asText()));
        assertEquals(0, ok(motor.get("/api/periodos/" + periodos.get("3").asText() + "/borradores")).size());
        ok(motor.post("/api/periodos/" + periodos.get("3").asText() + "/cerrar", Map.of("cerradoPor", "duena")));
        ok(motor.post("/api/periodos/" + enero + "/cerrar", Map.of("cerradoPor", "duena")));
        // A draft can still be created in a closed January; only posting it is refused because the
        // period is closed.
        String tarde = ok(motor.post("/api/comprobantes", comprobante(enero, "2026-01-30", "Tarde",
                Map.of("101-108", "50.00"), Map.of("109-119", "50.00")))).get("id").asText();
        MotorSabal.Respuesta cerrado = motor.post("/api/comprobantes/" + tarde + "/asentar", Map.of("asentadoPor", "duena"));
        assertEquals(409, cerrado.estado());
        assertTrue(cerrado.error().contains("cerrado"), cerrado.error());
        // Reopening requires a reason: an empty `motivo` gives 400, a non-empty one reopens
        // January so "Tarde" can be posted. "Tarde" (50.00 from 109-119 to 101-108) feeds into the
        // 2027 opening balances.
        assertEquals(400, motor.post("/api/periodos/" + enero + "/reabrir", Map.of("motivo", "", "reabiertoPor", "duena")).estado());
        ok(motor.post("/api/periodos/" + enero + "/reabrir", Map.of("motivo", "Faltó un arqueo", "reabiertoPor", "duena")));
        ok(motor.post("/api/comprobantes/" + tarde + "/asentar", Map.of("asentadoPor", "duena")));
        assertEquals(409, motor.delete("/api/comprobantes/" + tarde).estado());
    }

    @Test
    void losRecurrentesDelDiaEntranEnUnPeriodoReabierto() throws Exception {
        // Uses its own fixture and engine, closed in `finally`, so the ordered tests' books are
        // untouched.
        Asientos a = new Asientos();
        try {
            MotorSabal m = a.motor;
            ok(m.post("/api/patrones-propios", Map.of("entidadId", m.entidad, "codigo", "ALQ", "nombre", "Alquiler",
                    "cuentaDebitoId", a.cuenta("822-824"), "cuentaCreditoId", a.cuenta("109-119"), "monto", "500.00",
                    "recurrente", true, "frecuencia", "mensual", "diaGeneracion", LocalDate.now().getDayOfMonth())));
            ok(m.post("/api/periodos/" + a.periodo + "/cerrar", Map.of("cerradoPor", "duena")));
            ok(m.post("/api/periodos/" + a.periodo + "/reabrir", Map.of("motivo", "Faltó un gasto", "reabiertoPor", "duena")));
            // The scheduled job is invoked directly through the Spring context instead of waiting
            // for its schedule; a 500.00 balance proves it posted into the period that was closed
            // and reopened.
            m.contexto.getBean(GeneradorAsientosRecurrentesJob.class).generarPatronesDelDia();
            assertTrue(ok(m.get("/api/balance?entidadId=" + m.entidad + "&ejercicioId=" + a.ejercicio)).toString()
                    .contains("\"saldo\":\"500.00\""));
        } finally {
            a.cerrar();
        }
    }

    @Test
    @Order(5)
    void cierreDelEjercicioConAperturaDelSiguiente() {
        String diciembre = periodos.get("12").asText();
        Map<String, String> cierre = Map.of("periodoDeCierreId", diciembre, "cerradoPor", "duena");
        // Closing 2026 requires the 2027 fiscal year to exist so the balances can be opened into
        // it; without it the call returns 409 naming 2027.
        MotorSabal.Respuesta sinSiguiente = motor.post("/api/ejercicios/" + ejercicio + "/cerrar", cierre);
        assertEquals(409, sinSiguiente.estado());
        assertTrue(sinSiguiente.error().contains("No existe el ejercicio 2027"), sinSiguiente.error());

        // Diciembre elegido en Libros; Sabal Base abre 2027 y lo deja activo, sin un período de 2026.
        Contexto.INSTANCIA.establecerEjercicio(ejercicio, "2026");
        Contexto.INSTANCIA.establecerPeriodo(diciembre, "12");
        JsonNode siguiente = ok(motor.post("/api/ejercicios", Map.of("entidadId", motor.entidad, "anio", 2027)));
        Contexto.INSTANCIA.establecerEjercicio(siguiente.get("ejercicioId").asText(), "2027");
        assertEquals("", Contexto.periodoIdActual());
        // A second 2027 for the same entity is refused with 409.
        assertEquals(409, motor.post("/api/ejercicios", Map.of("entidadId", motor.entidad, "anio", 2027)).estado());
        // Un gasto que termina el año con saldo acreedor se cancela por el debe.
        String reclasificacion = ok(motor.post("/api/comprobantes", comprobante(diciembre, "2026-12-10",
                "Impuesto reclasificado", Map.of("822-824", "50.00"), Map.of("850-864", "50.00")))).get("id").asText();
        ok(motor.post("/api/comprobantes/" + reclasificacion + "/asentar", Map.of("asentadoPor", "duena")));
        JsonNode cerrado = ok(motor.post("/api/ejercicios/" + ejercicio + "/cerrar", cierre));
        // Net result: 1200.00 from the cash sale pattern, −500.00 rent, with the 50.00 pair above
        // cancelling out = 700.00. The stationery and the client sale were reversed and count as
        // zero.
        assertEquals("700.00", cerrado.get("resultadoNeto").asText());
        // After closing, a second close and any reopening of a 2026 period are refused with 409.
        assertEquals(409, motor.post("/api/ejercicios/" + ejercicio + "/cerrar", cierre).estado());
        assertEquals(409, motor.post("/api/periodos/" + periodos.get("2").asText() + "/reabrir",
                Map.of("motivo", "Tarde", "reabiertoPor", "duena")).estado());

        // Cerrado el año, el resultado está en utilidades retenidas y el estado de situación sigue cuadrando.
        assertTrue(ok(motor.get("/api/reportes/estado-situacion?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio))
                .get("cuadra").asBoolean());
        Map<String, String> saldos2027 = new HashMap<>();
        for (JsonNode f : ok(motor.get("/api/balance?entidadId=" + motor.entidad + "&ejercicioId="
                + siguiente.get("ejercicioId").asText()))) {
            saldos2027.put(f.get("codigo").asText(), f.get("saldo").asText());
        }
        // Opening balances for 2027: cash 1200 + 50 = 1250.00, bank 9500 − 50 = 9450.00, capital
        // 10000.00 and the 700.00 result moved to 630-634. Assets of 10700 equal 10000 + 700; only
        // balance-sheet accounts carry over.
        assertEquals(Map.of("101-108", "1250.00", "109-119", "9450.00", "613-619", "10000.00", "630-634", "700.00"),
                saldos2027);
    }
}
