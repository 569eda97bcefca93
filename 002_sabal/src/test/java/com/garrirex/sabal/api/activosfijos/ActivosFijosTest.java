/*
 * Exercises the fixed-asset ledger end to end over HTTP against one engine, started once for the
 * whole class with a 2026 fiscal year, and posts every entry to its January period. The five tests
 * run in the declared order and share state. The asset ids captured in the first test are reused
 * by the second, and balances, reports and investment lists accumulate, so each later assertion
 * counts what earlier tests posted. Helpers build the request bodies (an asset registration and a
 * dated entry header) and read one account balance from the balance report. Reordering the tests
 * or running one alone breaks these expectations.
 */
package com.garrirex.sabal.api.activosfijos;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** El libro de activos fijos a través del motor, con los cuerpos que manda la pantalla Sabal Activos. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActivosFijosTest {

    /**
     * Started once in arrancar and closed in detener; every test talks to this same instance.
     */
    private static MotorSabal motor;
    private static String ejercicio;
    private static String enero;
    /**
     * Asset ids assigned in the first test. computadora is read again by the second test for the
     * rate adjustment and the disposal, so that test cannot run alone.
     */
    private static String camion;
    private static String computadora;

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        // ponerEnMarcha returns the new fiscal year id and a map of period ids keyed by month
        // number as text, so key "1" gives the January period.
        JsonNode puesta = motor.ponerEnMarcha(2026);
        ejercicio = puesta.get("ejercicioId").asText();
        enero = puesta.get("periodoIdPorMes").get("1").asText();
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    private static Map<String, Object> alta(String codigo, String valor, int meses, boolean noDeprecia) {
        // Map.of is immutable, so its entries are copied into a HashMap. This lets this method add
        // the location and lets callers add flags such as animalProductivo. Every asset is
        // registered on the same day, with the same asset and depreciation accounts, and is
        // located in Taller.
        Map<String, Object> a = new HashMap<>(Map.of("entidadId", motor.entidad, "codigoInterno", codigo,
                "descripcion", "Activo " + codigo, "cuentaActivoCodigo", "240-251",
                "cuentaDepreciacionCodigo", "375-388", "fechaAlta", "2026-01-02", "valorAdquisicion", valor,
                "vidaUtilMeses", meses, "noDeprecia", noDeprecia));
        a.put("ubicacion", "Taller");
        return a;
    }

    private static Map<String, String> asiento(String fecha) {
        // Returns an immutable map, so callers copy it into a HashMap before adding keys specific
        // to each endpoint.
        return Map.of("fecha", fecha, "ejercicioId", ejercicio, "periodoId", enero, "asentadoPor", "duena");
    }

    /**
     * Scans the balance report rows for the matching account code. An account with no row reads as
     * zero instead of failing, which the investment checks rely on once an account is emptied.
     */
    private static BigDecimal saldo(String codigo) {
        for (JsonNode s : ok(motor.get("/api/balance?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio))) {
            if (s.get("codigo").asText().equals(codigo)) {
                return new BigDecimal(s.get("saldo").asText());
            }
        }
        return BigDecimal.ZERO;
    }

    @Test
    @Order(1)
    void altaDepreciacionMensualYReportes() {
        camion = ok(motor.post("/api/activos-fijos", alta("AF-1", "12000.00", 60, false))).get("id").asText();
        computadora = ok(motor.post("/api/activos-fijos", alta("AF-2", "6000.00", 24, false))).get("id").asText();
        // A non-depreciating asset is accepted with zero months of useful life.
        ok(motor.post("/api/activos-fijos", alta("AF-3", "50000.00", 0, true)));
        Map<String, Object> vaca = alta("AF-V", "900.00", 0, false);
        vaca.put("animalProductivo", true);
        String animal = ok(motor.post("/api/activos-fijos", vaca)).get("id").asText();
        // This asset has the same zero useful life as the animal but is neither non-depreciating
        // nor an animal, so the test expects registration to be rejected with 400.
        assertEquals(400, motor.post("/api/activos-fijos", alta("AF-4", "100.00", 0, false)).estado());

        // The entry header is copied into a mutable map to add the entity and the expense account.
        // The same body is reused later for the animal value transfer.
        Map<String, String> depreciar = new HashMap<>(asiento("2026-01-31"));
        depreciar.putAll(Map.of("entidadId", motor.entidad, "cuentaGastoCodigo", "822-824"));
        JsonNode resultado = ok(motor.post("/api/activos-fijos/depreciar", depreciar));
        // 12000 / 60 = 200.00 (con la tasa a seis decimales, 200.004 redondea a 200.00) y 6000 / 24 = 250.00.
        assertEquals(0, new BigDecimal("450.00").compareTo(new BigDecimal(resultado.get("totalDepreciacion").asText())));
        // Only the truck and the computer are depreciated; the non-depreciating asset and the
        // animal are skipped.
        assertEquals(2, resultado.get("activosDepreciados").asInt());
        // The expense account and the accumulated depreciation account both hold the 450.00 total
        // after this single run.
        assertEquals(0, new BigDecimal("450.00").compareTo(saldo("822-824")));
        assertEquals(0, new BigDecimal("450.00").compareTo(saldo("375-388")));
        // The truck's own accumulated depreciation equals its one month, 200.00.
        assertEquals(0, new BigDecimal("200.00").compareTo(new BigDecimal(ok(motor.get(
                "/api/activos-fijos/" + camion + "/depreciacion-acumulada")).get("depreciacionAcumulada").asText())));

        // alta gives every asset the location Taller, so the four accepted assets match this
        // filter and none match another location.
        assertEquals(4, ok(motor.get("/api/activos-fijos/reportes/inventario?entidadId=" + motor.entidad
                + "&ubicacion=Taller")).size());
        assertEquals(0, ok(motor.get("/api/activos-fijos/reportes/inventario?entidadId=" + motor.entidad
                + "&ubicacion=Oficina")).size());
        // El terreno y el animal no se deprecian mes a mes ni figuran en el reporte de depreciación.
        assertEquals(2, ok(motor.get("/api/activos-fijos/reportes/depreciacion?entidadId=" + motor.entidad)).size());
        // Al final de su vida el animal traslada su valor al gasto de una vez.
        String traslado = "/api/activos-fijos/" + animal + "/trasladar-valor-animal-productivo";
        ok(motor.post(traslado, depreciar));
        // The expense account goes from 450.00 to 1350.00, adding the animal's full 900.00 value
        // in one step.
        assertEquals(0, new BigDecimal("1350.00").compareTo(saldo("822-824")));
        // A second transfer for the same animal is answered with 409.
        assertEquals(409, motor.post(traslado, depreciar).estado());
    }

    @Test
    @Order(2)
    void ajusteDeTasaYBajaConValorResidual() {
        Map<String, Object> ajuste = new HashMap<>(asiento("2026-01-31"));
        ajuste.putAll(Map.of("nuevaVidaUtilMeses", 12, "cuentaGastoCodigo", "822-824"));
        // Con 12 meses la acumulada de un mes debería ser 500.00: se ajustan 250.00 más.
        ok(motor.post("/api/activos-fijos/" + computadora + "/ajustar-tasa", ajuste));
        // The value is compared as exact text, so the two-decimal scale is part of the
        // expectation.
        assertEquals("500.00", ok(motor.get("/api/activos-fijos/" + computadora + "/depreciacion-acumulada"))
                .get("depreciacionAcumulada").asText());

        Map<String, Object> baja = new HashMap<>(asiento("2026-01-31"));
        baja.putAll(Map.of("tipoBaja", "venta", "cuentaValorResidualCodigo", "845-848"));
        // A disposal by sale posts the remaining book value to the residual-value account and
        // returns a voucher with a positive number.
        JsonNode r = ok(motor.post("/api/activos-fijos/" + computadora + "/baja", baja));
        assertTrue(r.get("numero").asLong() > 0, r.toString());
        // The 6000.00 acquisition value minus the 500.00 accumulated after the rate adjustment
        // leaves 5500.00.
        assertEquals(0, new BigDecimal("5500.00").compareTo(saldo("845-848")));
        // Disposing of the same asset again returns 409, with a message saying it is already
        // disposed.
        MotorSabal.Respuesta otra = motor.post("/api/activos-fijos/" + computadora + "/baja", baja);
        assertEquals(409, otra.estado());
        assertTrue(otra.error().contains("ya está dado de baja"), otra.error());

        // The movements report covers all assets of the entity and is expected to include the
        // disposal with its date.
        JsonNode movimientos = ok(motor.get("/api/activos-fijos/reportes/movimientos?entidadId=" + motor.entidad));
        assertEquals(5, movimientos.size());
        assertTrue(movimientos.toString().contains("\"tipo\":\"baja\",\"fecha\":\"2026-01-31\""), movimientos.toString());
        // After the disposal, every asset in the inventory reads as active except the computer.
        for (JsonNode a : ok(motor.get("/api/activos-fijos/reportes/inventario?entidadId=" + motor.entidad))) {
            assertEquals(!a.get("id").asText().equals(computadora), a.get("activo").asBoolean());
        }
    }

    @Test
    @Order(3)
    void cargaInicialConDepreciacionPrevia() {
        String consulta = "/api/activos-fijos/carga-inicial/estado?entidadId=" + motor.entidad;
        // Before any initial load, the status query reports sin_iniciar.
        assertEquals("sin_iniciar", ok(motor.get(consulta)).get("estado").asText());
        Map<String, Object> previa = new HashMap<>();
        // The initial-load body nests a normal registration under alta and adds the depreciation
        // carried from before. Setting it to the full 3000.00 value makes the asset fully
        // depreciated at once.
        previa.put("alta", alta("AF-0", "3000.00", 36, false));
        previa.put("depreciacionAcumuladaInicial", "3000.00");
        String viejo = ok(motor.post("/api/activos-fijos/carga-inicial/activo", previa)).get("id").asText();
        JsonNode depreciados = ok(motor.get("/api/activos-fijos/reportes/totalmente-depreciados?entidadId="
                + motor.entidad));
        // El activo de carga inicial y el animal ya trasladado, los dos aún en uso.
        assertEquals(2, depreciados.size());
        assertTrue(depreciados.toString().contains(viejo), depreciados.toString());
        // Start takes its parameters in the query string with an empty body; afterwards the status
        // reads procesando.
        ok(motor.post("/api/activos-fijos/carga-inicial/iniciar?entidadId=" + motor.entidad + "&periodoId=" + enero
                + "&iniciadoPor=duena", Map.of()));
        assertEquals("procesando", ok(motor.get(consulta)).get("estado").asText());
    }

    @Test
    @Order(4)
    void inversionEnProcesoHastaElActivoFijo() {
        // Opens a work in progress under the investment account, with its own subaccount.
        String obra = ok(motor.post("/api/activos-fijos/inversiones-en-proceso", Map.of("entidadId", motor.entidad,
                "descripcion", "Nave de secado", "cuentaCodigo", "265-279", "subcuentaCodigo", "0001",
                "fechaInicio", "2026-01-05"))).get("id").asText();
        // Two material costs charged against the counter account add up to 1000.00 + 500.50 =
        // 1500.50, both on the project and on the investment account balance.
        for (String importe : new String[] {"1000.00", "500.50"}) {
            Map<String, String> gasto = new HashMap<>(asiento("2026-01-20"));
            gasto.putAll(Map.of("tipo", "materiales", "importe", importe, "cuentaContrapartidaCodigo", "101-108"));
            ok(motor.post("/api/activos-fijos/inversiones-en-proceso/" + obra + "/gasto", gasto));
        }
        // This is the first project created in the class, so it sits at index 0 of the list.
        JsonNode lista = ok(motor.get("/api/activos-fijos/inversiones-en-proceso?entidadId=" + motor.entidad));
        assertEquals("1500.50", lista.get(0).get("costoAcumulado").asText());
        assertEquals(0, new BigDecimal("1500.50").compareTo(saldo("265-279")));

        Map<String, Object> traspaso = new HashMap<>(asiento("2026-01-31"));
        traspaso.putAll(Map.of("codigoInternoActivo", "AF-5", "descripcionActivo", "Nave de secado",
                "cuentaActivoDestinoCodigo", "240-251", "cuentaDepreciacionCodigo", "375-388", "vidaUtilMeses", 240));
        // The transfer turns the project into a fixed asset whose acquisition value is the
        // accumulated cost, and it returns the new asset id.
        String activo = ok(motor.post("/api/activos-fijos/inversiones-en-proceso/" + obra + "/traspaso", traspaso))
                .get("activoFijoId").asText();
        // The transfer empties the investment account, so its balance is back to zero.
        assertEquals(0, saldo("265-279").signum());
        JsonNode traspasada = ok(motor.get("/api/activos-fijos/inversiones-en-proceso?entidadId=" + motor.entidad)).get(0);
        assertEquals("traspasada", traspasada.get("estado").asText());
        assertEquals(activo, traspasada.get("activoFijoId").asText());
        assertTrue(ok(motor.get("/api/activos-fijos/reportes/inventario?entidadId=" + motor.entidad)).toString()
                .contains("\"valorAdquisicion\":\"1500.50\""));
        Map<String, String> otroGasto = new HashMap<>(asiento("2026-01-31"));
        otroGasto.putAll(Map.of("tipo", "materiales", "importe", "1.00", "cuentaContrapartidaCodigo", "101-108"));
        // A transferred project accepts no more costs and answers 409.
        assertEquals(409, motor.post("/api/activos-fijos/inversiones-en-proceso/" + obra + "/gasto", otroGasto).estado());
    }

    @Test
    @Order(5)
    void aperturaDeUnaInversionEnElEjercicioSiguiente() {
        // A second project, under a different subaccount of the same investment account.
        String obra = ok(motor.post("/api/activos-fijos/inversiones-en-proceso", Map.of("entidadId", motor.entidad,
                "descripcion", "Pozo", "cuentaCodigo", "265-279", "subcuentaCodigo", "0002",
                "fechaInicio", "2026-01-06"))).get("id").asText();
        Map<String, String> gasto = new HashMap<>(asiento("2026-01-20"));
        gasto.putAll(Map.of("tipo", "servicios", "importe", "800.00", "cuentaContrapartidaCodigo", "101-108"));
        ok(motor.post("/api/activos-fijos/inversiones-en-proceso/" + obra + "/gasto", gasto));
        String ruta = "/api/activos-fijos/inversiones-en-proceso/" + obra + "/apertura-ejercicio";
        // Opening succeeds once. Because the previous test left the investment account at zero,
        // its balance afterwards reflects only this project's 800.00.
        assertEquals(200, motor.post(ruta, asiento("2026-01-31")).estado());
        // Pasa la subcuenta y vuelve: la cuenta de inversión conserva su saldo.
        assertEquals(0, new BigDecimal("800.00").compareTo(saldo("265-279")));
        // A second opening of the same project is rejected with 409 and a non-empty message.
        MotorSabal.Respuesta repetida = motor.post(ruta, asiento("2026-01-31"));
        assertEquals(409, repetida.estado());
        assertFalse(repetida.error().isBlank());
    }
}
