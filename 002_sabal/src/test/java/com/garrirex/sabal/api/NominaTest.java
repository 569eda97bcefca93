/*
 * Runs a full payroll cycle through the HTTP API on one shared `Asientos` fixture. It registers
 * two workers and loads payment concepts and withholding codes, then sets the year's rates. Next
 * it builds the pre-payroll, reviews and accrues it, provisions vacations, closes it and pays it
 * from a cash box, and finally reads the annual tax summary. Every step is only accepted in order:
 * without the year's rates there is no pre-payroll, accrual needs review, payment needs closing,
 * and a second payment is refused. The expected voucher lines are derived from the two salaries,
 * 1000.00 and 800.00.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sabal Nómina: trabajadores, codificadores, tasas y el ciclo prenómina → revisión → devengo → cierre → pago. */
class NominaTest {

    /**
     * Fixture and engine shared by the class; created before the test and closed after it.
     */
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
    void cicloCompletoDeLaNomina() {
        // Rates and the tax summary are keyed by fiscal year, so the current year is used to match
        // the fixture's dates.
        int anio = LocalDate.now().getYear();
        String ana = ok(motor.post("/api/trabajadores", Map.of("entidadId", motor.entidad, "nombre", "Ana Pérez",
                "cargo", "Cocinera", "salarioBase", "1000.00", "fechaAlta", a.hoy, "tipoContrato", "indefinido")))
                .get("id").asText();
        ok(motor.post("/api/trabajadores", Map.of("entidadId", motor.entidad, "nombre", "Luis Gómez",
                "cargo", "Dependiente", "salarioBase", "800.00", "fechaAlta", a.hoy)));
        assertEquals(2, ok(motor.get("/api/trabajadores?entidadId=" + motor.entidad)).size());

        // The preloaded concepts plus the custom HORAS-EXTRA make five; `tipo` "bono" is not an
        // accepted concept type, so that request gets 400.
        ok(motor.post("/api/nomina/conceptos-pago/precargar?entidadId=" + motor.entidad, Map.of()));
        ok(motor.post("/api/nomina/conceptos-pago", Map.of("entidadId", motor.entidad, "codigo", "HORAS-EXTRA",
                "nombre", "Horas extra", "tipo", "devengo", "cuentaCodigo", "822-824")));
        assertEquals(5, ok(motor.get("/api/nomina/conceptos-pago?entidadId=" + motor.entidad)).size());
        assertEquals(400, motor.post("/api/nomina/conceptos-pago", Map.of("entidadId", motor.entidad,
                "codigo", "X", "nombre", "X", "tipo", "bono", "cuentaCodigo", "822-824")).estado());
        ok(motor.post("/api/nomina/retenciones-codificador/precargar?entidadId=" + motor.entidad, Map.of()));
        ok(motor.post("/api/nomina/retenciones-codificador", Map.of("entidadId", motor.entidad,
                "codigo", "CUOTA-SINDICAL", "nombre", "Cuota sindical")));
        assertEquals(5, ok(motor.get("/api/nomina/retenciones-codificador?entidadId=" + motor.entidad)).size());

        // Sin tasas del año no hay prenómina.
        Map<String, Object> prenomina = Map.of("entidadId", motor.entidad, "periodoId", a.periodo, "retenciones",
                List.of(Map.of("trabajadorId", ana, "codigoRetencion", "PENSION-ALIMENTICIA", "monto", "30.00")));
        assertEquals(409, motor.post("/api/nominas/prenomina", prenomina).estado());
        // Rates are percentages given as decimal strings: 12.5 % social security and 5 % workforce
        // tax paid by the employer, and 3 % personal income tax withheld from workers.
        ok(motor.post("/api/nomina/tasas", Map.of("anioFiscal", anio, "tasaSeguridadSocial", "12.5",
                "tasaFuerzaTrabajo", "5", "tasaIngresosPersonales", "3")));
        String nomina = ok(motor.post("/api/nominas/prenomina", prenomina)).get("id").asText();

        // 1800.00 de salarios: aporte patronal 12.5 % + 5 %, impuesto personal 3 % y 30.00 retenidos a Ana.
        JsonNode reporte = ok(motor.get("/api/nominas/" + nomina + "/reporte"));
        // 1800.00 × 12.5 % = 225.00 and × 5 % = 90.00. Net is 1800.00 − 54.00 (3 %) − 30.00 =
        // 1716.00. Ana's slip: 1000.00 − 30.00 − 30.00 = 940.00.
        assertEquals("225.00", reporte.get("totalContribucionSeguridadSocial").asText());
        assertEquals("90.00", reporte.get("totalImpuestoFuerzaTrabajo").asText());
        assertEquals("1716.00", reporte.get("totalNeto").asText());
        assertEquals("940.00", ok(motor.get("/api/nominas/" + nomina + "/volantes")).get(0).get("netoAPagar").asText());

        Map<String, String> devengo = Map.of("ejercicioId", a.ejercicio, "asentadoPor", "duena");
        // Accruing before `revisar` is refused with 409.
        assertEquals(409, motor.post("/api/nominas/" + nomina + "/devengar", devengo).estado());
        ok(motor.post("/api/nominas/" + nomina + "/revisar", Map.of()));
        JsonNode devengada = ok(motor.post("/api/nominas/" + nomina + "/devengar", devengo));
        // Salaries of 1800.00 and the employer's 315.00 (225 + 90) are expensed. The credits are
        // 315.00 to 440-449, net pay of 1716.00 to 455-459, and 84.00 withheld (54 + 30) to
        // 460-469, so both sides total 2115.00.
        assertEquals(List.of("822-824 D 1800.00", "822-824 D 315.00", "440-449 C 315.00", "455-459 C 1716.00",
                "460-469 C 84.00"), a.de(devengada.get("comprobanteId").asText()));
        // 1800.00 × 9.09 % = 163.62 debited to expense and credited to 492.
        JsonNode provision = ok(motor.post("/api/nominas/" + nomina + "/provisionar-vacaciones", Map.of(
                "porcentajeProvision", "9.09", "cuentaGastoCodigo", "822-824", "ejercicioId", a.ejercicio,
                "asentadoPor", "duena")));
        assertEquals(List.of("822-824 D 163.62", "492 C 163.62"), a.de(provision.get("comprobanteId").asText()));

        String caja = ok(motor.post("/api/cajas", Map.of("entidadId", motor.entidad, "codigo", "C1",
                "nombre", "Caja central", "cuentaCodigo", "101-108"))).get("id").asText();
        Map<String, String> pago = Map.of("cajaId", caja, "ejercicioId", a.ejercicio, "fecha", a.hoy, "asentadoPor", "duena");
        // Paying before `cerrar` is refused with 409; after payment, a repeat payment also gets
        // 409.
        assertEquals(409, motor.post("/api/nominas/" + nomina + "/pagar", pago).estado());
        ok(motor.post("/api/nominas/" + nomina + "/cerrar", Map.of()));
        JsonNode pagada = ok(motor.post("/api/nominas/" + nomina + "/pagar", pago));
        // Payment clears the net-pay liability of 1716.00 against the box's cash account, 101-108.
        assertEquals(List.of("455-459 D 1716.00", "101-108 C 1716.00"),
                a.de(pagada.get("egresoComprobanteId").asText()));
        assertEquals(409, motor.post("/api/nominas/" + nomina + "/pagar", pago).estado());

        JsonNode onat = ok(motor.get("/api/nomina/resumen-onat?entidadId=" + motor.entidad + "&anioFiscal=" + anio));
        // The tax summary adds up the whole year: 54.00 personal income tax and 225.00 social
        // security from this single payroll.
        assertEquals("54.00", onat.get("totalImpuestoIngresosPersonales").asText());
        assertEquals("225.00", onat.get("totalContribucionSeguridadSocial").asText());
    }
}
