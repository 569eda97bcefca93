/*
 * Exercises the financial statement, ledger, report template and partner distribution endpoints of
 * one running MotorSabal. The data is a 2026 fiscal year whose January period is seeded once in
 * arrancar with four posted vouchers: a 10000.00 contribution, a 3000.00 cash sale, a 1000.00
 * stationery expense on credit and a 2000.00 credit sale tagged to client CLI-1. The static fields
 * hand every test the engine, year, January period, the shared query string and the account map.
 * All expected figures are traced from those four vouchers. Tests share and change this state, so
 * their order is fixed by method name; the distribution test posts a January voucher and runs
 * after the statement, indicator and journal tests whose totals it would change.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Sabal Estados y la pestaña de socios de Sabal Libros, sobre un año con aporte, ventas y un gasto a crédito.
 * Por nombre: la distribución de utilidades ("socios...") asienta y va después de los estados que suma.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EstadosTest {

    private static MotorSabal motor;
    private static String ejercicio;
    private static String enero;
    private static String consulta;
    /**
     * Maps account code to account id and is filled once from /api/cuentas; linea and every
     * cuentaId parameter look codes up here, so a code missing from the chart yields null.
     */
    private static final Map<String, String> CUENTAS = new HashMap<>();

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        JsonNode puesta = motor.ponerEnMarcha(2026);
        ejercicio = puesta.get("ejercicioId").asText();
        enero = puesta.get("periodoIdPorMes").get("1").asText();
        // Built once so each report call appends only its own extra parameters, such as periodoId,
        // cuentaId or desde.
        consulta = "?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio;
        for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
            CUENTAS.put(c.get("codigo").asText(), c.get("id").asText());
        }
        // The seed behind every expected figure: assets 10000 + 3000 + 2000 = 15000, liabilities
        // 1000, sales 3000 + 2000 = 5000, result 5000 - 1000 = 4000, equity 10000 + 4000 = 14000.
        asentar("2026-01-02", "Aporte", linea("109-119", "10000.00", null), linea("613-619", null, "10000.00"));
        asentar("2026-01-10", "Venta al contado", linea("101-108", "3000.00", null), linea("900-913", null, "3000.00"));
        asentar("2026-01-15", "Papelería a crédito", linea("822-824", "1000.00", null), linea("405-415", null, "1000.00"));
        // Map.of is immutable, so the debit line is copied into a HashMap before adding the client
        // analysis fields that the submayor query filters on.
        Map<String, String> aCliente = new HashMap<>(linea("135-139", "2000.00", null));
        aCliente.putAll(Map.of("analisisTipo", "cliente", "analisisId", "CLI-1"));
        asentar("2026-01-20", "Venta a crédito", aCliente, linea("900-913", null, "2000.00"));
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    /**
     * Map.of rejects null values, so an absent side is sent as an empty string; an unknown account
     * code gives a null cuentaId and makes Map.of throw before any request is sent.
     */
    private static Map<String, String> linea(String cuenta, String debito, String credito) {
        return Map.of("cuentaId", CUENTAS.get(cuenta), "debito", debito == null ? "" : debito,
                "credito", credito == null ? "" : credito);
    }

    /**
     * Two requests per voucher: the create call returns the id that the asentar call then posts,
     * always in the January period and with type diario.
     */
    @SafeVarargs
    private static void asentar(String fecha, String concepto, Map<String, String>... lineas) {
        String id = ok(motor.post("/api/comprobantes", Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio,
                "periodoId", enero, "fecha", fecha, "tipo", "diario", "concepto", concepto,
                "origenModulo", "contabilidad", "lineas", List.of(lineas)))).get("id").asText();
        ok(motor.post("/api/comprobantes/" + id + "/asentar", Map.of("asentadoPor", "duena")));
    }

    /**
     * Flattens a report's lines into a label-to-value map; if two lines share a label, the later
     * value wins.
     */
    private static Map<String, String> valores(JsonNode reporte) {
        Map<String, String> valores = new HashMap<>();
        for (JsonNode l : reporte.get("lineas")) {
            valores.put(l.get("etiqueta").asText(), l.get("valor").asText());
        }
        return valores;
    }

    /**
     * Checks a download by its 200 status and its leading bytes: %PDF for a PDF, PK for the zip
     * container of an Excel file. ISO-8859-1 turns each byte into one char, so the prefix length
     * in chars equals its length in bytes; a body shorter than the prefix makes the String
     * constructor throw.
     */
    private void archivo(String ruta, String inicio) {
        HttpResponse<byte[]> r = motor.descargar(ruta);
        assertEquals(200, r.statusCode(), ruta);
        assertTrue(new String(r.body(), 0, inicio.length(), StandardCharsets.ISO_8859_1).equals(inicio), ruta);
    }

    @Test
    void estadosDeSituacionYResultadoCuadranYSeExportan() {
        JsonNode situacion = ok(motor.get("/api/reportes/estado-situacion" + consulta));
        Map<String, String> s = valores(situacion);
        // Balanced because assets of 15000 equal liabilities of 1000 plus equity of 14000.
        assertTrue(situacion.get("cuadra").asBoolean());
        assertEquals("15000.00", s.get("Total Activos Circulantes"));
        assertEquals("15000.00", s.get("TOTAL ACTIVOS"));
        assertEquals("1000.00", s.get("TOTAL PASIVOS"));
        assertEquals("4000.00", s.get("Resultado del período"));
        assertEquals("14000.00", s.get("TOTAL CAPITAL CONTABLE"));

        Map<String, String> r = valores(ok(motor.get("/api/reportes/estado-resultado" + consulta)));
        assertEquals("5000.00", r.get("Ventas Netas"));
        // The expense is reported as a negative amount, so the result is 5000.00 + (-1000.00) =
        // 4000.00.
        assertEquals("-1000.00", r.get("Gastos Generales y de Administración"));
        assertEquals("4000.00", r.get("RESULTADO DEL PERÍODO (999)"));

        for (String estado : List.of("estado-situacion", "estado-resultado")) {
            archivo("/api/reportes/" + estado + "/pdf" + consulta, "%PDF");
            archivo("/api/reportes/" + estado + "/excel" + consulta, "PK");
        }
    }

    @Test
    void comparativoEntreDosEjercicios() {
        // Runs first by name. The 2027 year it opens has no vouchers, so Ventas compares 5000.00
        // with 0.00, and variacion is A minus B.
        String siguiente = ok(motor.post("/api/ejercicios", Map.of("entidadId", motor.entidad, "anio", 2027)))
                .get("ejercicioId").asText();
        String pares = "?entidadId=" + motor.entidad + "&ejercicioIdA=" + ejercicio + "&ejercicioIdB=" + siguiente;
        JsonNode comparativo = ok(motor.get("/api/reportes/estado-resultado/comparativo" + pares));
        for (JsonNode l : comparativo.get("lineas")) {
            if (l.get("etiqueta").asText().equals("Ventas")) {
                assertEquals("5000.00", l.get("valorA").asText());
                assertEquals("0.00", l.get("valorB").asText());
                assertEquals("5000.00", l.get("variacion").asText());
            }
        }
        ok(motor.get("/api/reportes/estado-situacion/comparativo" + pares));
        for (String estado : List.of("estado-situacion", "estado-resultado")) {
            archivo("/api/reportes/" + estado + "/comparativo/pdf" + pares, "%PDF");
            archivo("/api/reportes/" + estado + "/comparativo/excel" + pares, "PK");
        }
    }

    @Test
    void indicadoresFinancieros() {
        JsonNode i = ok(motor.get("/api/reportes/indicadores" + consulta));
        // Ratios from the seed: current liquidity 15000 / 1000 = 15, compared as a BigDecimal so
        // the scale is ignored; debt 1000 / 15000 = 0.0667; return on equity 4000 / 14000 =
        // 0.2857.
        assertEquals(0, new BigDecimal("15").compareTo(i.get("liquidezCorriente").decimalValue()));
        assertEquals("0.0667", i.get("endeudamiento").asText());
        assertEquals("0.2857", i.get("rentabilidadSobrePatrimonio").asText());
        // The seed moves no inventory account, and the turnover comes back as null.
        assertTrue(i.get("rotacionInventario").isNull());
        // Receivables age: 2000 of 5000 in sales, times 365 days, gives 146.0.
        assertEquals("146.0", i.get("antiguedadCarteraDias").asText());
    }

    @Test
    void libroDiarioMayorYSubmayor() {
        JsonNode diario = ok(motor.get("/api/reportes/libro-diario" + consulta + "&periodoId=" + enero));
        // Four vouchers of two lines each give 8 journal lines; this test sorts before the
        // distribution test, whose voucher would add more.
        assertEquals(8, diario.size());
        assertEquals("Aporte", diario.get(0).get("concepto").asText());
        // The year's second period (index 1 of /api/periodos) holds no vouchers, so its journal is
        // empty.
        assertEquals(0, ok(motor.get("/api/reportes/libro-diario" + consulta + "&periodoId="
                + ok(motor.get("/api/periodos?ejercicioId=" + ejercicio)).get(1).get("id").asText())).size());

        String ventas = "&cuentaId=" + CUENTAS.get("900-913");
        JsonNode mayor = ok(motor.get("/api/reportes/libro-mayor" + consulta + ventas));
        // Running balance of the sales account: 3000.00 after the cash sale, then 5000.00 after
        // the credit sale.
        assertEquals(List.of("3000.00", "5000.00"), List.of(mayor.get(0).get("saldoAcumulado").asText(),
                mayor.get(1).get("saldoAcumulado").asText()));
        // From 2026-01-15 on, only the 2026-01-20 sale remains.
        assertEquals(1, ok(motor.get("/api/reportes/libro-mayor" + consulta + ventas + "&desde=2026-01-15")).size());

        // Only the receivable line tagged cliente CLI-1 matches, with its 2000.00.
        JsonNode submayor = ok(motor.get("/api/reportes/submayor" + consulta + "&cuentaId=" + CUENTAS.get("135-139")
                + "&analisisTipo=cliente&analisisId=CLI-1"));
        assertEquals(1, submayor.size());
        assertEquals("2000.00", submayor.get(0).get("saldoAcumulado").asText());

        archivo("/api/reportes/libro-diario/pdf" + consulta, "%PDF");
        archivo("/api/reportes/libro-diario/excel" + consulta, "PK");
        archivo("/api/reportes/libro-mayor/pdf" + consulta + ventas, "%PDF");
        archivo("/api/reportes/libro-mayor/excel" + consulta + ventas, "PK");
    }

    @Test
    void talonPropioConProformasYCsv() {
        List<Map<String, Object>> filas = new ArrayList<>();
        // F1 covers 101-119, so 3000 cash plus 10000 gives 13000. F2 is the 1000 credit balance of
        // 405-415, turned positive by signo -1. F3 = 13000 - 1000 = 12000.
        filas.add(Map.of("codigoFila", "F1", "orden", 1, "etiqueta", "Efectivo", "tipo", "cuentas", "cuentas", "101-119", "signo", 1));
        filas.add(Map.of("codigoFila", "F2", "orden", 2, "etiqueta", "Deudas", "tipo", "cuentas", "cuentas", "405-415", "signo", -1));
        filas.add(Map.of("codigoFila", "F3", "orden", 3, "etiqueta", "Neto", "tipo", "formula", "formula", "F1 - F2", "signo", 1));
        String talon = ok(motor.post("/api/talones", Map.of("entidadId", motor.entidad, "numero", "T-01",
                "titulo", "Liquidez", "clasificacion", "propio", "filas", filas))).get("id").asText();
        // Calculating against the year's query stores a proforma. Its id is the first listed for
        // the template and the key for the XML and text exports.
        JsonNode proforma = ok(motor.post("/api/talones/" + talon + "/calcular" + consulta, Map.of()));
        assertEquals(13000.0, proforma.get("lineas").get(0).get("valor").asDouble());
        assertEquals(1000.0, proforma.get("lineas").get(1).get("valor").asDouble());
        assertEquals(12000.0, proforma.get("lineas").get(2).get("valor").asDouble());

        String id = proforma.get("id").asText();
        assertEquals(id, ok(motor.get("/api/talones/" + talon + "/proformas")).get(0).get("id").asText());
        String xml = new String(motor.descargar("/api/talones/" + talon + "/proformas/" + id + "/xml").body(),
                StandardCharsets.UTF_8);
        assertTrue(xml.contains("<valor>12000.00</valor>"), xml);
        String texto = new String(motor.descargar("/api/talones/" + talon + "/proformas/" + id + "/texto").body(),
                StandardCharsets.UTF_8);
        assertTrue(texto.contains("Neto") && texto.contains("12000.00"), texto);

        String csv = new String(motor.descargar("/api/talones/" + talon + "/csv").body(), StandardCharsets.UTF_8);
        // The CSV columns are codigoFila;orden;etiqueta;tipo;cuentas;formula;signo, with cuentas
        // left empty on a formula row.
        assertTrue(csv.contains("F3;3;Neto;formula;;F1 - F2;1"), csv);
        // Importing the exported CSV as T-02 must rebuild a template that calculates the same
        // 12000 for row F3.
        String copia = ok(motor.post("/api/talones/importar-csv", Map.of("entidadId", motor.entidad, "numero", "T-02",
                "titulo", "Copia", "clasificacion", "propio", "csv", csv))).get("id").asText();
        assertEquals(12000.0, ok(motor.post("/api/talones/" + copia + "/calcular" + consulta, Map.of()))
                .get("lineas").get(2).get("valor").asDouble());
        // Row F1's formula refers to F2, a row that comes after it in the CSV, and the import is
        // expected to fail with 400.
        MotorSabal.Respuesta haciaAdelante = motor.post("/api/talones/importar-csv", Map.of("entidadId", motor.entidad,
                "numero", "T-03", "csv", "F1;1;Mal;formula;;F2;1\nF2;2;Otra;cuentas;101;;1"));
        assertEquals(400, haciaAdelante.estado());
    }

    @Test
    void sociosYDistribucionDeUtilidades() throws Exception {
        // With only Ana's 60 percent registered, the distribution is refused with 409 and a
        // message naming the 60 total.
        ok(motor.post("/api/socios", Map.of("entidadId", motor.entidad, "nombre", "Ana", "nit", "1",
                "porcentajeParticipacion", new BigDecimal("60.00"))));
        Map<String, Object> distribucion = Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio,
                "montoADistribuir", "1000.00", "fecha", "2026-01-31", "periodoId", enero, "decididoPor", "duena");
        MotorSabal.Respuesta incompleto = motor.post("/api/distribuciones-utilidad", distribucion);
        assertEquals(409, incompleto.estado());
        assertTrue(incompleto.error().contains("suman 60"), incompleto.error());

        ok(motor.post("/api/socios", Map.of("entidadId", motor.entidad, "nombre", "Luis", "nit", "2",
                "porcentajeParticipacion", new BigDecimal("40.00"))));
        assertEquals(2, ok(motor.get("/api/socios?entidadId=" + motor.entidad)).size());
        // Once the shares reach 100, the same body succeeds: 1000.00 splits 60/40 into 600 and
        // 400. The voucher's first line is on 630-634 and its second on 417.
        JsonNode hecha = ok(motor.post("/api/distribuciones-utilidad", distribucion));
        JsonNode lineas = ok(motor.get("/api/comprobantes/" + hecha.get("comprobanteId").asText() + "/lineas"));
        assertEquals(CUENTAS.get("630-634"), lineas.get(0).get("cuentaId").asText());
        assertEquals(CUENTAS.get("417"), lineas.get(1).get("cuentaId").asText());
        List<String> montos = new ArrayList<>();
        // Per-partner amounts are read straight from distribuciones_utilidad_lineas, ordered by
        // partner name so Ana comes before Luis.
        try (Connection conn = motor.jdbc(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT s.nombre || '=' || l.monto FROM distribuciones_utilidad_lineas l "
                     + "JOIN socios s ON s.id = l.socio_id ORDER BY s.nombre")) {
            while (rs.next()) {
                montos.add(rs.getString(1));
            }
        }
        assertEquals(List.of("Ana=600", "Luis=400"), montos);
    }
}
