package com.zentera.webload.dashboard;

import static com.zentera.webload.dashboard.Dashboard.form;
import static com.zentera.webload.dashboard.Dashboard.get;
import static com.zentera.webload.dashboard.Dashboard.importSample;
import static com.zentera.webload.dashboard.Dashboard.json;
import static com.zentera.webload.dashboard.Dashboard.sample;
import static com.zentera.webload.dashboard.Dashboard.send;
import static com.zentera.webload.dashboard.Dashboard.sql;
import static com.zentera.webload.dashboard.Dashboard.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.model.interfaces.IStatistic;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.Measurement;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;
import com.zentera.webload.reporter.model.statistics.StatisticDefinition;
import com.zentera.webload.reporter.services.MeasurementImportStatus;
import com.zentera.webload.reporter.services.MeasurementImporterImpl;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Upload and import, metrics, explainer, analytics reports and resource files. */
class ImportAndAnalysisTest {

    @BeforeAll
    static void start() throws Exception {
        Dashboard.start();
    }

    private static List<String> ids(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        List<String> ids = new ArrayList<>();
        json(response).forEach(m -> ids.add(m.path("id").asText() + (m.path("leaf").asInt() == 1 ? "" : "/")));
        return ids;
    }

    @Test
    void uploadAndImportSessionFiles() throws Exception {
        assertEquals(202, upload("api/session/upload", "part.ls", sample("demo.ls"), Map.of()).statusCode());
        int id = importSample("uploaded");
        assertEquals("uploaded", json(get("api/session/" + id)).path("text").asText());
        assertEquals("checkout", json(get("api/session/" + id)).path("testDescription").asText());
        assertEquals(4L, sql("SELECT count(*) FROM sessionstatdef WHERE sessionid = ? AND measurementid = 0", id));
        HttpResponse<String> again = null;
        for (String ext : new String[]{"ls", "sdb", "isd", "dat"}) {
            again = upload("api/session/upload", "uploaded." + ext, sample("demo." + ext), Map.of());
        }
        assertEquals(500, again.statusCode(), "a session by that name already exists");

        Path folder = Files.createTempDirectory(Dashboard.dataRoot, "import");
        for (String ext : new String[]{"ls", "sdb", "isd"}) {
            Files.write(folder.resolve("local." + ext), sample("demo." + ext));
        }
        assertEquals(500, get("api/session/import?lsFile=local&lsPath=" + folder).statusCode(), ".dat is missing");
        Files.write(folder.resolve("local.dat"), sample("demo.dat"));
        HttpResponse<String> imported = get("api/session/import?lsFile=" + folder.resolve("local.ls"));
        assertEquals(201, imported.statusCode(), imported.body());
        String location = imported.headers().firstValue("Location").orElse("");
        assertEquals("local", json(get("api/" + location.substring(location.indexOf("session/")))).path("text").asText());
        assertEquals(500, get("api/session/import?lsFile=missing.ls").statusCode());
    }

    @Test
    void discoverMetrics() throws Exception {
        int id = importSample("metrics");
        assertEquals(List.of("Total/", "agenda@lg1/"), ids(get("api/metrics/find?query=*&sessionid=" + id)));
        assertEquals(List.of("Total.Performance Measurements/", "Total.Transaction Counters/"),
                ids(get("api/metrics/find?query=Total.*&sessionid=" + id)));
        assertEquals(List.of("Total.Performance Measurements.Hit Time/", "agenda@lg1.Performance Measurements.Hit Time/"),
                ids(get("api/metrics/find?query=*.*.Hit%20*&sessionid=" + id)));
        HttpResponse<String> transactions = get("api/metrics/find?query=Total.Transactions.*&sessionid=" + id);
        assertEquals("Login", json(transactions).path(0).path("text").asText());
        HttpResponse<String> severities = get("api/metrics/find?query=logs");
        assertEquals(5 * 7, json(severities).size());
        assertEquals("Warning.ge", json(severities).path(2 * 7 + 5).path("id").asText());
        assertEquals(404, get("api/metrics/find?query=*&sessionid=9999").statusCode());
        assertEquals(500, get("api/metrics/find?query=*").statusCode());
    }

    @Test
    void queryMatchingWalksEachLevel() {
        StatisticDefinition tree = new StatisticDefinition();
        tree.addStatistic(null, "Total", 0, "Hit Time", "Performance Measurements", 1);
        tree.addStatistic(null, "main@lg.example.com", 0, "Hit Time", "Performance Measurements", 2);
        tree.addStatistic(null, "main@lg.example.com", 0, "Hits Per Second", "Performance Measurements", 3);
        tree.addStatistic(null, "Total", 0, "Total Login Transactions", "Transaction Counters", 4);

        List<IStatistic> byDottedName = tree.findMStatisticsByQuery("main@lg.example.com.Performance Measurements.*");
        assertEquals("[Hit Time, Hits Per Second]", byDottedName.toString());
        assertEquals(3L, ((Measurement) tree.findMStatisticsByQuery("*.*.Hits*").get(0)).getId());
        assertEquals("[Average]", tree.findMStatisticsByQuery("Total.*.Hit Time.*.Average").toString());
        Measurement hitTime = (Measurement) tree.findMStatisticsByQuery("Total.Performance Measurements.Hit Time").get(0);
        assertEquals(hitTime, tree.findMStatisticsByQuery("Total.Performance Measurements.Hit Time.Time.Max").get(0).getParent().getParent());
        assertEquals("[]", tree.findMStatisticsByQuery("Total.Performance").toString());
        assertEquals("[]", tree.findMStatisticsByQuery("Total.Performance Measurements.Hit").toString());
    }

    @Test
    void importStatusRules() throws Exception {
        int id = importSample("status");
        Database database = new Database(Dashboard.config.getDriver(), Dashboard.config.getHost(), Dashboard.config.getPort(),
                "webload_test", Dashboard.config.getUser(), Dashboard.config.getPassword());
        SessionData session = database.getSessionById(id, 1);
        MeasurementImporterImpl importer = new MeasurementImporterImpl(database, Dashboard.config.getBinDir());
        Measurement loadSize = (Measurement) database.getStatistics(null, id)
                .findMStatisticsByQuery("Total.Performance Measurements.Load Size").get(0);
        MeasurementElement element = new MeasurementElement(loadSize, loadSize.getDefaultStatType(), "", "", false);
        element.setSessionData(session);

        MeasurementImportStatus running = importer.addMeasurementAndGetStatus(element, 0, false);
        assertFalse(running.isImportFinal());
        MeasurementImportStatus done = importer.addMeasurementAndGetStatus(element, System.currentTimeMillis() + 10000, false);
        assertTrue(done.isImportFinal() && done.isImportOk(), done.toString());
        assertTrue(element.isImported());
        assertEquals(3L, sql("SELECT count(*) FROM sessionstatdata WHERE id = ?", loadSize.getId()));

        MeasurementElement logs = new MeasurementElement("import_dat_file", "3;" + id, 5, session);
        assertTrue(importer.addMeasurementAndGetStatus(logs, System.currentTimeMillis() + 10000, true).isImportOk());
        assertEquals("Connection refused", sql("SELECT message FROM logdata WHERE sessionid = ?", id));
        assertEquals(3, database.getMinLogSeverity(id));

        Files.delete(Path.of(session.getPath().replace(".ls", ".isd")));
        MeasurementElement hitTime = new MeasurementElement((Measurement) database.getStatistics(null, id)
                .findMStatisticsByQuery("Total.*.Hit Time").get(0), loadSize.getDefaultStatType(), "", "", false);
        hitTime.setSessionData(session);
        MeasurementImportStatus failed = importer.addMeasurementAndGetStatus(hitTime, System.currentTimeMillis() + 10000, false);
        assertTrue(failed.isImportFinal() && !failed.isImportOk());
        assertEquals("IMPORT FAILED, \".isd\" file is missing.", failed.getMessage());
        Files.write(Path.of(session.getPath().replace(".ls", ".isd")), sample("demo.isd"));
        assertTrue(importer.addMeasurementAndGetStatus(hitTime, System.currentTimeMillis() + 10000, false).isImportOk(),
                "a failed import is tried again");
    }

    @Test
    void explainMetrics() throws Exception {
        int id = importSample("explained");
        Map<String, String> request = new LinkedHashMap<>();
        request.put("target", "Total.Performance Measurements.Load Size");
        request.put("sessionid", String.valueOf(id));
        String hitTime = "&target=" + Dashboard.encode("Total.Performance Measurements.Hit Time.Time.Average");
        String body = "target=" + Dashboard.encode(request.get("target")) + hitTime + "&sessionid=" + id + "&relative=true";

        HttpResponse<String> plain = send("POST", "api/explainer", "application/x-www-form-urlencoded", body.getBytes());
        assertEquals(200, plain.statusCode(), plain.body());
        assertTrue(json(plain).path("data").asText().startsWith("Hit Time is the average time"));
        assertTrue(json(plain).path("data").asText().endsWith("(ChatGPT integration not configured)"));

        Path settings = Dashboard.dataRoot.resolve("explainer_settings.json");
        Files.writeString(settings, "{\"openAiToken\":\"local\",\"openAiBaseUrl\":\"http://127.0.0.1:18097/\"}");
        try {
            HttpResponse<String> explained = send("POST", "api/explainer", "application/x-www-form-urlencoded", body.getBytes());
            String data = json(explained).path("data").asText();
            assertTrue(data.contains("AI Generated Explanation:<br/>The data has 3 rows."), data);
            assertTrue(data.contains("Hit Time.Average (Imported) ranges from 0.50 to 1.10, average 0.77."), data);
            String got = json(get("api/explainer?" + body)).path("data").asText();   // the GET, with its defaults
            assertTrue(got.contains("The data has 3 rows. Load Size.(Current) ranges from 10.00 to 30.00"), got);
            assertEquals(2L, sql("SELECT count(*) FROM sessionstatdef WHERE sessionid = ? AND measurementid = 1", id));
            String withEmpty = body + "&target=" + Dashboard.encode("Total.Transaction Counters.Total Login Transactions");
            String uneven = json(send("POST", "api/explainer", "application/x-www-form-urlencoded", withEmpty.getBytes())).path("data").asText();
            assertTrue(uneven.contains("The data has 3 rows."), "a series without points keeps its column: " + uneven);
            assertEquals("No measurement selected to explain", json(form("POST", "api/explainer",
                    Map.of("target", "Total.Nothing", "sessionid", String.valueOf(id)))).path("data").asText());
        } finally {
            Files.delete(settings);
        }
    }

    @Test
    void analyticsReports() throws Exception {
        int id = importSample("reported");
        get("api/metrics/find?query=*&sessionid=" + id);
        HttpResponse<String> csv = get("api/analytics?sessionid=" + id + "&format=csv&name=summary");
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.headers().firstValue("content-disposition").orElse("").endsWith("summary.csv"));
        assertTrue(csv.body().startsWith("Session,Generator,Group,Measurement,Points,Average,Min,Max\n"
                + "reported,Total,Performance Measurements,Hit Time,0,,,\n"), csv.body());
        HttpResponse<String> pdf = get("api/analytics?sessionid=" + id);
        assertTrue(pdf.body().startsWith("%PDF-1.4") && pdf.body().contains("(reported  Total  Performance Measurements"));
        HttpResponse<String> xls = get("api/analytics?sessionid=" + id + "&format=XLS");
        assertEquals(500, xls.statusCode());
        assertTrue(json(xls).path("message").asText().contains("Format XLS is not written by this stand-in"));
        assertEquals(500, get("api/analytics?format=CSV").statusCode());
    }

    @Test
    void manageResourceFiles() throws Exception {
        String org = "X-Grafana-Org-Id";
        assertEquals(200, send("POST", "api/resource/createFolder?path=/&newfolder=scripts", null, null, org, "6").statusCode());
        assertEquals(500, send("POST", "api/resource/createFolder?path=/&newfolder=scripts", null, null, org, "6").statusCode());
        assertEquals(403, send("POST", "api/resource/createFolder?path=/&newfolder=../up", null, null, org, "6").statusCode());

        assertEquals(202, uploadResource("scripts", "login.js", "wlHttp.Get(\"/\")".getBytes()).statusCode());
        HttpResponse<String> unsafe = uploadResource("scripts", "form.pdf",
                "%PDF-1.4\n1 0 obj << /OpenAction << /S /JavaScript /JS (app.alert(1)) >> >> endobj\n".getBytes());
        assertEquals("File form.pdf is unsafe", json(unsafe).path("message").asText());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("data/users.csv"));
            out.write("user,password\nann,secret\n".getBytes());
        }
        assertEquals(202, uploadResource("scripts", "bundle.zip", zip.toByteArray()).statusCode());

        assertEquals("[{\"name\":\"bundle\",\"directory\":true},{\"name\":\"login.js\",\"directory\":false}]",
                listing(get("api/resource?path=scripts", org, "6")));
        assertEquals("[]", listing(get("api/resource?path=scripts&templatesonly=1", org, "6")).replace("{\"name\":\"bundle\",\"directory\":true}", ""));
        HttpResponse<String> download = get("api/resource/download?path=scripts/bundle/data&filename=users.csv&orgid=6");
        assertEquals("user,password\nann,secret\n", download.body());
        assertEquals(200, send("DELETE", "api/resource?path=/scripts&filename=bundle", null, null, org, "6").statusCode());
        assertEquals(200, send("DELETE", "api/resource?path=/scripts&filename=login.js", null, null, org, "6").statusCode());
        assertEquals("[]", listing(get("api/resource?path=scripts", org, "6")));
        assertEquals(404, get("api/resource?path=nowhere", org, "6").statusCode());
    }

    private static HttpResponse<String> uploadResource(String folder, String name, byte[] content) throws Exception {
        return upload("api/resource/upload", name, content, Map.of("destinationpath", folder), "X-Grafana-Org-Id", "6");
    }

    private static String listing(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        List<String> entries = new ArrayList<>();
        json(response).forEach(r -> entries.add("{\"name\":\"" + r.path("name").asText() + "\",\"directory\":"
                + r.path("directory").asBoolean() + "}"));
        entries.sort(null);
        return "[" + String.join(",", entries) + "]";
    }
}
