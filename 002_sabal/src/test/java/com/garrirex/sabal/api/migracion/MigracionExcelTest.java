/*
 * Checks the Excel migration endpoints with workbooks built in memory and sent as Base64, the way
 * the migration screen sends them. The class starts its own MotorSabal and sets up fiscal year
 * 2026. The saldos helper wraps a workbook in an opening-balance body for January, adding a manual
 * account map when one is given. The tests check what is posted and what is left for manual
 * mapping, then read the results back through the migration reports and the CSV exports of clients
 * and suppliers.
 */
package com.garrirex.sabal.api.migracion;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Migración desde libros de Excel hechos aquí, con el cuerpo que manda la pantalla Sabal Puente. */
class MigracionExcelTest {

    /**
     * Started in arrancar and closed in detener; both tests use it.
     */
    private static MotorSabal motor;
    /**
     * Reply of ponerEnMarcha, holding the fiscal year id and the period ids by month.
     */
    private static JsonNode puesta;

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        puesta = motor.ponerEnMarcha(2026);
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    /** Un libro de una hoja: la primera fila es el encabezado; los números van como celdas numéricas. */
    private static String libro(Object[]... filas) throws IOException {
        // Try-with-resources closes the workbook and the stream once the bytes are encoded.
        try (XSSFWorkbook libro = new XSSFWorkbook(); ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            Sheet hoja = libro.createSheet("Datos");
            // Array index i becomes sheet row i, so the header sits at row 0 and data starts at
            // row 1.
            for (int i = 0; i < filas.length; i++) {
                Row fila = hoja.createRow(i);
                for (int j = 0; j < filas[i].length; j++) {
                    Object valor = filas[i][j];
                    // Numbers become numeric cells through doubleValue, so a long such as
                    // 80012345678 is stored as a double; it stays exact because it is below 2^53.
                    if (valor instanceof Number n) {
                        fila.createCell(j).setCellValue(n.doubleValue());
                    } else if (valor instanceof Boolean b) {
                        fila.createCell(j).setCellValue(b);
                    } else if (valor != null) {
                        fila.createCell(j).setCellValue(valor.toString());
                    }
                }
            }
            libro.write(salida);
            // Base64 text of the .xlsx bytes, the form archivoBase64 takes.
            return Base64.getEncoder().encodeToString(salida.toByteArray());
        }
    }

    /**
     * Builds an opening-balance body for 2026, January, dated 2026-01-01. The map is copied into a
     * HashMap because Map.of is immutable and mapeoManual is added only when given.
     */
    private static Map<String, Object> saldos(String archivo, Map<String, String> mapeo) {
        Map<String, Object> s = new HashMap<>(Map.of("entidadId", motor.entidad,
                "ejercicioId", puesta.get("ejercicioId").asText(),
                "periodoId", puesta.get("periodoIdPorMes").get("1").asText(), "archivoBase64", archivo,
                "fecha", "2026-01-01", "importadoPor", "duena"));
        if (mapeo != null) {
            s.put("mapeoManual", mapeo);
        }
        return s;
    }

    @Test
    void saldosInicialesConUnaCuentaSinEquivalenteYLuegoMapeada() throws Exception {
        // Debits 2500.5 + 1000.00 + 499.5 = 4000 match the 4000 credit; the 110 amount is sent as
        // text, the others as numeric cells.
        String archivo = libro(new Object[] {"Código", "Débito", "Crédito"},
                new Object[] {"101-108", 2500.5, null},
                new Object[] {"110", "1000.00", null},
                new Object[] {"1999", 499.5, null},
                new Object[] {"613-619", null, 4000});
        // Code 1999 matches no account, so nothing is posted and its row comes back for manual
        // mapping.
        JsonNode pendiente = ok(motor.post("/api/migracion/saldos-iniciales", saldos(archivo, null)));
        assertTrue(pendiente.get("comprobanteId").isNull());
        assertEquals(1, pendiente.get("pendientesDeMapeoManual").size());
        JsonNode fila = pendiente.get("pendientesDeMapeoManual").get(0);
        // Row 3 counts the header as 0, followed by 101-108, 110 and 1999.
        assertEquals(3, fila.get("fila").asInt());
        assertEquals("1999", fila.get("codigoOrigen").asText());
        assertTrue(fila.get("sugerencias").size() > 0, fila.toString());

        String caja = null;
        // Finds the id of account 101-108 to map 1999 onto; if several match, the last one wins.
        for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
            if (c.get("codigo").asText().equals("101-108")) {
                caja = c.get("id").asText();
            }
        }
        // With 1999 mapped, all 4 rows post: 3 matched by code and 1 through the manual map.
        JsonNode migrado = ok(motor.post("/api/migracion/saldos-iniciales", saldos(archivo, Map.of("1999", caja))));
        assertFalse(migrado.get("comprobanteId").isNull());
        assertEquals(4, migrado.get("filasProcesadas").asInt());
        assertEquals(3, migrado.get("cuentasAutomaticas").asInt());
        assertEquals(1, migrado.get("cuentasManuales").asInt());
        assertEquals("4000.00", migrado.get("totalDebito").asText());
        assertEquals("apertura", ok(motor.get("/api/comprobantes/" + migrado.get("comprobanteId").asText()))
                .get("tipo").asText());

        // A debit of 10 against a credit of 9 is refused with 409.
        MotorSabal.Respuesta descuadre = motor.post("/api/migracion/saldos-iniciales", saldos(libro(
                new Object[] {"Código", "Débito", "Crédito"}, new Object[] {"101-108", 10, null},
                new Object[] {"613-619", null, 9}), null));
        assertEquals(409, descuadre.estado());
        assertTrue(descuadre.error().contains("no cuadran"), descuadre.error());
        // Bytes that are not a workbook give 400.
        assertEquals(400, motor.post("/api/migracion/saldos-iniciales", saldos(Base64.getEncoder()
                .encodeToString("no es excel".getBytes(StandardCharsets.UTF_8)), null)).estado());

        // El más reciente primero: la migración que asentó, luego la que quedó pendiente de mapeo.
        java.util.List<JsonNode> reportes = new java.util.ArrayList<>();
        // Keeps only opening-balance reports, since the other test adds reports of other types.
        ok(motor.get("/api/migracion/reportes?entidadId=" + motor.entidad)).forEach(r -> {
            if (r.get("tipo").asText().equals("saldos_iniciales")) {
                reportes.add(r);
            }
        });
        // The two refused posts add no report, which leaves the pending run and the posted one.
        assertEquals(2, reportes.size());
        assertEquals(migrado.get("comprobanteId").asText(), reportes.get(0).get("comprobanteId").asText());
        // The posted run needed a second attempt with the map, so it did not balance on the first.
        assertFalse(reportes.get(0).get("cuadroALaPrimera").asBoolean());
        assertTrue(reportes.get(1).get("comprobanteId").isNull());

        // Un saldo contrario (débito negativo) va al haber de su cuenta, y la apertura cuadra línea a línea.
        JsonNode contrario = ok(motor.post("/api/migracion/saldos-iniciales", saldos(libro(
                new Object[] {"Código", "Débito", "Crédito"}, new Object[] {"101-108", 150, null},
                new Object[] {"183", -20, null}, new Object[] {"613-619", null, 130}), null)));
        // 150 − 20 = 130 balances, giving one line per row.
        assertEquals(3, ok(motor.get("/api/comprobantes/" + contrario.get("comprobanteId").asText() + "/lineas")).size());
    }

    @Test
    void clientesYProveedores() throws Exception {
        // The third row has an empty name and is skipped, so 2 of 3 import; NIT arrives as a
        // numeric cell and as text, and the flag as a boolean cell and as text.
        String clientes = libro(new Object[] {"Nombre", "NIT", "EsPersonaJuridica"},
                new Object[] {"Cafetería El Sol", 80012345678L, true},
                new Object[] {"Juan Pérez", "79010112345", "false"},
                new Object[] {"", "1", "true"});
        assertEquals(2, ok(motor.post("/api/migracion/clientes", Map.of("entidadId", motor.entidad,
                "archivoBase64", clientes))).get("filasImportadas").asInt());
        // The client export comes back as Base64 CSV, decoded here as UTF-8.
        String csv = new String(Base64.getDecoder().decode(ok(motor.get("/api/codificadores/clientes/csv?entidadId="
                + motor.entidad)).get("contenidoCsvBase64").asText()), StandardCharsets.UTF_8);
        // Both NIT forms export as plain digits, and both flag forms as 1 or 0.
        assertTrue(csv.contains("Cafetería El Sol,80012345678,1"), csv);
        assertTrue(csv.contains("Juan Pérez,79010112345,0"), csv);

        // SubcuentaObligatoria is blank for one supplier and 0030 for the other, and both import.
        String proveedores = libro(new Object[] {"Nombre", "NIT", "SubcuentaObligatoria"},
                new Object[] {"Molinos del Centro", "30011122233", null},
                new Object[] {"Transportes Vía", "30044455566", "0030"});
        assertEquals(2, ok(motor.post("/api/migracion/proveedores", Map.of("entidadId", motor.entidad,
                "archivoBase64", proveedores))).get("filasImportadas").asInt());
        String csvProveedores = new String(Base64.getDecoder().decode(ok(motor.get(
                "/api/codificadores/proveedores/csv?entidadId=" + motor.entidad)).get("contenidoCsvBase64").asText()),
                StandardCharsets.UTF_8);
        assertTrue(csvProveedores.contains("Molinos del Centro,30011122233"), csvProveedores);
        // The supplier import is recorded as a migration report of type proveedores.
        assertTrue(ok(motor.get("/api/migracion/reportes?entidadId=" + motor.entidad)).toString()
                .contains("\"tipo\":\"proveedores\""));
    }
}
