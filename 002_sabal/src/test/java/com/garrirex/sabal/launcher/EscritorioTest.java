package com.garrirex.sabal.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** El programa de escritorio arranca desde su main, con su motor en el 8477 y su carpeta de datos. */
class EscritorioTest {

    @Test
    void arrancaConSuMotorEnUnaCarpetaDeDatosNueva() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "hace falta una pantalla (Xvfb)");
        Path casa = Files.createTempDirectory("sabal-casa");
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process escritorio = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + casa, "-cp", classpath, MainEntryPoint.class.getName())
                .redirectErrorStream(true).redirectOutput(casa.resolve("salida.txt").toFile()).start();
        try {
            String estado = esperarMotor();
            assertEquals("{\"usuariosExisten\":false}", estado);
            Path datos = casa.resolve(".contabilidad-mipymes");
            assertTrue(Files.exists(datos.resolve("data.db")));
            assertTrue(Files.exists(datos.resolve("logs").resolve("servidor.log")));
        } finally {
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
