/*
 * Checks that a period cannot be closed while transit account 290 holds a balance, and that it can
 * be closed once the balance is cleared. The test starts its own engine, maps account codes to ids
 * and posts 1500.00 into 290. It expects the close to fail with 409 naming the account, then posts
 * the reverse entry and closes successfully.
 */
package com.garrirex.sabal.api.activosfijos;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CuentasTransitoriasTest {

    @Test
    void unaCuentaTransitoriaConSaldoBloqueaElCierreHastaQueSeSalda() throws Exception {
        try (MotorSabal motor = MotorSabal.arrancar()) {
            JsonNode puesta = motor.ponerEnMarcha(2026);
            String ejercicio = puesta.get("ejercicioId").asText();
            String enero = puesta.get("periodoIdPorMes").get("1").asText();
            Map<String, String> cuentas = new java.util.HashMap<>();
            // Voucher lines reference accounts by id, so the chart's codes are mapped to ids
            // first.
            for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
                cuentas.put(c.get("codigo").asText(), c.get("id").asText());
            }
            asentar(motor, ejercicio, enero, cuentas.get("290"), cuentas.get("101-108"));

            MotorSabal.Respuesta cierre = motor.post("/api/periodos/" + enero + "/cerrar", Map.of("cerradoPor", "duena"));
            assertEquals(409, cierre.estado());
            assertTrue(cierre.error().contains("transitoria 290"), cierre.error());

            // The same amount with debit and credit swapped brings account 290 back to zero, which
            // lets the close go through.
            asentar(motor, ejercicio, enero, cuentas.get("101-108"), cuentas.get("290"));
            ok(motor.post("/api/periodos/" + enero + "/cerrar", Map.of("cerradoPor", "duena")));
        }
    }

    private static void asentar(MotorSabal motor, String ejercicio, String periodo, String debito, String credito) {
        // Builds a two-line voucher for 1500.00, with a debit on one account and a credit on the
        // other. The unused side of each line is left as an empty string.
        String id = ok(motor.post("/api/comprobantes", Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio,
                "periodoId", periodo, "fecha", "2026-01-15", "tipo", "diario", "concepto", "Activo recibido",
                "origenModulo", "contabilidad", "lineas", List.of(
                        Map.of("cuentaId", debito, "debito", "1500.00", "credito", ""),
                        Map.of("cuentaId", credito, "debito", "", "credito", "1500.00"))))).get("id").asText();
        // The voucher is posted in a separate call, using the id returned when it was created.
        ok(motor.post("/api/comprobantes/" + id + "/asentar", Map.of("asentadoPor", "duena")));
    }
}
