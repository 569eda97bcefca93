/*
 * Launches the desktop main in a child JVM whose home is a temporary folder holding a
 * cliente.properties that points at a second in-process engine. A first engine prepares the local
 * data the way a previous session would leave it: a database with a restore pending, then
 * encrypted. The test passes once the remote engine sees the child's status request and the local
 * files are still untouched. Both engines close at the end of the try block, and the temporary
 * folder is always removed.
 */
package com.garrirex.sabal.launcher;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrirex.sabal.MotorSabal;
import com.garrirex.sabal.api.configuracion.CifradoBaseDeDatosEnReposo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.web.context.support.ServletRequestHandledEvent;

/**
 * El escritorio desde su main con {@code cliente.properties}: no levanta motor propio (ni el 8477) y
 * trabaja contra el servidor indicado. La base local queda como estaba: cifrada en reposo y con la
 * restauración que se preparó en la sesión anterior todavía pendiente.
 */
class ClienteRemotoTest {

    @Test
    void arrancaContraElServidorSinDescifrarNiRestaurarLaBaseLocal() throws Exception {
        // Skipped when there is no display to open the window on.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "hace falta una pantalla (Xvfb)");
        Path casa = Files.createTempDirectory("sabal-casa");
        // The child gets this folder as user.home, so its data folder is this one.
        Path datos = Files.createDirectories(casa.resolve(".contabilidad-mipymes"));
        try (MotorSabal anterior = MotorSabal.arrancar(); MotorSabal servidor = MotorSabal.arrancar()) {
            // La sesión anterior: un respaldo y su restauración preparada.
            anterior.ponerEnMarcha(2026);
            // The backup plus its prepared restore leaves a restaurar.pendiente marker next to
            // data.db, and both are copied into the child's data folder.
            String respaldo = ok(anterior.post("/api/respaldos", Map.of())).get("nombreArchivo").asText();
            ok(anterior.post("/api/respaldos/" + respaldo + "/preparar-restauracion", Map.of()));
            Files.copy(anterior.datos.resolve("data.db"), datos.resolve("data.db"));
            Files.copy(anterior.datos.resolve("restaurar.pendiente"), datos.resolve("restaurar.pendiente"));
            // Al salir, el escritorio deja la base cifrada.
            CifradoBaseDeDatosEnReposo.cifrarSiExiste(datos);
            // Encryption removed the plain data.db, leaving only the encrypted copy.
            assertFalse(Files.exists(datos.resolve("data.db")));

            servidor.ponerEnMarcha(2026);
            Files.writeString(datos.resolve("cliente.properties"), "servidor.url=" + servidor.base + "\n");
            CountDownLatch consultado = new CountDownLatch(1);
            // The listener is registered before the child starts so its first status request
            // cannot be missed; the latch opens on /api/auth/estado.
            servidor.contexto.addApplicationListener((ApplicationListener<ServletRequestHandledEvent>) e -> {
                if (e.getRequestUrl().equals("/api/auth/estado")) {
                    consultado.countDown();
                }
            });

            // The Surefire property holds the test classpath when tests run under Surefire;
            // otherwise the JVM's own classpath is used.
            String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            Process escritorio = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Duser.home=" + casa, "-cp", classpath, MainEntryPoint.class.getName())
                    .redirectErrorStream(true).redirectOutput(casa.resolve("salida.txt").toFile()).start();
            try {
                // Waits up to 60 s for the remote status request.
                assertTrue(consultado.await(60, TimeUnit.SECONDS), "el escritorio no consultó al servidor remoto");
                assertTrue(Files.exists(datos.resolve("data.db.enc")));
                assertFalse(Files.exists(datos.resolve("data.db")));
                assertTrue(Files.exists(datos.resolve("restaurar.pendiente")));
                // Sin motor embebido no hay registro del servidor local.
                assertFalse(Files.exists(datos.resolve("logs").resolve("servidor.log")));
            } finally {
                escritorio.destroy();
                // Gives the child 20 s to exit after a normal stop request, then kills it.
                if (!escritorio.waitFor(20, TimeUnit.SECONDS)) {
                    escritorio.destroyForcibly().waitFor();
                }
            }
        } finally {
            // Reverse order deletes files before the folders that contain them.
            try (Stream<Path> archivos = Files.walk(casa)) {
                for (Path p : archivos.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(p);
                }
            }
        }
    }
}
