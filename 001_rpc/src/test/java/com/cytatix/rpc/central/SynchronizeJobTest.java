/*
 * Exercises a client node's synchronization session against central from end to end.
 * registeredClient creates a licence through connect, then has the operator set its canSync flag.
 * sync posts the session calls with the clientId, plus either syncDate=0 for a start or the syncId
 * that start returned. upload sends a file as multipart form data to the load endpoints. A session
 * must be started first and its syncId passed on every later call; after complete or abort, calls
 * with that syncId answer 400. Only one session runs at a time across all clients.
 */
package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rpc.RpcInstall;
import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.SyncHistoryRepository;
import com.cytatix.rpc.central.db.SyncTableRepository;
import com.cytatix.rpc.central.sync.SyncStatus;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A client node's synchronization session, its licence gate and its single slot. */
class SynchronizeJobTest extends CentralServerTest {
    @Autowired
    ConnectionRepository connections;
    @Autowired
    SyncTableRepository syncTables;
    @Autowired
    ModuleRepository modules;
    @Autowired
    SyncHistoryRepository syncHistories;

    /**
     * The client id is sent as the host id, which ties the later sync calls to this licence. The
     * licence is found again through the admin list because connect answers only the flag, not the
     * licence id.
     */
    private UUID registeredClient(boolean canSync) throws Exception {
        UUID client = UUID.randomUUID();
        UUID key = UUID.randomUUID();
        call("POST", "/api/connect", SYNC, SYNC_PW, Map.of("licenseKey", key.toString(), "hostId", client.toString()));
        for (JsonNode licence : admin("GET", "/api/licenses", null).json()) {
            if (licence.get("licenseKey").asText().equals(key.toString())) {
                admin("PATCH", "/api/licenses/" + licence.get("id").asLong(), Map.of("canSync", canSync));
            }
        }
        return client;
    }

    /**
     * Without a syncId the call is a start and sends syncDate=0; with one it continues an existing
     * session. No body is sent.
     */
    private Reply sync(String endpoint, UUID client, String syncId) throws Exception {
        return call("POST", "/api/synchronize/" + endpoint + "?clientId=" + client
                + (syncId == null ? "&syncDate=0" : "&syncId=" + syncId), SYNC, SYNC_PW, null);
    }

    private Reply upload(String endpoint, String fileName, String content, UUID client, String syncId)
            throws Exception {
        // A random boundary keeps the delimiter out of the content. The part is named file and
        // carries the given file name, which matters because a later upload under the same name
        // replaces the earlier one.
        String boundary = "----rpc" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // Uses the JDK HTTP client directly, with the same Basic credentials for the sync account
        // and the same clientId and syncId query parameters as the other calls.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/synchronize/"
                        + endpoint + "?clientId=" + client + "&syncId=" + syncId))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (SYNC + ":" + SYNC_PW).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }

    @Test
    void clientSynchronizesItsTreeAndConnections() throws Exception {
        UUID client = registeredClient(true);
        Reply start = sync("start", client, null);
        assertThat(start.status()).isEqualTo(200);
        // The plain start answers the syncId as a bare JSON string, unlike the versioned start in
        // the next test, which answers an object.
        String syncId = start.json().asText();
        // Starting a session leaves a backup of the central database in the backup folder under
        // the install home; only the first file's name prefix is checked.
        File[] backups = RpcInstall.home().resolve("backup").toFile().listFiles();
        assertThat(backups).isNotEmpty();
        assertThat(backups[0].getName()).startsWith("rpc-central.db.");
        assertThat(sync("heartBeat", client, syncId).status()).isEqualTo(200);

        String site = "Site " + client;
        // One site holding one zone, one rack and one module placed in that rack, all under the
        // client's own ids.
        String szrm = "{\"sites\":[{\"id\":1,\"name\":\"" + site + "\",\"zones\":[{\"id\":11,\"name\":\"Hall A\","
                + "\"racks\":[{\"id\":21,\"name\":\"Rack 1\"}],"
                + "\"modules\":[{\"id\":31,\"name\":\"Panel 1\",\"rack\":{\"id\":21}}]}]}],\"deletedReferences\":[]}";
        Reply loaded = upload("loadSZRM", "szrm.in.json", szrm, client, syncId);
        assertThat(loaded.status()).as(loaded.body()).isEqualTo(200);
        // The reply lists what central assigned, one entry per entity in site, zone, rack, module
        // order. The fourth entry is the module; its uuid and its srcId (the client's id 31) link
        // the later uploads to it.
        JsonNode assigned = loaded.json().get("list");
        assertThat(assigned.findValuesAsText("type")).containsExactly("SITE", "ZONE", "RACK", "MODULE");
        String moduleUuid = assigned.get(3).get("uuid").asText();
        assertThat(assigned.get(3).get("srcId").asLong()).isEqualTo(31);

        // The reference maps the client's module id 31 to the uuid central just assigned, so
        // connection rows that name module 31 can be resolved.
        String moduleRef = "{\"moduleRefs\":[{\"id\":1,\"srcModuleId\":31,\"uuid\":\"" + moduleUuid + "\"}]}";
        assertThat(upload("loadModuleRef", "moduleref.in.json", moduleRef, client, syncId).status()).isEqualTo(200);
        // Part of the random client id goes into the barcode, so the lookup by barcode finds only
        // this run's row.
        String barcode = "QC1000019" + client.toString().substring(0, 5);
        StringBuilder csv = new StringBuilder("31,1,\"" + barcode + "\",0,1,0,\"CAB-S1\",\"F\",2026-01-02 10:00:00.0,2026-01-02 10:00:00.0,\n");
        // a site's first sync sends every port, over a megabyte for a large node
        for (int port = 2; csv.length() <= 1 << 20; port++) {
            csv.append("31,").append(port).append(",\"\",0,").append(port)
                    .append(",0,\"\",\"F\",2026-01-02 10:00:00.0,2026-01-02 10:00:00.0,\n");
        }
        Reply files = upload("loadConnectionData", "conn.in.csv", csv.toString(), client, syncId);
        assertThat(files.status()).as(files.body()).isEqualTo(200);
        // Exactly one connection carries the barcode, and it belongs to the module with the
        // assigned uuid. This shows the CSV's module id 31 was resolved through the reference
        // upload.
        assertThat(connections.findByBarcode(barcode)).hasSize(1);
        assertThat(connections.findByBarcode(barcode).get(0).getModule().getUuid().toString()).isEqualTo(moduleUuid);

        // The connection upload answers the names of the output files. They are fetched with the
        // same clientId and syncId, and asking with a different syncId gets 400.
        Reply szrmOut = call("GET", "/api/synchronize/files/" + files.json().get("szrmFile").asText()
                + "?clientId=" + client + "&syncId=" + syncId, SYNC, SYNC_PW, null);
        assertThat(szrmOut.status()).isEqualTo(200);
        assertThat(szrmOut.body()).contains(site, "Panel 1", moduleUuid);
        assertThat(call("GET", "/api/synchronize/files/" + files.json().get("connFile").asText()
                + "?clientId=" + client + "&syncId=" + UUID.randomUUID(), SYNC, SYNC_PW, null).status()).isEqualTo(400);

        // a shorter file under a name already used replaces the first whole: port 1 is now empty
        String rescan = "31,1,\"\",0,1,0,\"\",\"F\",2026-01-03 10:00:00.0,2026-01-03 10:00:00.0,\n";
        assertThat(upload("loadConnectionData", "conn.in.csv", rescan, client, syncId).status()).isEqualTo(200);
        assertThat(connections.findByBarcode(barcode)).isEmpty();
        // the client deletes the panel it made, which central holds unmodified
        String deletion = "{\"sites\":[],\"deletedReferences\":[{\"referenceType\":\"MODULE\",\"refenceUuid\":\""
                + moduleUuid + "\",\"dateModified\":\"2026-01-04T10:00:00Z\"}]}";
        // The module is named by its central uuid in the refenceUuid field; after the upload,
        // findByUuid returns null for it.
        assertThat(upload("loadSZRM", "szrm.in.json", deletion, client, syncId).status()).isEqualTo(200);
        assertThat(modules.findByUuid(UUID.fromString(moduleUuid))).isNull();

        // Completing the session sets lastSync on the client's sync table row and marks the
        // history entry fulfilled. The syncId is then dead, so a heartbeat answers 400, and the
        // dashboard now counts a node synced in the past day.
        assertThat(sync("complete", client, syncId).status()).isEqualTo(200);
        assertThat(syncTables.findByClientId(client).getLastSync()).isNotNull();
        assertThat(syncHistories.findBySyncId(UUID.fromString(syncId)).getSyncStatus()).isEqualTo(SyncStatus.fulfilled);
        assertThat(sync("heartBeat", client, syncId).status()).isEqualTo(400);
        assertThat(admin("GET", "/api/central/dashboard", null).json().get("users")
                .get("numNodesWithSyncInPast24Hours").asInt()).isPositive();
    }

    @Test
    void onlyALicenceThatMaySyncStarts() throws Exception {
        // A licence with canSync false and a client id that was never registered both get 401.
        assertThat(sync("start", registeredClient(false), null).status()).isEqualTo(401);
        assertThat(sync("start", UUID.randomUUID(), null).status()).isEqualTo(401);
        UUID client = registeredClient(true);
        // A start that gives clientVersion 3.0 with the numeric syncDate is refused with 400.
        assertThat(call("POST", "/api/synchronize/start?clientId=" + client + "&syncDate=0&clientVersion=3.0",
                SYNC, SYNC_PW, null).status()).isEqualTo(400);

        // With clientVersion 2.1 and an ISO syncDate, start answers an object holding syncId and
        // syncDate. The syncDate given back is the epoch, not the one sent.
        Reply start = call("POST", "/api/synchronize/start?clientId=" + client
                + "&syncDate=2026-01-02T10:00:00Z&clientVersion=2.1", SYNC, SYNC_PW, null);
        assertThat(start.status()).isEqualTo(200);
        String syncId = start.json().get("syncId").asText();
        assertThat(start.json().get("syncDate").asText()).startsWith("1970-01-01");
        // A second abort of the same session gets 400. The history stays at aborting, unlike the
        // dropped session in the next test, which ends as aborted.
        assertThat(sync("abort", client, syncId).status()).isEqualTo(200);
        assertThat(sync("abort", client, syncId).status()).isEqualTo(400);
        assertThat(syncHistories.findBySyncId(UUID.fromString(syncId)).getSyncStatus()).isEqualTo(SyncStatus.aborting);
    }

    @Test
    void oneSessionAtATimeAndASilentClientIsDropped() throws Exception {
        UUID first = registeredClient(true);
        UUID second = registeredClient(true);
        // The first client starts a session and then sends nothing more.
        String syncId = sync("start", first, null).json().asText();
        long started = System.currentTimeMillis();

        // the slot stays taken until the first client, sending no heartbeat, is dropped after 20 s
        Reply next = sync("start", second, null);
        // Status 226 means the slot is taken, so the second client retries every second for up to
        // 40 s. It must succeed, and not before 20 s. By then the silent session is marked aborted
        // and its syncId is no longer accepted.
        while (next.status() == 226 && System.currentTimeMillis() - started < 40_000) {
            Thread.sleep(1_000);
            next = sync("start", second, null);
        }
        assertThat(next.status()).isEqualTo(200);
        assertThat(System.currentTimeMillis() - started).isGreaterThanOrEqualTo(20_000);
        assertThat(syncHistories.findBySyncId(UUID.fromString(syncId)).getSyncStatus()).isEqualTo(SyncStatus.aborted);
        assertThat(sync("heartBeat", first, syncId).status()).isEqualTo(400);
        // The new session is aborted at the end so it does not keep holding the single slot.
        assertThat(sync("abort", second, next.json().asText()).status()).isEqualTo(200);
    }
}
