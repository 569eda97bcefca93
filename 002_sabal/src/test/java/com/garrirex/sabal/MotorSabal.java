/*
 * Test harness that starts the Spring Boot application in the test process, backed by a SQLite
 * file in a data folder. It talks to the engine over the JDK HTTP client, adding a fixed machine
 * header and the session token and entity id once they are set. `arrancar` creates a temporary
 * folder and starts on a free port. `ponerEnMarcha` creates a user, logs in and sets up an entity,
 * storing the token and entity that every later request sends. `close` stops the context and then
 * deletes the folder.
 */
package com.garrirex.sabal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrirex.sabal.api.Aplicacion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * El motor tal como lo arranca {@code Launcher}, sobre una carpeta de datos nueva y un puerto libre,
 * con un cliente HTTP que manda los mismos encabezados que el escritorio.
 */
public final class MotorSabal implements AutoCloseable {

    /**
     * Shared by request serialization, response parsing and `ok`, so every test reads JSON the
     * same way.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A status code and the parsed body. The body is never null, because `enviar` replaces an
     * empty response with an empty object.
     */
    public record Respuesta(int estado, JsonNode cuerpo) {
        public String error() {
            // `path` gives a missing node when there is no "error" field, and `asText` then
            // returns an empty string instead of throwing.
            return cuerpo.path("error").asText();
        }
    }

    public final Path datos;
    public final ConfigurableApplicationContext contexto;
    public final String base;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Null until `ponerEnMarcha` logs in. While null, `enviar` leaves out the session header.
     */
    public String token;
    /**
     * Null until an entity is set up. After that every request made through `enviar` carries it.
     */
    public String entidad;

    private MotorSabal(Path datos) {
        // These values are default properties, so the `--server.port=0` argument takes precedence
        // over the 8477 listed here. Flyway is disabled, and the data source points at `data.db`
        // inside the folder.
        this(datos, new SpringApplicationBuilder(Aplicacion.class)
                .properties(Map.of(
                        "server.port", "8477",
                        "server.address", "127.0.0.1",
                        "spring.flyway.enabled", "false",
                        "spring.main.banner-mode", "off",
                        "contabilidad.datasource.path", datos.resolve("data.db").toString()))
                // Un puerto libre en lugar del 8477, para no chocar con un escritorio abierto.
                .run("--server.port=0"));
    }

    private MotorSabal(Path datos, ConfigurableApplicationContext contexto) {
        this.datos = datos;
        this.contexto = contexto;
        // With port 0 the server picks a port at startup; `local.server.port` holds the port it
        // actually bound, and it is read only after `run` returns.
        this.base = "http://127.0.0.1:" + contexto.getEnvironment().getProperty("local.server.port");
    }

    /** El motor solo, como lo arranca {@code Aplicacion.main} con esos argumentos; sus archivos van en {@code datos}. */
    public static MotorSabal servidor(Path datos, String... argumentos) {
        // Gets none of the default properties the private constructor sets, so the arguments must
        // supply everything the engine needs, including the data path if it should be `datos`.
        return new MotorSabal(datos, SpringApplication.run(Aplicacion.class, argumentos));
    }

    /** Cierra el motor solo y lo arranca otra vez sobre sus datos, con la misma sesión y entidad. */
    public MotorSabal reiniciar(String... argumentos) {
        // The old context is closed first so that its port and database file are free before the
        // new engine starts.
        contexto.close();
        MotorSabal otro = servidor(datos, argumentos);
        // Copying the token assumes the restarted engine still accepts the session that was stored
        // in the same data folder.
        otro.token = token;
        otro.entidad = entidad;
        return otro;
    }

    public static MotorSabal arrancar() {
        try {
            // Each call gets its own temporary folder, which `close` deletes later.
            return new MotorSabal(Files.createTempDirectory("sabal-prueba"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Primer usuario, sesión, entidad puesta en marcha en el año dado y rol de propietario. */
    public JsonNode ponerEnMarcha(int anio) {
        // The steps must run in this order: the user exists before login, the login sets `token`
        // before the entity is created, and the role needs both the user id and the entity id.
        String usuario = ok(post("/api/usuarios", Map.of("nombreUsuario", "duena", "nombreCompleto", "Dueña",
                "contrasena", "Clave-segura-1", "requiereCambioClave", false))).get("id").asText();
        token = ok(post("/api/auth/login", Map.of("nombreUsuario", "duena", "contrasena", "Clave-segura-1",
                "maquina", "prueba"))).get("token").asText();
        JsonNode puesta = ok(post("/api/entidades", Map.of("nombre", "La Ceiba SRL", "nit", "12345678901",
                "tipoEntidad", "mipyme", "anioEjercicio", anio)));
        entidad = puesta.get("entidadId").asText();
        ok(post("/api/usuarios/" + usuario + "/roles", Map.of("entidadId", entidad, "rol", "propietario")));
        return puesta;
    }

    public Respuesta get(String ruta) {
        return enviar(HttpRequest.newBuilder(URI.create(base + ruta)).GET());
    }

    public Respuesta post(String ruta, Object cuerpo) {
        return enviar(conCuerpo(ruta, cuerpo, "POST"));
    }

    public Respuesta put(String ruta, Object cuerpo) {
        return enviar(conCuerpo(ruta, cuerpo, "PUT"));
    }

    public Respuesta delete(String ruta) {
        return enviar(HttpRequest.newBuilder(URI.create(base + ruta)).DELETE());
    }

    /** El cuerpo tal cual (un PDF, una planilla), con los encabezados de sesión del escritorio. */
    public byte[] bytes(String ruta) throws IOException, InterruptedException {
        // Unlike `enviar`, this does not check the status and sends no machine header. The token
        // and entity are read as they stand.
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create(base + ruta)).header("X-Sabal-Token", token);
        return http.send(pedido.header("X-Sabal-Entidad", entidad).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * Sends the text exactly as given, without passing through Jackson, so a test can post JSON
     * that a map could not produce.
     */
    public Respuesta postTexto(String ruta, String cuerpo) {
        return enviar(HttpRequest.newBuilder(URI.create(base + ruta)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(cuerpo)));
    }

    /** Un archivo (PDF, Excel, XML, texto) tal como lo baja el escritorio. */
    public HttpResponse<byte[]> descargar(String ruta) {
        // Returns the whole response, so callers can check the status and headers as well as the
        // bytes.
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create(base + ruta)).GET()
                .header("X-Sabal-Token", token).header("X-Sabal-Entidad", entidad);
        try {
            return http.send(pedido.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so the test thread still sees that it
            // was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static JsonNode ok(Respuesta r) {
        // Only 200 counts as success. Any other status, including 201 or 204, fails the test and
        // shows the body.
        if (r.estado() != 200) {
            throw new AssertionError("HTTP " + r.estado() + ": " + r.cuerpo());
        }
        return r.cuerpo();
    }

    public Connection jdbc() throws SQLException {
        // Opens the same file the data source uses. The caller must close the connection, or
        // `close` may fail to delete the file.
        return DriverManager.getConnection("jdbc:sqlite:" + datos.resolve("data.db"));
    }

    private HttpRequest.Builder conCuerpo(String ruta, Object cuerpo, String metodo) {
        try {
            // The object is serialized with the shared mapper, so a `Map` or a record becomes its
            // JSON body.
            return HttpRequest.newBuilder(URI.create(base + ruta)).header("Content-Type", "application/json")
                    .method(metodo, HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(cuerpo)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Respuesta enviar(HttpRequest.Builder pedido) {
        // Every request carries the same machine name that `ponerEnMarcha` uses at login.
        pedido.header("X-Sabal-Maquina", "prueba");
        if (token != null) {
            pedido.header("X-Sabal-Token", token);
        }
        if (entidad != null) {
            pedido.header("X-Sabal-Entidad", entidad);
        }
        try {
            HttpResponse<String> r = http.send(pedido.build(), HttpResponse.BodyHandlers.ofString());
            // An empty body becomes an empty object, so `error()` and `ok()` never meet a null.
            return new Respuesta(r.statusCode(), r.body().isBlank() ? JSON.createObjectNode() : JSON.readTree(r.body()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The context is stopped before deleting anything, so the engine no longer holds the
        // database file open.
        contexto.close();
        try (Stream<Path> archivos = Files.walk(datos)) {
            // Reverse order lists files before the folders that contain them, so each folder is
            // empty by the time it is deleted.
            for (Path p : archivos.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
