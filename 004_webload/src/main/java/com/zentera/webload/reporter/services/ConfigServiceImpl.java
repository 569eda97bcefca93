/*
 * Reads the server's settings once from a properties file into a Properties object, then answers
 * each getter from it. Values are trimmed, and a built-in default applies when a key is missing or
 * blank. Folder getters resolve to absolute paths, and the per-organization folders are created on
 * demand. Licence questions go to the importer in the bin folder, either through ImportAdapter or
 * by running it directly.
 */
package com.zentera.webload.reporter.services;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.database.ImportAdapter;
import com.zentera.webload.reporter.services.exceptions.LicenseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings read from one properties file: the system property "com.zentera.webload.settings" names
 * it, "webload.properties" in the working folder otherwise; a missing file or key takes the default,
 * which points at this machine. The bin folder may also be given by "-Dcom.zentera.webload.bin".
 * The licences of the installation are those that the importer of the bin folder grants.
 */
public class ConfigServiceImpl implements ConfigService {
    /**
     * The system property whose value names the settings file.
     */
    public static final String SETTINGS_PROPERTY = "com.zentera.webload.settings";
    private static final Logger log = LoggerFactory.getLogger(ConfigServiceImpl.class);

    private final Properties settings;

    /**
     * Instances come only from generate, which reads the file.
     */
    private ConfigServiceImpl(Properties settings) {
        this.settings = settings;
    }

    public static ConfigService generate() {
        Properties settings = new Properties();
        File file = new File(System.getProperty(SETTINGS_PROPERTY, "webload.properties"));
        // A missing file is not an error, since every key then takes its default; a file that
        // exists but cannot be read is thrown as IllegalStateException.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read settings " + file.getAbsolutePath(), e);
            }
        } else {
            log.info("No settings file {}, using the defaults", file.getAbsolutePath());
        }
        return new ConfigServiceImpl(settings);
    }

    private String get(String key, String defaultValue) {
        String value = settings.getProperty(key, defaultValue);
        // Empty or whitespace-only values count as missing. defaultValue may itself be null, as it
        // is for the AWS keys.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    @Override
    public File getBinDir() {
        // The system property takes precedence over the "bin" key, which takes precedence over the
        // relative folder "bin".
        return new File(System.getProperty("com.zentera.webload.bin", get("bin", "bin")));
    }

    @Override
    public String getDriver() {
        return get("db.driver", "org.postgresql.Driver");
    }

    @Override
    public String getHost() {
        return get("db.host", "127.0.0.1");
    }

    @Override
    public String getPort() {
        return get("db.port", "5432");
    }

    @Override
    public String getName() {
        return get("db.name", "webload");
    }

    @Override
    public String getUser() {
        return get("db.user", "postgres");
    }

    @Override
    public String getPassword() {
        return get("db.password", "postgres");
    }

    @Override
    public File getDataRoot() {
        // A relative path resolves against the working folder.
        return new File(get("dataRoot", "data")).getAbsoluteFile();
    }

    /** Organization 1 (and 0, the same one in the database) uses the plain folder name, others add their id. */
    private File orgFolder(String key, String name, int orgId) {
        // Takes the key's value, or dataRoot/name, and appends the organization id to the folder
        // name itself, not as a subfolder. With the defaults, organization 7 gets data/resources7,
        // while organizations 0 and 1 get data/resources.
        File folder = new File(get(key, new File(getDataRoot(), name).getPath()) + (orgId == 1 || orgId == 0 ? "" : String.valueOf(orgId)))
                .getAbsoluteFile();
        // Creates the folder and any missing parents on every call.
        folder.mkdirs();
        return folder;
    }

    @Override
    public File getResourcesRoot(int orgId) {
        return orgFolder("resourcesRoot", "resources", orgId);
    }

    @Override
    public File getUploadRoot(int orgId) {
        return orgFolder("uploadRoot", "sessions", orgId);
    }

    @Override
    public String getBaseUri() {
        String uri = get("baseUri", "http://127.0.0.1:8095/");
        // Guarantees the trailing slash, so callers can append relative paths directly.
        return uri.endsWith("/") ? uri : uri + "/";
    }

    @Override
    public String getDocRoot() {
        return get("docRoot", "www");
    }

    @Override
    public String getCloudsDataPath() {
        // Defaults to a file under the data root, so changing dataRoot moves it unless this key is
        // set.
        return get("cloudsDataPath", new File(getDataRoot(), "clouds.xml").getPath());
    }

    @Override
    public String getLicenseDataPath() {
        return get("licenseDataPath", new File(getDataRoot(), "license/licenseData.json").getPath());
    }

    @Override
    public String getAccessKey() {
        // Null when the key is unset or blank.
        return get("aws.accessKey", null);
    }

    @Override
    public String getSecretKey() {
        return get("aws.secretKey", null);
    }

    @Override
    public String getRegion() {
        return get("aws.region", null);
    }

    @Override
    public String getQueueUrl() {
        return get("aws.queueUrl", null);
    }

    @Override
    public String getAwsEndpoint() {
        return get("aws.endpoint", null);
    }

    @Override
    public boolean trackUsage() {
        // Any value other than "true", in any case, leaves usage tracking off.
        return Boolean.parseBoolean(get("trackUsage", "false"));
    }

    @Override
    public Integer hasWaveExecutionLicense() {
        // Asks the importer about the "wave" licence; the answer is expected as a number in text.
        String answer = ImportAdapter.init(getBinDir(), "wave");
        try {
            // Negative counts are clamped to 0, and surrounding whitespace is ignored.
            return Math.max(0, Integer.parseInt(answer.trim()));
        } catch (NumberFormatException e) {
            // Any non-numeric answer, such as an error text, is logged and means no licence.
            log.warn("No wave licence: {}", answer);
            return 0;
        }
    }

    @Override
    public void checkDashboardReadLicense() {
        // An empty answer means licensed; any other text is the reason and becomes the 403
        // message.
        String error = ImportAdapter.init(getBinDir(), "dashboard");
        if (!error.isEmpty()) {
            throw new DashboardException(error, Response.Status.FORBIDDEN);
        }
    }

    @Override
    public String checkLocalLicense() throws LicenseException {
        File importer = new File(getBinDir(), "wlImport.exe");
        try {
            // Runs the importer in the bin folder with the single argument "license".
            Process process = new ProcessBuilder(importer.getAbsolutePath(), "license").directory(getBinDir()).start();
            // Reads all of standard output before waiting, so the process cannot stall on a full
            // output pipe while this thread waits for it.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int result = ImportAdapter.exitCode(process.waitFor());
            if (result != 0) {
                // A non-zero code becomes a LicenseException whose message
                // ImportAdapter.resolveError derives from that code.
                throw new LicenseException(ImportAdapter.resolveError(result, ""), null);
            }
            return output;
        } catch (IOException | InterruptedException e) {
            // A failure to start the importer and an interrupted wait both surface as a
            // LicenseException that names the importer's path.
            throw new LicenseException("Cannot ask the importer at " + importer.getAbsolutePath() + " for the licence", e);
        }
    }
}
