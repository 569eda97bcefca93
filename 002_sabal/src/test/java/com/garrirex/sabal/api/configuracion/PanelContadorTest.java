/*
 * Checks the accountant's multi-entity panel and the report template store over HTTP on a freshly
 * started engine. One draft voucher is created so the panel shows a pending document while the
 * books still balance. Templates are then created, listed, validated and deleted. Deleting goes
 * through a plain HTTP client built with the engine's base address, token and entity headers.
 */
package com.garrirex.sabal.api.configuracion;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** El panel multientidad del contador y su repositorio de plantillas de informes. */
class PanelContadorTest {

    @Test
    void panelConIndicadoresYPlantillasDeInformes() throws Exception {
        try (MotorSabal motor = MotorSabal.arrancar()) {
            JsonNode puesta = motor.ponerEnMarcha(2026);
            Map<String, String> cuentas = new HashMap<>();
            for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
                cuentas.put(c.get("codigo").asText(), c.get("id").asText());
            }
            // Un comprobante en borrador queda pendiente.
            ok(motor.post("/api/comprobantes", Map.of("entidadId", motor.entidad,
                    "ejercicioId", puesta.get("ejercicioId").asText(),
                    "periodoId", puesta.get("periodoIdPorMes").get("2").asText(), "fecha", "2026-02-03",
                    "tipo", "diario", "concepto", "Compra de útiles", "origenModulo", "contabilidad", "lineas", List.of(
                            Map.of("cuentaId", cuentas.get("822-824"), "debito", "80.00"),
                            Map.of("cuentaId", cuentas.get("101-108"), "credito", "80.00")))));
            JsonNode panel = ok(motor.get("/api/contador/panel"));
            // One engine with one entity gives one panel row.
            assertEquals(1, panel.size());
            JsonNode fila = panel.get(0);
            assertEquals(motor.entidad, fila.get("entidadId").asText());
            assertEquals("La Ceiba SRL", fila.get("nombre").asText());
            assertTrue(fila.get("tieneEjercicioAbierto").asBoolean());
            // The unposted draft is expected to leave the books balanced while counting as the
            // single pending document.
            assertTrue(fila.get("cuadra").asBoolean());
            assertEquals(1, fila.get("documentosPendientes").asInt());

            String ruta = "/api/contador/plantillas-reportes";
            // parametrosJson is sent as JSON text inside a string field and comes back unchanged.
            String mayor = ok(motor.post(ruta, Map.of("nombre", "Mayor de caja", "tipoReporte", "libro-mayor",
                    "parametrosJson", "{\"cuenta\":\"101-108\"}", "creadoPor", "duena"))).get("id").asText();
            ok(motor.post(ruta, Map.of("nombre", "Balance", "tipoReporte", "balance", "creadoPor", "duena")));
            // A blank name is rejected with 400.
            assertEquals(400, motor.post(ruta, Map.of("nombre", "", "tipoReporte", "balance")).estado());
            JsonNode plantillas = ok(motor.get(ruta));
            // Templates come back with Balance first, even though it was created second.
            assertEquals(List.of("Balance", "Mayor de caja"), List.of(plantillas.get(0).get("nombre").asText(),
                    plantillas.get(1).get("nombre").asText()));
            // A template created without parameters gets "{}".
            assertEquals("{}", plantillas.get(0).get("parametrosJson").asText());
            assertEquals("{\"cuenta\":\"101-108\"}", plantillas.get(1).get("parametrosJson").asText());

            // The first delete returns 200; deleting the same id again returns 400.
            assertEquals(200, borrar(motor, ruta + "/" + mayor));
            assertEquals(400, borrar(motor, ruta + "/" + mayor));
            assertEquals(1, ok(motor.get(ruta)).size());
            assertFalse(ok(motor.get(ruta)).toString().contains("Mayor de caja"));
        }
    }

    /** El escritorio no borra (su cliente no tiene DELETE): la API sí. */
    private static int borrar(MotorSabal motor, String ruta) throws Exception {
        // Builds the DELETE with the engine's base address, token and entity headers. The response
        // body is discarded and only the status code is returned.
        HttpRequest pedido = HttpRequest.newBuilder(URI.create(motor.base + ruta))
                .header("X-Sabal-Token", motor.token).header("X-Sabal-Entidad", motor.entidad).DELETE().build();
        return HttpClient.newHttpClient().send(pedido, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
