/*
 * Stand-in for the online QC (part record) service that the central server's QcOnline calls at
 * pra.production_url. A small local HTTP server on 127.0.0.1: it takes QcOnline's JSON request
 * ({"value": QC number, "type", "language", ...}) by POST and answers {"item": [entry]} with the
 * entry of its catalogue file whose key is the requested value, or {"item": []} when there is none.
 * The catalogue is a JSON object {"QC number": {"name", "description", "attributes": [{"id",
 * "name", "value"}]}}.
 *
 * Run: QcCatalogueServer PORT CATALOGUE.json
 */
package qcservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class QcCatalogueServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final JsonNode catalogue;

    private QcCatalogueServer(int port, Path catalogue) throws IOException {
        this.catalogue = JSON.readTree(catalogue.toFile());
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::answer);
    }

    public static QcCatalogueServer start(int port, Path catalogue) throws IOException {
        QcCatalogueServer qc = new QcCatalogueServer(port, catalogue);
        qc.server.start();
        return qc;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            body = "{}";
        } else {
            JsonNode request;
            try {
                request = JSON.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                request = null;
            }
            if (request == null || !request.hasNonNull("value")) {
                status = 400;
                body = "{}";
            } else {
                ObjectNode reply = JSON.createObjectNode();
                JsonNode entry = catalogue.get(request.get("value").asText());
                reply.putArray("item").addAll(entry == null ? JSON.createArrayNode() : JSON.createArrayNode().add(entry));
                body = JSON.writeValueAsString(reply);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        QcCatalogueServer qc = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("QC service stand-in on http://127.0.0.1:" + qc.port() + "/qc");
    }
}
