package com.garrirex.sabal.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bitácora diagnóstica de la interfaz. Escribe a
 * {@code ~/.contabilidad-mipymes/logs/interfaz-yyyy-MM-dd.log} desde un hilo
 * dedicado que consume una cola.
 *
 * <p><b>Sin efecto sobre el funcionamiento</b>: cualquier fallo de escritura del
 * archivo se ignora en silencio (la escritura vive en un {@code try} interno, no en
 * quien llama). {@code ApiClient} la usa para registrar el código HTTP y la ruta de
 * cada error de la API, sin cambiar el mensaje que ve el operador.
 */
public final class RegistroDiagnostico {

    private static final DateTimeFormatter FORMATO_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Unbounded queue, so offer never rejects or blocks callers; lines pile up in memory if
     * writing stalls.
     */
    private static final BlockingQueue<String> COLA = new LinkedBlockingQueue<>();

    static {
        // A single consumer thread keeps the lines in the order they were queued.
        Thread hilo = new Thread(RegistroDiagnostico::procesarCola, "registro-diagnostico");
        // Daemon so the logger never keeps the JVM alive; lines still queued at exit are lost.
        hilo.setDaemon(true);
        hilo.start();
    }

    private RegistroDiagnostico() {
    }

    public static void registrar(String origen, String mensaje) {
        registrar(origen, mensaje, null);
    }

    /**
     * Registra un evento; si {@code causa} no es {@code null}, incluye su traza
     * completa de pila (incluidas las causas anidadas). Asíncrono (cola dedicada):
     * llamarlo desde el hilo de JavaFX no bloquea la interfaz.
     */
    public static void registrar(String origen, String mensaje, Throwable causa) {
        StringBuilder linea = new StringBuilder();
        // The timestamp is taken when the event is registered, not when it is written.
        linea.append(LocalDateTime.now().format(FORMATO_HORA))
                .append(" [").append(origen).append("] ").append(mensaje);
        if (causa != null) {
            agregarStackTrace(linea, causa);
        }
        // Enqueue only; the file I/O happens on the logger thread.
        COLA.offer(linea.toString());
    }

    private static void agregarStackTrace(StringBuilder linea, Throwable t) {
        linea.append(" -- ").append(t);
        for (StackTraceElement el : t.getStackTrace()) {
            linea.append("\n    en ").append(el);
        }
        // Walks the whole cause chain; a cycle in the causes would make this loop endlessly.
        for (Throwable causa = t.getCause(); causa != null; causa = causa.getCause()) {
            linea.append("\nCausado por: ").append(causa);
            for (StackTraceElement el : causa.getStackTrace()) {
                linea.append("\n    en ").append(el);
            }
        }
    }

    private static void procesarCola() {
        try {
            while (true) {
                // take blocks until a line arrives, so the thread is idle while the queue is
                // empty.
                escribir(COLA.take());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the thread; later lines are queued but never
            // written.
            Thread.currentThread().interrupt();
        }
    }

    private static void escribir(String linea) {
        try {
            // The directory is resolved on every line, so it is recreated if deleted while the
            // program runs.
            Path dir = Path.of(System.getProperty("user.home"),".contabilidad-mipymes", "logs");
            Files.createDirectories(dir);
            // The date is taken at write time, so lines queued just before midnight may land in
            // the next day's file.
            Path archivo = dir.resolve("interfaz-" + LocalDate.now() + ".log");
            // CREATE with APPEND opens the file or creates it, and never truncates earlier lines.
            Files.writeString(archivo, linea + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignorado) {
            // Los fallos de escritura de la bitácora se ignoran.
        }
    }
}
