/*
 * Sends every GET, DELETE, POST and PUT through one path: build the request with a 15-second
 * timeout, add the context headers, then send it and parse the reply as a JSON tree in enviar.
 * Token, machine name and active entity are read as each request is built, so a later token or an
 * entity switch applies to the next call. HTTP errors, refused connections, I/O problems and
 * bodies that cannot be serialized reach the caller as ApiException after being logged to
 * RegistroDiagnostico.
 */
package com.garrirex.sabal.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Cliente HTTP de la interfaz hacia el servidor local de la aplicación.
 *
 * Envía automáticamente encabezados de contexto en cada solicitud:
 * <ul>
 *   <li>{@code X-Sabal-Token} — token de sesión, si existe.</li>
 *   <li>{@code X-Sabal-Maquina} — nombre del equipo cliente.</li>
 *   <li>{@code X-Sabal-Entidad} — UUID (string) de la entidad activa, si existe.</li>
 * </ul>
 *
 * Lee la entidad desde {@link Contexto} al preparar cada solicitud, para que un
 * cambio de entidad sea inmediato.
 */
public final class ApiClient {

    private final String baseUrl;
    /**
     * The 5-second limit covers only opening the connection; each request adds its own 15-second
     * limit for getting the response.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Resolved once when the client is built and sent unchanged in every request.
     */
    private final String maquina = nombreDeMaquina();
    /**
     * volatile so a token set on one thread is seen by requests built on another; null or blank
     * means no token header is sent.
     */
    private volatile String token;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void establecerToken(String token) {
        this.token = token;
    }

    public boolean tieneSesion() {
        return token != null && !token.isBlank();
    }

    public JsonNode get(String path) {
        // The path is appended verbatim to baseUrl, as in /api/licencia/huella; a malformed result
        // makes URI.create throw IllegalArgumentException before any ApiException handling.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(15)).GET();
        agregarEncabezados(builder);
        return enviar(builder.build());
    }

    public JsonNode delete(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(15)).DELETE();
        agregarEncabezados(builder);
        return enviar(builder.build());
    }

    public JsonNode post(String path, Object cuerpo) {
        try {
            // Only this serialization can throw the IOException caught below, because enviar
            // already turns its own failures into the unchecked ApiException.
            String json = mapper.writeValueAsString(cuerpo);
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json));
            agregarEncabezados(builder);
            return enviar(builder.build());
        } catch (IOException e) {
            RegistroDiagnostico.registrar("ApiClient", "No se pudo serializar la solicitud a " + path, e);
            throw new ApiException("No se pudo preparar la solicitud: " + e.getMessage());
        }
    }

    public JsonNode put(String path, Object cuerpo) {
        try {
            String json = mapper.writeValueAsString(cuerpo);
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(json));
            agregarEncabezados(builder);
            return enviar(builder.build());
        } catch (IOException e) {
            RegistroDiagnostico.registrar("ApiClient", "No se pudo serializar la solicitud a " + path, e);
            throw new ApiException("No se pudo preparar la solicitud: " + e.getMessage());
        }
    }

    private void agregarEncabezados(HttpRequest.Builder builder) {
        if (token != null && !token.isBlank()) {
            builder.header("X-Sabal-Token", token);
        }
        builder.header("X-Sabal-Maquina", maquina);
        // Read from Contexto on every request; Contexto starts with an empty id, so no entity
        // header is sent until one is chosen.
        String entidadId = Contexto.entidadIdActual();
        if (entidadId != null && !entidadId.isBlank()) {
            builder.header("X-Sabal-Entidad", entidadId);
        }
    }

    /**
     * Identifica el equipo cliente en cada solicitud; "desconocida" si el nombre
     * del equipo no se puede resolver.
     */
    private static String nombreDeMaquina() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "desconocida";
        }
    }

    private JsonNode enviar(HttpRequest req) {
        String metodoYRuta = req.method() + " " + req.uri().getPath();
        try {
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            String cuerpo = resp.body();
            // An empty body becomes an empty object so the error check always has a node; a
            // non-JSON body makes readTree throw a Jackson IOException, which ends in the
            // communication error branch.
            JsonNode nodo = (cuerpo == null || cuerpo.isBlank())
                    ? mapper.createObjectNode()
                    : mapper.readTree(cuerpo);
            if (resp.statusCode() >= 400) {
                // Uses the server's error field as the message when present; a 404 with an empty
                // body yields Error HTTP 404.
                String mensaje = nodo.has("error") ? nodo.get("error").asText()
                        : "Error HTTP " + resp.statusCode();
                RegistroDiagnostico.registrar("ApiClient",
                        metodoYRuta + " -> " + resp.statusCode() + ": " + mensaje);
                throw new ApiException(mensaje);
            }
            return nodo;
        } catch (ApiException e) {
            throw e;
        } catch (ConnectException e) {
            RegistroDiagnostico.registrar("ApiClient", "No se pudo conectar (" + metodoYRuta + ")", e);
            throw new ApiException("No se pudo conectar con el servidor local. "
                    + "Verifique que la aplicación terminó de arrancar e inténtelo de nuevo en unos segundos.");
        } catch (IOException | InterruptedException e) {
            RegistroDiagnostico.registrar("ApiClient", "Error de comunicación (" + metodoYRuta + ")", e);
            throw new ApiException("Error de comunicación con el servidor: " + e.getMessage());
        }
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    /** Error de la API o de comunicación, con el mensaje listo para mostrar. */
    public static final class ApiException extends RuntimeException {
        public ApiException(String mensaje) {
            super(mensaje);
        }
    }
}
