/*
 * Integration tests that drive the dashboard server over HTTP, and its database directly, through
 * the shared Dashboard helpers. They cover a session start refused for want of an installation
 * licence, and a full run, control and stop cycle of a load test under a customer's hours licence.
 * They also cover the process check that marks sessions whose process has ended, and the
 * marketplace flows: registering a customer, subscription notifications and the hourly usage
 * records. The server is started once for the class, and rows are seeded with SQL and read back
 * after each call. Each test keeps to its own organisation ids (21, 51, 61 to 63, 1 and 8) so that
 * its lookups see only its own rows.
 */
package com.zentera.webload.dashboard;

import static com.zentera.webload.dashboard.Dashboard.config;
import static com.zentera.webload.dashboard.Dashboard.form;
import static com.zentera.webload.dashboard.Dashboard.get;
import static com.zentera.webload.dashboard.Dashboard.json;
import static com.zentera.webload.dashboard.Dashboard.send;
import static com.zentera.webload.dashboard.Dashboard.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.SessionRunner;
import com.zentera.webload.reporter.services.SessionRunnerImpl;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starting and controlling load tests, process health, the marketplace jobs. */
class LoadTestAndMarketplaceTest {
    /**
     * Header through which a request names its organisation; in each call the value that follows
     * it is the org id, for example "21", the customer whose hours licence the run test seeds.
     */
    private static final String ORG = "X-Grafana-Org-Id";

    /**
     * Runs once before any test of the class; every test below relies on the server it starts for
     * HTTP and database access.
     */
    @BeforeAll
    static void start() throws Exception {
        Dashboard.start();
    }

    /**
     * Reads the "message" field of a JSON reply; path gives a missing node whose text is empty, so
     * a reply without the field shows up as an empty actual value instead of throwing.
     */
    private static String message(HttpResponse<String> response) throws Exception {
        return json(response).path("message").asText();
    }

    /**
     * Polls every 100 ms, up to 450 times (about 45 seconds), and leaves the loop early once the
     * condition holds. The call after the loop reports the final state and fails with what as the
     * message if time ran out, so the condition is evaluated once more after success and must be
     * safe to call repeatedly.
     */
    private static void await(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 450 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), what);
    }

    @Test
    void startIsRefusedWithoutAnInstallationLicence() throws Exception {
        // Without an installation licence the form start is refused with 403. Because nothing
        // started, polling the same request id r1 afterwards gives 404.
        HttpResponse<String> start = form("POST", "api/session", Map.of("template", "run.tpl", "requestId", "r1"));
        assertEquals(403, start.statusCode());
        assertTrue(message(start).startsWith("There is no active license"), start.body());
        HttpResponse<String> starting = get("api/session/starting?requestId=r1&responseTimeout=1");
        assertEquals(404, starting.statusCode());
        assertEquals("No session starting, or already started", message(starting));
    }

    @Test
    void runAndControlALoadTestUnderTheHoursLicence() throws Exception {
        // The runner is called in-process rather than through the server, so it gets its own
        // database provider for webload_test, built from the shared config's connection details.
        DatabaseServiceProvider databases = new DatabaseServiceProvider();
        databases.setDatabase(new Database(config.getDriver(), config.getHost(), config.getPort(), "webload_test",
                config.getUser(), config.getPassword()));
        SessionRunner runner = new SessionRunnerImpl();
        // Puts the template named in every start call below into customer 21's resources folder.
        Files.writeString(config.getResourcesRoot(21).toPath().resolve("run.tpl"), "<template/>");
        // behind the installation's licence check: the customer's hours licence of SaaS mode
        Callable<String> start = () -> runner.startSession(config, databases, "run.tpl", null, null, "nightly", "ann", "1.0",
                20, "run-" + System.nanoTime(), 10, 0, 1, 0, 1, 21, 0);
        // a request id polled before any start may still start
        assertEquals(404, assertThrows(DashboardException.class, () -> runner.checkSessionStatus(1, "polled")).getResponse().getStatus());
        // Starting under the id that was already polled reaches the licence check and fails there
        // with the same message as a fresh id.
        assertEquals("Failed to run test. No license is available", assertThrows(DashboardException.class, () -> runner.startSession(
                config, databases, "run.tpl", null, null, "nightly", "ann", "1.0", 20, "polled", 10, 0, 1, 0, 1, 21, 0)).getMessage());
        // start builds a new request id on every call ("run-" plus nanoTime), so each call is a
        // separate start and never reuses "polled" or "r2".
        DashboardException unlicensed = assertThrows(DashboardException.class, start::call);
        assertEquals("Failed to run test. No license is available", unlicensed.getMessage());
        // Seeds a licence for customer 21 that runs from yesterday to tomorrow, with 10 VUH
        // licensed and all 10 already used, so the package is exhausted.
        sql("INSERT INTO customerhourslicense (customerid, starttime, endtime, vuhlicensed, vuhused, maxvu, licensefeatures)"
                + " VALUES (21, now() - interval '1 day', now() + interval '1 day', 10, 10, 50, 1)");
        // This call differs from start only in its request id and in its fifteenth argument, which
        // is 0 here and 1 in start. With 0 the exhausted package refuses the run, while start goes
        // on below.
        DashboardException consumed = assertThrows(DashboardException.class, () -> runner.startSession(config, databases,
                "run.tpl", null, null, "nightly", "ann", "1.0", 20, "r2", 10, 0, 1, 0, 0, 21, 0));
        assertEquals("Failed to run test. VUH package is fully consumed", consumed.getMessage());

        int id = Integer.parseInt(start.call());   // a sandbox run may go on
        // Read back as org 21, the session's name has gained " (sandbox)" and its return code is
        // Running.
        JsonNode session = json(get("api/session/" + id, ORG, "21"));
        assertEquals("nightly (sandbox)", session.path("text").asText());
        assertEquals("Running", session.path("returnCode").asText());
        // A second start for the same customer while one session runs is refused with 503, not
        // with a licence message.
        DashboardException busy = assertThrows(DashboardException.class, start::call);
        assertEquals(503, busy.getResponse().getStatus());

        // Each command goes to the running session as org 21; stoptt carries no id. Every one must
        // be accepted, and the action is passed as the assertion message so that a failure names
        // the command.
        for (String action : new String[]{"pause/" + id, "resume/" + id, "throttle?id=" + id + "&vc=5", "unthrottle/" + id, "stoptt"}) {
            HttpResponse<String> control = form("POST", "api/session/" + action, Map.of(), ORG, "21");
            assertEquals("WebLOAD was running and accepted command", message(control), action);
        }
        // While the session runs, the process check answers 201 with a still-running message.
        HttpResponse<String> health = get("api/session/checksessionprocess/" + id, ORG, "21");
        assertEquals(201, health.statusCode());
        assertEquals("session " + id + " is still running", message(health));

        // After the stop, the session reads as Aborted, the process check finds no issues, and a
        // further pause reports that nothing is running.
        HttpResponse<String> stop = form("POST", "api/session/stop/" + id, Map.of(), ORG, "21");
        assertEquals("WebLOAD execution stopped.", message(stop));
        assertEquals("Aborted", json(get("api/session/" + id, ORG, "21")).path("returnCode").asText());
        assertEquals("no issues found for session: " + id, message(get("api/session/checksessionprocess/" + id, ORG, "21")));
        assertEquals("WebLOAD not running", message(form("POST", "api/session/pause/" + id, Map.of(), ORG, "21")));

        // a session without the SaaS id is stopped as an installation stops it, watching the Consoles
        int other = Integer.parseInt(start.call());
        // Clearing ExternalId is what moves this second session off the stop path the first one
        // took.
        sql("UPDATE SessionData SET ExternalId = NULL WHERE SessionID = ?", other);
        // assertTimeoutPreemptively runs the request on another thread and fails after 15 seconds,
        // so a stop that keeps waiting fails the test instead of hanging it.
        HttpResponse<String> stopOther = assertTimeoutPreemptively(Duration.ofSeconds(15),
                () -> form("POST", "api/session/stop/" + other, Map.of(), ORG, "21"), "the stop waits for a Console that ended");
        assertEquals("WebLOAD execution stopped.", message(stopOther));
        // Sent without the org header, with the org given as orgid instead; only the 200 status is
        // checked.
        assertEquals(200, send("POST", "api/session/stopall?orgid=21", null, null).statusCode());
    }

    @Test
    void sessionWhoseConsoleDisappearedIsStopped() throws Exception {
        // Puts a clouds file with a single cloud at the configured path before the process checks
        // run.
        Files.writeString(Path.of(config.getCloudsDataPath()), "<clouds><cloud name=\"aws\">eu</cloud></clouds>");
        // Starts a short-lived process and waits for it, so that its pid belongs to a process that
        // has ended. ExternalId takes the form "exec-N:" followed by that pid.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        int lost = (Integer) sql("INSERT INTO SessionData (Name, StartTime, ReturnCode, OrgId, ExternalId)"
                + " VALUES ('lost', now(), 'Running', 1, ?) RETURNING SessionID", "exec-1:" + gone.pid());
        // Queried without the org header, the check answers 204 for the ended process and rewrites
        // the session's ReturnCode to Aborted.
        HttpResponse<String> health = get("api/session/checksessionprocess/" + lost);
        assertEquals(204, health.statusCode());
        assertEquals("Aborted", sql("SELECT ReturnCode FROM SessionData WHERE SessionID = ?", lost));

        // The test JVM's own pid is certainly alive, so this session's process looks live although
        // its ReturnCode already says the test passed; the plain check answers 205 for that case.
        long alive = ProcessHandle.current().pid();
        int ended = (Integer) sql("INSERT INTO SessionData (Name, StartTime, ReturnCode, OrgId, ExternalId)"
                + " VALUES ('ended', now(), 'Test passed', 1, ?) RETURNING SessionID", "exec-2:" + alive);
        assertEquals(205, get("api/session/checksessionprocess/" + ended).statusCode());
        // the process is not a Console, so the stand-in taskkill leaves it
        assertEquals(204, get("api/session/checksessionprocess/" + ended + "?shutdown=true").statusCode());
        // The shutdown check answered 204, yet this JVM must still be running afterwards.
        assertTrue(ProcessHandle.current().isAlive());
        // The session belongs to org 1, so asking for it as org 8 gives 404.
        assertEquals(404, get("api/session/checksessionprocess/" + ended, ORG, "8").statusCode());
    }

    @Test
    void marketplaceCustomerIsResolvedOnlyByTheMarketplace() throws Exception {
        // A token other than "test" is refused with 500 and an invalid-registration message, and
        // no CustomerAmazon row is written for org 61.
        HttpResponse<String> refused = form("POST", "api/license/resolve-customer?orgid=61",
                Map.of("x-amzn-marketplace-token", "token-from-a-buyer"));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Registration token is not valid"), refused.body());
        assertEquals(null, sql("SELECT Status FROM CustomerAmazon WHERE OrgId = 61"));

        // The token "test" is accepted for org 62, named by header this time, and links it to
        // TEST_AWS_ID with status initialized.
        HttpResponse<String> test = form("POST", "api/license/resolve-customer", Map.of("x-amzn-marketplace-token", "test"),
                ORG, "62");
        assertEquals("Member related Amazon account TEST_AWS_ID", message(test));
        assertEquals("initialized", sql("SELECT Status FROM CustomerAmazon WHERE OrgId = 62"));
        // Without the token field the request is refused with 400.
        assertEquals(400, form("POST", "api/license/resolve-customer?orgid=63", Map.of()).statusCode());
    }

    @Test
    void subscriptionMessagesAndHourlyUsageReport() throws Exception {
        // Writes the licence data file with MAX_VU 500, the maxvu that org 51 is expected to
        // report once subscribed.
        Path licence = Path.of(config.getLicenseDataPath());
        Files.createDirectories(licence.getParent());
        Files.writeString(licence, "{\"HOURS_LICENSED\":100,\"HOURS_USED\":0,\"VUH_LICENSED\":1000,\"VUH_USED\":0,\"MAX_VU\":500,"
                + "\"MAX_TEST_RUNS\":20,\"ACTUAL_TEST_RUNS\":0,\"MAX_TEST_DURATION\":120,\"MAX_CONCURRENT_TESTS\":2,"
                + "\"MAX_LOAD_ZONES\":3,\"DATA_RETENTION\":90,\"LICENSE_FEATURES\":1,\"TOTAL_MAX_VU\":5000}");
        // Org 51 starts registered but not yet subscribed, so its licence reports maxvu 0.
        sql("INSERT INTO CustomerAmazon (OrgId, CustomerAWSAccountId, CustomerIdentifier, ProductCode, Status)"
                + " VALUES (51, 'acct-51', 'cust-51', 'prod-1', 'initialized')");
        // The usage row runs from 50 to 10 minutes before the start of the current hour (2400
        // seconds, 7 VUH), so it lies wholly within the previous full hour.
        sql("INSERT INTO usagetracking (customerid, sessionid, starttime, terminatetime, sessionduration, vuh)"
                + " VALUES (51, 1, date_trunc('hour', now()) - interval '50 minutes', date_trunc('hour', now()) - interval '10 minutes', 2400, 7)");
        assertEquals(0, json(get("api/license/51")).path("maxvu").asInt());

        // The notification's Message field is itself a JSON string, hence the double escaping. The
        // status change lands asynchronously, so the test polls for it.
        Dashboard.aws.send("{\"Type\":\"Notification\",\"Message\":\"{\\\"action\\\":\\\"subscribe-success\\\",\\\"customer-identifier\\\":\\\"cust-51\\\"}\"}");
        await(() -> "subscribe-success".equals(sql("SELECT Status FROM CustomerAmazon WHERE OrgId = 51")), "subscription applied");
        assertEquals(500, json(get("api/license/51")).path("maxvu").asInt());

        // Starting the listeners begins usage reporting; the first record must carry cust-51, the
        // dimension apivuh and the 7 VUH of the seeded row.
        Main.startListeners(config);
        await(() -> !Dashboard.aws.usageRecords().isEmpty(), "usage reported");
        JsonNode record = Dashboard.aws.usageRecords().get(0);
        assertEquals("cust-51", record.path("CustomerIdentifier").asText());
        assertEquals("apivuh", record.path("Dimension").asText());
        assertEquals(7, record.path("Quantity").asInt());

        // This envelope has no Type field, yet the unsubscribe-pending action is still applied and
        // maxvu drops back to 0.
        Dashboard.aws.send("{\"Message\":\"{\\\"action\\\":\\\"unsubscribe-pending\\\",\\\"customer-identifier\\\":\\\"cust-51\\\"}\"}");
        await(() -> "unsubscribe-pending".equals(sql("SELECT Status FROM CustomerAmazon WHERE OrgId = 51")), "unsubscription applied");
        assertEquals(0, json(get("api/license/51")).path("maxvu").asInt());
    }
}
