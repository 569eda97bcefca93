/*
 * Runs the engine in the servidor profile against PostgreSQL and checks the books, invoicing and
 * the backup-restore cycle there. Connection settings come from environment variables with local
 * defaults. The test drops and recreates the sabal_test database through the maintenance database,
 * starts the engine on a temporary data directory, posts a voucher and an invoice, takes a pg_dump
 * backup and restores it on restart. The engine variable is replaced on restart, so the finally
 * block closes whichever instance is current.
 */
package com.garrirex.sabal.api.config;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * El motor solo con el perfil {@code servidor} sobre PostgreSQL (la base {@code sabal_test}, que la
 * prueba crea): puesta en marcha, un comprobante asentado y el balance, una factura, y un respaldo con
 * pg_dump que se restaura con pg_restore al arrancar de nuevo.
 */
class ServidorPostgresTest {

    /**
     * Read once when the class loads; each setting falls back to its default when the variable is
     * unset or blank.
     */
    private static final String HOST = entorno("PGHOST", "127.0.0.1");
    private static final String PUERTO = entorno("PGPORT", "5432");
    private static final String USUARIO = entorno("PGUSER", "postgres");
    private static final String CLAVE = entorno("PGPASSWORD", "postgres");

    private static String entorno(String nombre, String porDefecto) {
        String valor = System.getenv(nombre);
        return valor == null || valor.isBlank() ? porDefecto : valor;
    }

    @Test
    void librosFacturaYRespaldoEnElServidor() throws Exception {
        // Connects to the postgres database rather than sabal_test, because PostgreSQL will not
        // drop a database the session is connected to. WITH (FORCE) ends any other sessions still
        // using it.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PUERTO + "/postgres",
                USUARIO, CLAVE); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS sabal_test WITH (FORCE)");
            st.execute("CREATE DATABASE sabal_test");
        }
        Path datos = Files.createTempDirectory("sabal-servidor");
        // Port 0 lets the server pick a free port. The same array is reused on restart, so the
        // second instance points at the same database and data directory.
        String[] argumentos = {"--spring.profiles.active=servidor", "--server.port=0", "--server.address=127.0.0.1",
            "--SABAL_DB_HOST=" + HOST, "--SABAL_DB_PORT=" + PUERTO, "--SABAL_DB_NAME=sabal_test",
            "--SABAL_DB_USER=" + USUARIO, "--SABAL_DB_PASSWORD=" + CLAVE, "--SABAL_DATA_DIR=" + datos};
        MotorSabal motor = MotorSabal.servidor(datos, argumentos);
        try {
            JsonNode puesta = motor.ponerEnMarcha(2026);
            String ejercicio = puesta.get("ejercicioId").asText();
            String enero = puesta.get("periodoIdPorMes").get("1").asText();
            Map<String, String> cuentas = new HashMap<>();
            for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
                cuentas.put(c.get("codigo").asText(), c.get("id").asText());
            }
            // Sin licencia, también en el servidor: los 15 días de gracia.
            JsonNode licencia = ok(motor.get("/api/licencia/estado?entidadNombre=La%20Ceiba%20SRL"));
            assertEquals("sin_licencia", licencia.get("motivo").asText());
            assertEquals(15, licencia.get("diasDeGraciaRestantes").asInt());

            String aporte = ok(motor.post("/api/comprobantes", Map.of("entidadId", motor.entidad,
                    "ejercicioId", ejercicio, "periodoId", enero, "fecha", "2026-01-10", "tipo", "diario",
                    "concepto", "Aporte inicial", "origenModulo", "contabilidad", "lineas", List.of(
                            Map.of("cuentaId", cuentas.get("109-119"), "debito", "10000.00", "credito", ""),
                            Map.of("cuentaId", cuentas.get("613-619"), "debito", "", "credito", "10000.00")))))
                    .get("id").asText();
            // The first voucher posted in the new books gets number 1.
            assertEquals(1, ok(motor.post("/api/comprobantes/" + aporte + "/asentar", Map.of("asentadoPor", "duena")))
                    .get("numero").asLong());

            String cliente = ok(motor.post("/api/clientes", Map.of("entidadId", motor.entidad,
                    "nombre", "Bodega La Esquina", "nit", "30099988877", "esPersonaJuridica", true))).get("id").asText();
            String factura = ok(motor.post("/api/facturas", Map.of("entidadId", motor.entidad, "clienteId", cliente,
                    "fecha", "2026-01-15", "lineas", List.of(Map.of("descripcion", "Asesoría", "cantidad", 2,
                            "precioUnitario", "150.00"))))).get("id").asText();
            // A tax rate of 0 keeps the invoice total at 2 × 150.00 = 300.00.
            JsonNode emitida = ok(motor.post("/api/facturas/" + factura + "/emitir", Map.of("ejercicioId", ejercicio,
                    "periodoId", enero, "serie", "A", "tipoPago", "CONTADO", "asentadoPor", "duena",
                    "tasaImpuesto", "0")));
            assertEquals("emitida", ok(motor.get("/api/facturas/" + factura + "/estado")).get("estado").asText());
            assertEquals("asentado", ok(motor.get("/api/comprobantes/" + emitida.get("comprobanteId").asText()))
                    .get("estado").asText());
            // Expected balances are the 10000.00 contribution and the 300.00 invoice, which shows
            // on both 101-108 and 900-913.
            Map<String, String> saldos = saldos(motor, ejercicio);
            assertEquals("10000.00", saldos.get("109-119"));
            assertEquals("300.00", saldos.get("101-108"));
            assertEquals("300.00", saldos.get("900-913"));

            JsonNode respaldo = ok(motor.post("/api/respaldos", Map.of()));
            String nombre = respaldo.get("nombreArchivo").asText();
            // On this profile a backup has a .dump name and passes the integrity check right after
            // creation; the list then shows it first.
            assertTrue(nombre.endsWith(".dump") && respaldo.get("integro").asBoolean(), respaldo.toString());
            assertEquals(nombre, ok(motor.get("/api/respaldos")).get(0).get("nombreArchivo").asText());
            // A plain text file given a .dump name in the backups folder must be reported as not
            // intact.
            Files.writeString(datos.resolve("respaldos").resolve("roto.dump"), "no es un volcado");
            assertFalse(ok(motor.get("/api/respaldos/roto.dump/integridad")).get("integro").asBoolean());

            // Una serie creada después del respaldo desaparece con la restauración del próximo arranque.
            Map<String, String> serie = Map.of("entidadId", motor.entidad, "tipoDocumento", "factura", "serie", "B");
            ok(motor.post("/api/series-documento", serie));
            // Preparing only marks the backup for restore; the restore itself happens on the next
            // start, which reiniciar triggers with the same arguments.
            ok(motor.post("/api/respaldos/" + nombre + "/preparar-restauracion", Map.of()));
            motor = motor.reiniciar(argumentos);
            // After the restart the marker file is gone and serie B, created after the backup, no
            // longer exists.
            assertFalse(Files.exists(datos.resolve("restaurar.pendiente")));
            assertFalse(ok(motor.get("/api/series-documento?entidadId=" + motor.entidad)).toString().contains("\"B\""));
            // Creating serie B again succeeds, and every balance matches the map taken before the
            // backup.
            ok(motor.post("/api/series-documento", serie));
            assertEquals(saldos, saldos(motor, ejercicio));
        } finally {
            motor.close();
        }
    }

    /**
     * Maps each account code to its balance text, so comparing two such maps checks both the
     * values and their scale.
     */
    private static Map<String, String> saldos(MotorSabal motor, String ejercicio) {
        Map<String, String> saldos = new HashMap<>();
        for (JsonNode f : ok(motor.get("/api/balance?entidadId=" + motor.entidad + "&ejercicioId=" + ejercicio))) {
            saldos.put(f.get("codigo").asText(), f.get("saldo").asText());
        }
        return saldos;
    }
}
