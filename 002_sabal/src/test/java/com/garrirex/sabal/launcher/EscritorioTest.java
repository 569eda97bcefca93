/*
 * Launches the desktop program for real and checks two things. In a child JVM with a fresh
 * temporary home, its engine must answer on port 8477 and create its database and log. In this
 * JVM, the access window must ask about the setup assistant when an entity is chosen, and must not
 * ask again after it regains focus.
 */
package com.garrirex.sabal.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrirex.sabal.MotorSabal;
import com.garrirex.sabal.Pantallas;
import com.garrirex.sabal.desktop.ApiClient;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** El programa de escritorio arranca desde su main, con su motor en el 8477 y su carpeta de datos. */
class EscritorioTest {

    @Test
    void arrancaConSuMotorEnUnaCarpetaDeDatosNueva() throws Exception {
        // Skipped when there is no display.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "hace falta una pantalla (Xvfb)");
        Path casa = Files.createTempDirectory("sabal-casa");
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child gets the temporary folder as user.home, so it starts with no data folder.
        Process escritorio = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + casa, "-cp", classpath, MainEntryPoint.class.getName())
                .redirectErrorStream(true).redirectOutput(casa.resolve("salida.txt").toFile()).start();
        try {
            String estado = esperarMotor();
            // A brand-new data folder has no users yet.
            assertEquals("{\"usuariosExisten\":false}", estado);
            Path datos = casa.resolve(".contabilidad-mipymes");
            assertTrue(Files.exists(datos.resolve("data.db")));
            assertTrue(Files.exists(datos.resolve("logs").resolve("servidor.log")));
        } finally {
            // Stops the child, kills it if it has not exited within 20 s, then deletes the folder
            // tree, files before folders.
            escritorio.destroy();
            if (!escritorio.waitFor(20, TimeUnit.SECONDS)) {
                escritorio.destroyForcibly().waitFor();
            }
            try (Stream<Path> archivos = Files.walk(casa)) {
                for (Path p : archivos.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(p);
                }
            }
        }
    }

    @Test
    void laVentanaDeAccesoPreguntaPorElAsistenteSoloAlCambiarDeEntidad() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "hace falta una pantalla (Xvfb)");
        Pantallas.arrancar();
        try (MotorSabal motor = MotorSabal.arrancar()) {
            motor.ponerEnMarcha(2026);
            ApiClient api = new ApiClient(motor.base);
            // The client uses the in-process engine and its token rather than port 8477.
            api.establecerToken(motor.token);
            Stage ventana = Pantallas.en(() -> {
                Stage s = new Stage();
                new VentanaAcceso(api).mostrarEn(s, "Ventana de acceso");
                return s;
            });
            try {
                // The first ComboBox in the window is the entity selector.
                ComboBox<?> selector = Pantallas.en(() -> Pantallas.nodo(ventana.getScene().getRoot(), ComboBox.class, c -> true));
                // Elegirla abre la pregunta, que deja ocupado el hilo de JavaFX hasta responderla.
                Platform.runLater(() -> selector.getSelectionModel().select(0));
                DialogPane pregunta = Pantallas.dialogo(10);
                assertNotNull(pregunta, "elegida la entidad, se ofrece el asistente sin terminar");
                // Answering No declines the assistant and frees the JavaFX thread.
                Pantallas.responder(pregunta, ButtonType.NO);
                // Con el foco de vuelta, la ventana recarga el selector, con la misma entidad elegida.
                Pantallas.en(() -> {
                    ventana.requestFocus();
                    return null;
                });
                // After the refocus reload no second question may appear, since the chosen entity
                // did not change.
                assertNull(Pantallas.dialogo(3));
            } finally {
                Pantallas.en(() -> {
                    ventana.close();
                    return null;
                });
            }
        }
    }

    /**
     * Polls the fixed port 8477 up to 120 times, 500 ms apart, for 60 s in all; an IOException
     * means nothing is listening yet, and the first body received is returned whatever its status.
     */
    private static String esperarMotor() throws InterruptedException {
        HttpClient http = HttpClient.newHttpClient();
        HttpRequest pedido = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8477/api/auth/estado")).build();
        for (int intento = 0; intento < 120; intento++) {
            try {
                return http.send(pedido, HttpResponse.BodyHandlers.ofString()).body();
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("El motor del escritorio no respondió en 60 s");
    }
}
