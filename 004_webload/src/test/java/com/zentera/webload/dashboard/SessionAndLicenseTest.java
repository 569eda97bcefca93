/*
 * Integration tests for the dashboard server's start and stop, session browsing, editing and
 * deletion, session download, and the licence routes. They run against the shared server started
 * in @BeforeAll and are checked through HTTP replies and direct SQL. One test launches a second
 * server in a separate JVM on port 18096 and stops it through Main's stop command. The others seed
 * SessionData and customerhourslicense rows, then query them by name prefix, by org header or by
 * orgid parameter, each test with its own prefixes and org ids so that lookups see only its rows.
 */
package com.zentera.webload.dashboard;

import static com.zentera.webload.dashboard.Dashboard.form;
import static com.zentera.webload.dashboard.Dashboard.get;
import static com.zentera.webload.dashboard.Dashboard.json;
import static com.zentera.webload.dashboard.Dashboard.send;
import static com.zentera.webload.dashboard.Dashboard.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's start and stop, sessions and licences. */
class SessionAndLicenseTest {

    @BeforeAll
    static void start() throws Exception {
        Dashboard.start();
    }

    /**
     * Inserts a finished session for org whose path is /x/name.ls, whose start is daysAgo days
     * before now (for example "40" gives now() - '40 days') and whose end is now; test is stored
     * as aitestdescription. Returns the new SessionID.
     */
    private static int session(String name, int org, String code, String daysAgo, String test) throws Exception {
        return (Integer) sql("INSERT INTO SessionData (Name, path, StartTime, TerminateTime, ReturnCode, aitestdescription, OrgId)"
                + " VALUES (?, ?, now() - ?::interval, now(), ?, ?, ?) RETURNING SessionID", name, "/x/" + name + ".ls",
                daysAgo + " days", code, test, org);
    }

    /**
     * Requires a 200 reply, then collects the displayText of each array element in the order the
     * server gives. List equality against it therefore checks both which sessions matched and
     * their order.
     */
    private static List<String> names(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        List<String> names = new ArrayList<>();
        json(response).forEach(s -> names.add(s.path("displayText").asText()));
        return names;
    }

    @Test
    void startAndStopAsProgram() throws Exception {
        // The settings file is written for port 18096, which is also the port the polling below
        // calls, so the child server listens apart from the shared one.
        Path settings = Dashboard.writeSettings(18096);
        // Runs Main start in a new JVM using this JVM's java binary and classpath, passing on the
        // settings and bin properties; both output streams go to server.log under the data root.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-D" + "com.zentera.webload.settings=" + settings,
                "-Dcom.zentera.webload.bin=" + System.getProperty("com.zentera.webload.bin"), Main.class.getName(), "start")
                .redirectErrorStream(true).redirectOutput(Dashboard.dataRoot.resolve("server.log").toFile()).start();
        try {
            int status = 0;
            // Polls index.html every 200 ms, up to 100 times (about 20 seconds). A connection
            // error while the child is not yet listening leaves status at 0, so the loop goes on.
            for (int i = 0; i < 100 && status != 200; i++) {
                Thread.sleep(200);
                try {
                    status = Dashboard.HTTP.send(java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create("http://127.0.0.1:18096/index.html")).build(),
                            HttpResponse.BodyHandlers.discarding()).statusCode();
                } catch (java.io.IOException notYet) {
                    // not listening yet
                }
            }
            assertEquals(200, status);
            // Points the settings property at the child's file so that the stop command run in
            // this JVM addresses the server on 18096.
            System.setProperty("com.zentera.webload.settings", settings.toString());
            Main.main(new String[]{"stop"});
            // The child must exit within 30 seconds, and with status 0.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), "server did not stop");
            assertEquals(0, server.exitValue());
        } finally {
            // Restores the shared settings and kills the child whatever happened, so that a failed
            // assertion neither leaves a server on the port nor changes the settings the other
            // tests use.
            System.setProperty("com.zentera.webload.settings", Dashboard.settings.toString());
            server.destroyForcibly();
        }
    }

    @Test
    void shutdownIsRefusedFromAnOrganizationAndStaticFilesAreServed() throws Exception {
        // With an org header the shutdown route refuses with 403, so the shared server keeps
        // running and its root still serves the static page.
        HttpResponse<String> refused = send("POST", "api/shutdown", null, null, "X-Grafana-Org-Id", "3");
        assertEquals(403, refused.statusCode());
        assertEquals("Cannot shutdown with org-id", json(refused).path("message").asText());
        HttpResponse<String> page = get("");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Dashboard Server"));
    }

    @Test
    void browseAndSearchSessions() throws Exception {
        // Seeds two sessions in org 1 and one in org 0 aged one or two days, one org 1 session
        // aged 40 days, and one running session in org 9 under another test.
        int id = session("search-alpha", 1, "Test passed", "1", "shop");
        session("search-beta", 0, "Test failed", "2", "shop");
        session("search-old", 1, "Test passed", "40", "shop");
        session("search-gamma", 9, "Running*", "1", "other");
        // Without the org header, SEARCH- still finds the lower-case names, and the result covers
        // orgs 0 and 1 but leaves out org 9's session.
        assertEquals(List.of("search-alpha", "search-beta", "search-old"), names(get("api/session?name=SEARCH-")));
        // Last Week drops the session started 40 days ago.
        assertEquals(List.of("search-alpha", "search-beta"), names(get("api/session/findSessions?name=search-&timeRange=Last%20Week")));
        // Filtering on Test passed keeps alpha and old and drops beta, whose code is Test failed.
        assertEquals(List.of("search-alpha", "search-old"), names(get("api/session?name=search-&returnCode=Test%20passed")));
        // As org 9, Running matches the stored Running* and oth matches the test other, so a part
        // of the value is enough for both filters.
        assertEquals(List.of("search-gamma"), names(get("api/session?returnCode=Running&description=oth", "X-Grafana-Org-Id", "9")));
        // An org with no matching sessions still gets 200 and an empty list, with timeRange 3
        // accepted.
        assertEquals(List.of(), names(get("api/session?name=search-&timeRange=3", "X-Grafana-Org-Id", "4")));
        // An unrecognised time range such as yesterday gives 500.
        assertEquals(500, get("api/session?timeRange=yesterday").statusCode());

        assertEquals("search-alpha", json(get("api/session/" + id)).path("text").asText());
        // The session is readable without a header, but as org 9 it is 404 because it belongs to
        // org 1.
        assertEquals(404, get("api/session/" + id, "X-Grafana-Org-Id", "9").statusCode());
    }

    @Test
    void editAndDeleteSessionsAndTests() throws Exception {
        int id = session("edit-one", 1, "Test passed", "1", "grouped");
        session("edit-two", 1, "Test passed", "1", "grouped");
        session("edit-three", 1, "Test passed", "1", "dropped");
        session("edit-four", 1, "Test passed", "1", "dropped");

        // The description travels as a query parameter on a POST without a body. From org 5, which
        // the session does not belong to, the same edit fails with 500.
        assertEquals(200, send("POST", "api/session/" + id + "?description=after%20the%20fix", null, null).statusCode());
        assertEquals("after the fix", json(get("api/session/" + id)).path("sessionDescription").asText());
        assertEquals(500, send("POST", "api/session/" + id + "?description=x", null, null, "X-Grafana-Org-Id", "5").statusCode());

        // Resetting the test name touches both grouped sessions, and the session's testDescription
        // then reads as empty.
        HttpResponse<String> reset = send("PUT", "api/session/resetSessionsTest?testName=grouped", null, null);
        assertEquals("2 sessions for test grouped were reset", json(reset).path("message").asText());
        assertEquals("", json(get("api/session/" + id)).path("testDescription").asText());

        // Deleting by test name removes both dropped sessions. The edit- sessions left are the two
        // reset ones, listed edit-two first.
        HttpResponse<String> deleted = send("DELETE", "api/session/deleteTestSessions?testName=dropped", null, null);
        assertEquals("2 sessions for test dropped were deleted", json(deleted).path("message").asText());
        assertEquals(List.of("edit-two", "edit-one"), names(get("api/session?name=edit-")));

        // After a delete by id, reading the session gives 404, and deleting it again gives 500
        // rather than 404.
        assertEquals(200, send("DELETE", "api/session/" + id, null, null).statusCode());
        assertEquals(404, get("api/session/" + id).statusCode());
        assertEquals(500, send("DELETE", "api/session/" + id, null, null).statusCode());
    }

    @Test
    void downloadSessionAsZip() throws Exception {
        // The session row's path is /x/zipped.ls, outside the upload folder, so only the file name
        // zipped ties the row to these two files in org 1's upload folder.
        Path sessions = Dashboard.config.getUploadRoot(1).toPath();
        Files.writeString(sessions.resolve("zipped.ls"), "ReturnCode=Test passed\n");
        Files.writeString(sessions.resolve("zipped.dat"), "1\t1\ta\tg\t1\tstarted\n");
        int id = session("zipped", 1, "Test passed", "1", null);

        // The reply is read as bytes because the body is a zip; this route takes the org as orgid
        // instead of the header.
        HttpResponse<byte[]> zip = Dashboard.HTTP.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(Dashboard.BASE + "api/session/download?id=" + id + "&orgid=1")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Each entry is recorded as name:content, so the expected list fixes the entry order
            // (.ls before .dat) as well as the exact bytes.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + ":" + new String(in.readAllBytes()));
            }
        }
        assertEquals(List.of("zipped.ls:ReturnCode=Test passed\n", "zipped.dat:1\t1\ta\tg\t1\tstarted\n"), entries);
        // The same id under orgid 7 gives 404.
        assertEquals(404, get("api/session/download?id=" + id + "&orgid=7").statusCode());
    }

    @Test
    void licenceInformationIsRefusedWithoutAnInstallationLicence() throws Exception {
        // Without an installation licence, the list and full routes answer 403, while local
        // answers 500; all three replies mention that there is no active licence.
        HttpResponse<String> licences = get("api/license");
        assertEquals(403, licences.statusCode());
        assertTrue(json(licences).path("message").asText().startsWith("There is no active license"));
        assertEquals(403, get("api/license/full?orgid=1").statusCode());
        HttpResponse<String> local = get("api/license/local");
        assertEquals(500, local.statusCode());
        assertTrue(json(local).path("message").asText().contains("There is no active license"));
    }

    @Test
    void customerLicenceCountsOnlyWithinItsWindow() throws Exception {
        // Each row for customer 31 runs from now() plus the first interval to now() plus the
        // second, so "-30 days" and "-1 day" give a window that ended yesterday.
        String insert = "INSERT INTO customerhourslicense (customerid, starttime, endtime, vuhlicensed, vuhused, maxvu,"
                + " licensefeatures) VALUES (31, now() + ?::interval, now() + ?::interval, ?, 0, 50, 1)";
        sql(insert, "-30 days", "-1 day", 100);
        sql(insert, "1 day", "30 days", 200);
        // With only a past and a future row, customer 31 has no current licence and the reply's
        // customerId is 0.
        assertEquals(0, json(get("api/license/31")).path("customerId").asInt());
        sql(insert, "-1 day", "1 day", 300);
        // Once a window covers now, org 31 named by header gets the current row's 300 licensed
        // hours even though the path says 0.
        JsonNode usage = json(get("api/license/0", "X-Grafana-Org-Id", "31"));
        assertEquals(31, usage.path("customerId").asInt());
        assertEquals(300, usage.path("licensedhours").asInt());
    }

    @Test
    void evaluationLicenceOncePerOrganization() throws Exception {
        // The first evaluation licence for org 41 is created. A second one, asked for by header or
        // by parameter, is refused with 500, and so is org 0.
        HttpResponse<String> first = form("POST", "api/license/addeval?orgid=41", Map.of());
        assertEquals("Evaluation license for org 41 was created", json(first).path("message").asText());
        assertEquals(500, form("POST", "api/license/addeval", Map.of(), "X-Grafana-Org-Id", "41").statusCode());
        assertEquals(500, form("POST", "api/license/addeval?orgid=0", Map.of()).statusCode());
        // The row's end date minus its start date must be 14 days.
        assertEquals(14, sql("SELECT (endtime::date - starttime::date) FROM customerhourslicense WHERE customerid = 41"));

        // Deleting the org also removes its lg_mapping41.json from the data root. A second delete
        // fails with 500, and after the deletion a new evaluation licence can be created again.
        Files.writeString(Dashboard.dataRoot.resolve("lg_mapping41.json"), "{}");
        assertEquals(200, send("DELETE", "api/license/delorg?orgid=41", null, null).statusCode());
        assertTrue(Files.notExists(Dashboard.dataRoot.resolve("lg_mapping41.json")));
        assertEquals(500, send("DELETE", "api/license/delorg?orgid=41", null, null).statusCode());
        assertEquals(200, form("POST", "api/license/addeval?orgid=41", Map.of()).statusCode());
    }
}
