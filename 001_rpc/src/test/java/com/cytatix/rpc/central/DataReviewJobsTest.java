/*
 * Tests the data review against real rows. Before each test, connections() saves a site, a zone
 * and a module with three scanned ports, with a random tag in names, barcodes and cable ids so
 * that rows of different tests don't mix. Each barcode starts with a catalogued QC number followed
 * by the tag, and the review pairs each port with the stored record of that number. Each test then
 * fetches QC records online as it needs them, drives the review, the CSV export or the bulk
 * refresh through the admin's HTTP calls, and polls the background jobs until they finish.
 */
package com.cytatix.rpc.central;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rpc.central.db.Connection;
import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.db.Module;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.Note;
import com.cytatix.rpc.central.db.NoteRepository;
import com.cytatix.rpc.central.db.Site;
import com.cytatix.rpc.central.db.SiteRepository;
import com.cytatix.rpc.central.db.ZoneEntity;
import com.cytatix.rpc.central.db.ZoneRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Data review of the connections, its CSV export, and the QC lookups behind it. */
class DataReviewJobsTest extends CentralServerTest {
    @Autowired
    SiteRepository sites;
    @Autowired
    ZoneRepository zones;
    @Autowired
    ModuleRepository modules;
    @Autowired
    ConnectionRepository connections;
    @Autowired
    NoteRepository notes;

    /**
     * Set by connections() and used to limit every review, preview and export to this test's own
     * module.
     */
    private long moduleId;
    /**
     * The cable id shared by ports 1 and 2; the note is attached to it.
     */
    private String cable;

    /** One module with three scanned ports; ports 1 and 2 are the two ends of one cable. */
    @BeforeEach
    void connections() {
        // Six characters of a random UUID make names and ids unique per test, since the database
        // keeps rows from earlier tests and classes.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        Site site = new Site();
        site.setName("Review " + tag);
        sites.save(site);
        ZoneEntity zone = new ZoneEntity();
        zone.setName("Hall");
        zone.setSite(site);
        zones.save(zone);
        Module module = new Module(zone, "Panel " + tag);
        module.setUuid(UUID.randomUUID());
        modules.save(module);
        moduleId = module.getId();
        cable = "C-" + tag;
        // Ports 1 and 2 share one cable, so each is the far end of the other; port 3 has a cable
        // of its own with no partner.
        connect(module, 1, "QC100001" + tag, cable);
        connect(module, 2, "QC100002" + tag, cable);
        connect(module, 3, "QC100003" + tag, "D-" + tag);
        // The note is keyed by cable id rather than port, so the review finds it through the cable
        // of ports 1 and 2.
        Note note = new Note();
        note.setCableId(cable);
        note.setText("uplink");
        notes.save(note);
    }

    private void connect(Module module, long port, String barcode, String cableId) {
        Connection connection = new Connection();
        connection.setModule(module);
        connection.setPortNumber(port);
        connection.setBarcode(barcode);
        connection.setcIndex(0);
        connection.setCableId(cableId);
        // A fixed scan time lets the test compare the serialised scanTS; the change time is simply
        // now.
        connection.setScanTS(ZonedDateTime.parse("2026-03-04T05:06:07Z"));
        connection.setChangeTS(ZonedDateTime.now());
        connections.save(connection);
    }

    /** Ports 4 to 6 without a cable: a sync stores a blank cable id for them, and a note may carry one too. */
    private void uncabledPorts() {
        Module module = modules.findById(moduleId).orElseThrow();
        for (long port = 4; port <= 6; port++) {
            // cable.substring(2) drops the C- prefix and leaves the tag, so for the tag abc123
            // these ports get the barcode QC100003abc123, the same as port 3, with an empty cable
            // id.
            connect(module, port, "QC100003" + cable.substring(2), "");
        }
        // A note with an empty cable id, to check that ports with no cable don't pick it up.
        Note note = new Note();
        note.setCableId("");
        note.setText("no cable");
        notes.save(note);
    }

    /**
     * Posts one review page for this module, always sorted descending. sortId, the id of a chosen
     * attribute, may be null, which Map.of would refuse, so it is put in separately.
     */
    private JsonNode view(int limit, int offset, String sortName, Long sortId) throws Exception {
        Map<String, Object> param = new HashMap<>(Map.of("limit", limit, "offset", offset,
                "sortDir", "desc", "sortName", sortName, "moduleIds", List.of(moduleId)));
        param.put("sortId", sortId);
        Reply reply = admin("POST", "/api/dr/view", param);
        assertThat(reply.status()).as(reply.body()).isEqualTo(200);
        return reply.json();
    }

    @Test
    void qcRecordIsFetchedOnlineStoredAndReadLocally() throws Exception {
        // An unknown QC number answers an empty JSON object both locally and online, not an error;
        // an unknown source value answers 400.
        assertThat(admin("GET", "/api/pra/QC100009", null).body()).isEqualTo("{}");
        assertThat(admin("GET", "/api/pra/QC100009?source=online", null).body()).isEqualTo("{}");
        assertThat(admin("GET", "/api/pra/QC100001?source=elsewhere", null).status()).isEqualTo(400);

        // Fetching online stores the record, so the next lookup without a source finds it locally
        // with its description and attributes.
        JsonNode online = admin("GET", "/api/pra/QC100001?source=online", null).json();
        assertThat(online.get("name").asText()).isEqualTo("LC-LC duplex patch cord");
        JsonNode local = admin("GET", "/api/pra/QC100001", null).json();
        assertThat(local.get("description").asText()).isEqualTo("Singlemode OS2 duplex patch cord, 3 m");
        assertThat(local.get("attributes").findValuesAsText("value")).containsExactlyInAnyOrder("3 m", "OS2", "LC/UPC");
        // The review's attribute list now includes Length with id 1, the id the next test chooses
        // and sorts by.
        assertThat(admin("GET", "/api/dr/pra", null).body()).contains("{\"id\":1,\"name\":\"Length\"}");
    }

    @Test
    void userReviewsConnectionsPageByPageWithChosenAttributes() throws Exception {
        // The three records are fetched online first, so every port has stored QC attributes.
        admin("GET", "/api/pra/QC100001?source=online", null);
        admin("GET", "/api/pra/QC100002?source=online", null);
        admin("GET", "/api/pra/QC100003?source=online", null);
        // Choosing Length and Fibre, ids 1 and 2, and reading the choice back must give the same
        // list.
        JsonNode chosen = admin("PUT", "/api/dr/pra/selected", List.of(Map.of("id", 1, "name", "Length"),
                Map.of("id", 2, "name", "Fibre"))).json();
        assertThat(admin("GET", "/api/dr/pra/selected", null).json().get("attributes"))
                .isEqualTo(chosen.get("attributes"));

        // Limit 2 at offset 0, sorted by port descending, gives ports 3 and 2 out of 3 in total;
        // offset 2 gives the remaining port 1.
        JsonNode first = view(2, 0, "portNumber", null);
        assertThat(first.get("_metadata").get("totalCount").asLong()).isEqualTo(3);
        assertThat(first.get("connections").findValuesAsText("portNumber")).containsExactly("3", "2");
        JsonNode second = view(2, 2, "portNumber", null);
        assertThat(second.get("connections").findValuesAsText("portNumber")).containsExactly("1");

        // Port 1's far end is port 2 through the shared cable, its note is the cable's note, and
        // its QC attributes are only the chosen ones, values 3 m and OS2.
        JsonNode port1 = second.get("connections").get(0);
        assertThat(port1.get("feBarcode").asText()).startsWith("QC100002");
        assertThat(port1.get("fePortNumber").asLong()).isEqualTo(2);
        assertThat(port1.get("note").get("text").asText()).isEqualTo("uplink");
        assertThat(port1.get("scanTS").asText()).startsWith("2026-03-04T05:06:07");
        assertThat(port1.get("pra").get("qcNumber").asText()).isEqualTo("QC100001");
        assertThat(port1.get("pra").get("attributes").findValuesAsText("value")).containsExactly("3 m", "OS2");

        // sorted by the text of a chosen attribute, descending: Length "3 m", "20 m", "1 m"
        JsonNode byLength = view(3, 0, "site", 1L);
        assertThat(byLength.get("connections").findValuesAsText("qcNumber"))
                .containsExactly("QC100001", "QC100002", "QC100003");

        // a port without a cable is listed once, with no far end and no cable note
        uncabledPorts();
        // With ports 4 to 6 added the total is 6; they share the empty cable id but are not paired
        // with each other, so port 6 has no far end.
        JsonNode all = view(10, 0, "portNumber", null);
        assertThat(all.get("_metadata").get("totalCount").asLong()).isEqualTo(6);
        assertThat(all.get("connections").findValuesAsText("portNumber")).containsExactly("6", "5", "4", "3", "2", "1");
        assertThat(all.get("connections").get(0).get("feBarcode").isNull()).isTrue();
        // Nor does the note with the empty cable id attach to them.
        assertThat(all.get("connections").get(0).get("note").isNull()).isTrue();
    }

    @Test
    void userExportsTheReviewToCsv() throws Exception {
        admin("GET", "/api/pra/QC100001?source=online", null);
        uncabledPorts();
        // No value here is null, so Map.of is enough; the same parameters drive the preview, the
        // export and the second export.
        Map<String, Object> param = Map.of("moduleIds", List.of(moduleId), "sortName", "portNumber", "sortDir", "asc");
        // The preview counts all six ports before any file is made.
        assertThat(admin("POST", "/api/dr/csv/preview", param).json().get("totalConnections").asLong()).isEqualTo(6);

        // The export runs in the background: the post only answers requested, so the status is
        // polled every 100 ms, for about ten seconds at most, until it is fulfilled.
        Reply requested = admin("POST", "/api/dr/csv", param);
        assertThat(requested.json().get("status").asText()).isEqualTo("requested");
        JsonNode status = admin("GET", "/api/dr/csv/status", null).json();
        for (int i = 0; i < 100 && !status.get("status").asText().equals("fulfilled"); i++) {
            Thread.sleep(100);
            status = admin("GET", "/api/dr/csv/status", null).json();
        }
        assertThat(status.get("status").asText()).isEqualTo("fulfilled");
        // the user fetches the file through the link the server answers, with the same login
        String href = admin("GET", "/api/dr/csv", null).json().get("details").get("file").get("href").asText();
        Reply download = admin("GET", href, null);
        assertThat(download.status()).isEqualTo(200);
        // A header plus six ports gives seven lines. The first data line is port 1, and
        // cable.replace turns C-abc123 into QC100001abc123, its quoted barcode, next to the quoted
        // note uplink.
        List<String> lines = download.body().lines().toList();
        assertThat(lines.get(0)).startsWith("Site,Zone,Rack,Module,Face,PortNumber,Barcode");
        assertThat(lines).hasSize(7);
        assertThat(lines.get(1)).contains("\"" + cable.replace("C-", "QC100001") + "\"", "\"uplink\"");
        // The link is refused to another account: the sync user gets 404.
        assertThat(call("GET", href, SYNC, SYNC_PW, null).status()).isEqualTo(404);

        // an abort after the export is over leaves it as it is, and a new export may start
        assertThat(admin("POST", "/api/dr/csv/abort", Map.of()).json().get("status").asText()).isEqualTo("fulfilled");
        JsonNode again = admin("POST", "/api/dr/csv", param).json();
        // errorCode 0 shows that the new request was accepted after the finished one.
        assertThat(again.get("errorCode").asInt()).isZero();
        // polls report the new export, not the one before
        assertThat(admin("GET", "/api/dr/csv", null).json().get("details").get("timestamps").get("requestedAt"))
                .isEqualTo(again.get("details").get("timestamps").get("requestedAt"));
        // Another account's status poll answers errorCode 7404 in the body.
        assertThat(call("GET", "/api/dr/csv/status", SYNC, SYNC_PW, null).json().get("errorCode").asInt())
                .isEqualTo(7404);
    }

    @Test
    void qcRecordsOfModulesAreRefreshedInBulk() throws Exception {
        // The preview lists the distinct QC numbers behind the module's three ports, one for each
        // barcode prefix.
        JsonNode preview = admin("POST", "/api/dr/pra/bulkUpdate/preview", Map.of("moduleIds", List.of(moduleId))).json();
        List<Object> qcNumbers = JSON.convertValue(preview.get("qcNumbers"), List.class);
        assertThat(qcNumbers).containsExactlyInAnyOrder("QC100001", "QC100002", "QC100003");

        // The bulk refresh only queues the numbers; the status reply's qcNumbersRQ is polled every
        // 100 ms, for about ten seconds at most, until it is empty.
        admin("POST", "/api/dr/pra/bulkUpdate", Map.of("qcNumbers", qcNumbers));
        JsonNode pending = admin("POST", "/api/dr/pra/bulkUpdate/status", Map.of("qcFilter", qcNumbers)).json();
        for (int i = 0; i < 100 && pending.get("qcNumbersRQ").size() > 0; i++) {
            Thread.sleep(100);
            pending = admin("POST", "/api/dr/pra/bulkUpdate/status", Map.of("qcFilter", qcNumbers)).json();
        }
        assertThat(pending.get("qcNumbersRQ")).isEmpty();
        // The status with no filter is empty too, and QC100003 is now stored locally under its
        // catalogue name.
        assertThat(admin("GET", "/api/dr/pra/bulkUpdate/status", null).json().get("qcNumbersRQ")).isEmpty();
        assertThat(admin("GET", "/api/pra/QC100003", null).json().get("name").asText()).isEqualTo("Cat6A patch cord");
    }
}
