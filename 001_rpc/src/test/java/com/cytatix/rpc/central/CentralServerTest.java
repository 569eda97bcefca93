package com.cytatix.rpc.central;

import com.cytatix.rpc.RpcInstall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import qcservice.QcCatalogueServer;

/**
 * The central server as it starts from its main class, on the Derby database the install helper
 * made, called over HTTP with Basic auth as its clients call it. The QC service is the stand-in
 * serving the catalogue under stubs/001_rpc/qc.
 */
@SpringBootTest(classes = RapidIDCentralServerApplication.class,
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class CentralServerTest {
    protected static final String ADMIN = RpcInstall.ADMIN_EMAIL;
    protected static final String ADMIN_PW = RpcInstall.ADMIN_PASSWORD;
    protected static final String SYNC = "syncUser@central.example";
    protected static final String SYNC_PW = "SYNC_USER_PASSWORD";
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final QcCatalogueServer QC;

    static {
        try {
            RpcInstall.ensureServed();
            QC = QcCatalogueServer.start(0, RpcInstall.home().resolve("../../../stubs/001_rpc/qc/catalogue.json"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void qcService(DynamicPropertyRegistry registry) {
        registry.add("pra.production_url", () -> "http://127.0.0.1:" + QC.port() + "/qc");
    }

    @LocalServerPort
    protected int port;

    protected record Reply(int status, String body) {
        public JsonNode json() throws Exception {
            return JSON.readTree(body);
        }
    }

    /** The CSRF token that a page of this server sends back with each call; null for a page of another site. */
    protected String xsrf = "token";

    /** One request to a path of this server or a full URL; body is sent as JSON unless it is a String already. */
    protected Reply call(String method, String path, String user, String password, Object body)
            throws Exception {
        String text = body == null ? "" : body instanceof String s ? s : JSON.writeValueAsString(body);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, text.isEmpty() ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(text));
        if (xsrf != null) {
            request.header("Cookie", "XSRF-TOKEN=" + xsrf).header("X-XSRF-TOKEN", xsrf);
        }
        if (user != null) {
            String basic = user + ":" + password;
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }

    protected Reply admin(String method, String path, Object body) throws Exception {
        return call(method, path, ADMIN, ADMIN_PW, body);
    }
}
