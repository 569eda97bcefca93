/*
 * Covers backups of the SQLite database: creating, listing and checking them, refusing to restore
 * a damaged copy, applying a prepared restore only at the next start, and the scheduled backup
 * with its retention settings. Each test starts its own engine. The restore test builds its engine
 * with an explicit data directory and database path, so the restarted engine reopens the same
 * files. Through the API a restore is only prepared, by writing a restaurar.pendiente file that
 * holds the backup's absolute path.
 */
package com.garrirex.sabal.api.configuracion;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Respaldos de la base SQLite desde la pestaña Respaldo de Sabal Base, y el respaldo programado. */
class RespaldosTest {

    @Test
    void crearListarVerificarYPrepararLaRestauracion() throws Exception {
        try (MotorSabal motor = MotorSabal.arrancar()) {
            motor.ponerEnMarcha(2026);
            // Right after setup no backups exist.
            assertEquals(0, ok(motor.get("/api/respaldos")).size());
            JsonNode creado = ok(motor.post("/api/respaldos", Map.of()));
            String nombre = creado.get("nombreArchivo").asText();
            assertTrue(creado.get("integro").asBoolean());
            assertTrue(creado.get("tamanoBytes").asLong() > 0);
            JsonNode lista = ok(motor.get("/api/respaldos"));
            assertEquals(nombre, lista.get(0).get("nombreArchivo").asText());
            assertFalse(lista.get(0).get("creadoEn").asText().isBlank());
            assertTrue(ok(motor.get("/api/respaldos/" + nombre + "/integridad")).get("integro").asBoolean());

            Path respaldos = motor.datos.resolve("respaldos");
            // Copies the fresh backup to roto.db, then overwrites 4096 bytes from offset 4096 with
            // zeros, so the copy is damaged inside while keeping its size.
            Files.write(respaldos.resolve("roto.db"), Files.readAllBytes(respaldos.resolve(nombre)), java.nio.file.StandardOpenOption.CREATE);
            try (var archivo = new java.io.RandomAccessFile(respaldos.resolve("roto.db").toFile(), "rw")) {
                archivo.seek(4096);
                archivo.write(new byte[4096]);
            }
            assertFalse(ok(motor.get("/api/respaldos/roto.db/integridad")).get("integro").asBoolean());
            // A damaged backup cannot be prepared for restore: the call returns 409 and no marker
            // file is written.
            MotorSabal.Respuesta roto = motor.post("/api/respaldos/roto.db/preparar-restauracion", Map.of());
            assertEquals(409, roto.estado());
            assertFalse(Files.exists(motor.datos.resolve("restaurar.pendiente")));
            // The live database file name is refused as a backup name, with 400.
            assertEquals(400, motor.get("/api/respaldos/data.db/integridad").estado());

            // The marker holds the absolute path of the chosen backup.
            ok(motor.post("/api/respaldos/" + nombre + "/preparar-restauracion", Map.of()));
            assertEquals(respaldos.resolve(nombre).toAbsolutePath().toString(),
                    Files.readString(motor.datos.resolve("restaurar.pendiente")));
        }
    }

    @Test
    void elMotorSoloAplicaLaRestauracionPreparadaAlArrancar() throws Exception {
        Path datos = Files.createTempDirectory("sabal-motor");
        // The database path points into the temporary directory, so the restarted engine opens the
        // same data.db.
        String[] argumentos = {"--server.port=0", "--server.address=127.0.0.1",
            "--contabilidad.datasource.path=" + datos.resolve("data.db")};
        MotorSabal motor = MotorSabal.servidor(datos, argumentos);
        try {
            motor.ponerEnMarcha(2026);
            String nombre = ok(motor.post("/api/respaldos", Map.of())).get("nombreArchivo").asText();
            // Una serie creada después del respaldo desaparece con la restauración del próximo arranque.
            ok(motor.post("/api/series-documento", Map.of("entidadId", motor.entidad, "tipoDocumento", "factura",
                    "serie", "B")));
            ok(motor.post("/api/respaldos/" + nombre + "/preparar-restauracion", Map.of()));
            // reiniciar returns a new engine, and the variable is replaced so the finally block
            // closes the current one.
            motor = motor.reiniciar(argumentos);
            assertFalse(Files.exists(datos.resolve("restaurar.pendiente")));
            // The marker is consumed at start and serie B is absent, which shows the backup was
            // applied.
            assertFalse(ok(motor.get("/api/series-documento?entidadId=" + motor.entidad)).toString().contains("\"B\""));
        } finally {
            motor.close();
        }
    }

    @Test
    void configuracionYRespaldoProgramadoConRetencion() throws Exception {
        try (MotorSabal motor = MotorSabal.arrancar()) {
            motor.ponerEnMarcha(2026);
            JsonNode porDefecto = ok(motor.get("/api/respaldos/configuracion"));
            assertTrue(porDefecto.get("habilitado").asBoolean());
            assertEquals(30, porDefecto.get("retencionDias").asInt());
            assertEquals(7, porDefecto.get("respaldosMinimosAMantener").asInt());
            // A retention of 0 days is rejected with 400.
            assertEquals(400, motor.put("/api/respaldos/configuracion", Map.of("habilitado", true,
                    "retencionDias", 0, "respaldosMinimosAMantener", 2)).estado());
            ok(motor.put("/api/respaldos/configuracion", Map.of("habilitado", true, "retencionDias", 10,
                    "respaldosMinimosAMantener", 2)));
            assertEquals(10, ok(motor.get("/api/respaldos/configuracion")).get("retencionDias").asInt());

            // Tres respaldos viejos: el programado agrega uno y conserva solo los dos más recientes.
            for (int i = 0; i < 3; i++) {
                String nombre = ok(motor.post("/api/respaldos", Map.of())).get("nombreArchivo").asText();
                // Setting the file time 20 days back puts these backups past the 10-day retention
                // but within the default of 30.
                Files.setLastModifiedTime(motor.datos.resolve("respaldos").resolve(nombre),
                        FileTime.from(Instant.now().minus(20, ChronoUnit.DAYS)));
            }
            // The service bean is called directly instead of waiting for its schedule.
            RespaldoProgramadoService programado = motor.contexto.getBean(RespaldoProgramadoService.class);
            programado.respaldarYDepurar();
            // Before the purge there are four backups, the three old ones plus the new one, and
            // only two are left.
            assertEquals(2, ok(motor.get("/api/respaldos")).size());

            ok(motor.put("/api/respaldos/configuracion", Map.of("habilitado", false, "retencionDias", 10,
                    "respaldosMinimosAMantener", 2)));
            // With scheduling disabled, a run leaves the count unchanged at two.
            programado.respaldarYDepurar();
            assertEquals(2, ok(motor.get("/api/respaldos")).size());
        }
    }
}
