/*
 * Launches a load-test session as an external Windows process and returns the id of the session
 * that run creates in the database. call() first checks the executable and, when usage tracking is
 * on, the customer's license. It then turns the template into either an absolute file path or a
 * temporary JSON file, picks a session file name and builds a cmd.exe command line. After launch
 * it polls once a second: a new session row ends the wait with that row's id, while an exited
 * process is diagnosed from its XML results file. call() overwrites lsPath and lsName when they
 * are blank, so a second call on the same instance reuses the first call's values.
 */
package com.zentera.webload.reporter.database;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.usage.UsageInfo;
import com.zentera.webload.reporter.services.ConfigService;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunSessionJob implements Callable<String> {
	private final String template;
	/**
	 * Folder for the .ls session file; call() replaces it with the customer's upload root when it
	 * is null or empty.
	 */
	private String lsPath;
	/**
	 * Session name without extension; call() generates it when it is null or empty.
	 */
	private String lsName;
	private final String testDesc;
	private final String createdBy;
	private final String versionBuild;
	private final long virtualClients;
	private final long probingClient;
	private long executionDuration;
	private long maxVU;
	/**
	 * Non-zero marks a sandbox run, which may proceed after the licensed hours are used up and
	 * gets a fixed name instead of a numbered one.
	 */
	private final long sandbox;
	private final long customerId;
	private final long spawncount;
	private Logger log = LoggerFactory.getLogger(RunSessionJob.class);

	private ConfigService configService;
	private DatabaseServiceProvider databaseServiceProvider;

	public RunSessionJob(ConfigService configService, DatabaseServiceProvider databaseServiceProvider,
						 String template, String lsPath, String lsName, String testDesc, String createdBy, String versionBuild,
						 long virtualClients, long probingClient, long executionDuration, long maxVU, long sandbox, long customerId, long spawncount) {
		this.configService = configService;
		this.databaseServiceProvider = databaseServiceProvider;
		this.template = template;
		this.lsPath = lsPath;
		this.lsName = lsName;
		this.testDesc = testDesc;
		this.createdBy = createdBy;
		this.versionBuild = versionBuild;
		this.virtualClients = virtualClients;
		this.probingClient = probingClient;
		this.executionDuration = executionDuration;
		this.maxVU = maxVU;
		this.sandbox = sandbox;
		this.customerId = customerId;
		this.spawncount = spawncount;
	}

	/**
	 * Blocks until a session id is found or the process exits. IOException and SQLException are
	 * rethrown wrapped in DashboardException, the same type thrown for every failed check.
	 */
	public String call() {
		log.info("Starting session for template {}", template);
		log.info("customer id is " + customerId);
		String codeToRun;
		try {
			File binDir = configService.getBinDir();
			File webloadExe = new File(binDir, "WebLOAD.exe");
			if (!webloadExe.exists()) {
				log.warn("Cannot run test - couldn't find webload exe file at " + webloadExe.getAbsolutePath());
				throw new DashboardException("Failed to run session. WebLOAD Console was not found");
			}

			if (template == null) {
				throw new DashboardException("template not specified");
			}

			if (configService.trackUsage()) {
				log.info("Getting usage info for customer " + customerId);
				UsageInfo activeUI = this.databaseServiceProvider.getDatabase().getUsageInfo(customerId);
				// A zero customer id or a zero feature mask in the returned record means no
				// license, and the run stops before any process starts.
				if (activeUI.getCustomerId() == 0 || (activeUI.getLicensefeatures() == 0)) {
					log.info("couldn't get usage info");
					throw new DashboardException("Failed to run test. No license is available");
				} else {
					// Hours are enforced only when the lowest feature bit is set. With used hours
					// at or above licensed hours, e.g. 100 of 100, a non-sandbox run is refused.
					if ((activeUI.getLicensefeatures() & 0x1) == 1) {
						if (activeUI.getLicensedHours() <= activeUI.getUsedHours()) {
							if (sandbox == 0)
								throw new DashboardException("Failed to run test. VUH package is fully consumed");
							else
								log.info("License was exhausted but allowing sandbox run");
						}
					}
				}
			} else {
				log.debug("usage tracking is turned off");
			}

			// A template starting with '{' is taken as inline JSON and anything else as a file
			// path; charAt(0) needs a non-empty template.
			if (template.charAt(0) != '{') // json indicator
			{
				File templateFile = new File(template);
				// A path that does not exist as given is retried relative to the customer's
				// resources root before the run fails.
				if (!templateFile.exists()) {
					log.debug("getting resources path for org " + customerId);
					File relativeTemplateFile = new File(configService.getResourcesRoot((int) customerId), template);
					if (relativeTemplateFile.exists()) {
						templateFile = relativeTemplateFile;
					} else {
						throw new DashboardException("Template file not found: " + relativeTemplateFile.getAbsolutePath());
					}
				}
				codeToRun = templateFile.getAbsolutePath();
			} else {
				log.debug("template is in fact json");

				codeToRun = template; // used as is when no agendapath is found
				String respath = configService.getResourcesRoot((int) customerId).getAbsolutePath();
				log.debug("resources path is " + respath);
				String workStr = template;
				// The resources root is inserted at the start of each "agendapath" value. 13 is
				// the length of the searched text, so the root lands just after the opening quote:
				// with root C:\res, "a.tpl" becomes "C:\resa.tpl".
				int loc = workStr.indexOf("agendapath\":\""); // prefix each agendapath value with the resources path
				if (loc >= 0) {
					do {
						log.debug("found agendapath at " + loc);
						codeToRun = new StringBuilder(workStr).insert(loc + 13, respath).toString();
						workStr = codeToRun;
						// Searching from loc + 1 in the already extended string skips the match
						// just handled, so each occurrence is prefixed once.
						loc = workStr.indexOf("agendapath\":\"", loc + 1);
						log.debug("current json is " + workStr);
					} while (loc >= 0);
				}

				// Every backslash is doubled after the insertion, so Windows separators in the
				// inserted root become JSON escapes; backslashes already present in the template
				// are doubled as well.
				codeToRun = codeToRun.replace("\\","\\\\");

				log.debug("final json: " + codeToRun);
				// The executable receives the JSON as a file path; the temp file is deleted when
				// the JVM exits.
				Path jsonFile = Files.createTempFile("sess", "@.json");
				jsonFile.toFile().deleteOnExit();
				Files.write(jsonFile, codeToRun.getBytes(StandardCharsets.UTF_8));
				codeToRun = jsonFile.toString();
			}

			if (lsPath == null || lsPath.isEmpty()) {
				lsPath = this.configService.getUploadRoot((int) customerId).getAbsolutePath();
			}
			if (lsName == null || lsName.isEmpty()) {
				if (sandbox == 0) {
					// Numbering starts at the stored count plus one, zero-padded to four digits.
					// Count 6 with description "Load" gives "Load (0007)", and each name already
					// in the database raises the number by one.
					int count = databaseServiceProvider.getDatabase().getNextSessionCount(testDesc == null ? "session" : testDesc);
					log.debug("got session count of " + count + " from db");
					boolean nameAlreadyExists = false;
					do {
						if (testDesc == null || testDesc.isEmpty())
							lsName = "session (" + String.format("%04d", count + 1) + ")";
						else
							lsName = testDesc + " (" + String.format("%04d", count + 1) + ")";
						log.debug("session name should be " + lsName);
						if (databaseServiceProvider.getDatabase().getSession(lsName, null, null) != null) {
							nameAlreadyExists = true;
							count++;
						} else {
							nameAlreadyExists = false;
						}

					} while (nameAlreadyExists);

				} else {   // sandbox : session name will be: <test description> (sandbox)
					if (testDesc == null || testDesc.isEmpty())
						lsName = "session (sandbox)";
					else
						lsName = testDesc + " (sandbox)";

				}
				log.debug("final session name is " + lsName);
			} else {
				log.debug("supplied session name is " + lsName);
			}

			String lsFullFileName = lsPath + File.separator + lsName + ".ls";

			// The executable writes its result XML here. The file is read only if the process
			// exits before a session is found.
			File resultsFile = File.createTempFile(lsName, ".xml");
			resultsFile.deleteOnExit();

			// Snapshot taken before launch, so that the loop can spot a new session when usage
			// tracking is off.
			int latestSessionId = getLatestSessionId((int) customerId);

			List<String> args = new ArrayList<>();
			// cmd /c start /wait runs the executable and waits for it. The quoted argument after
			// /wait fills start's window-title slot, so the executable path is not taken as the
			// title.
			args.add("cmd.exe");
			args.add("/c");
			args.add("start");
			args.add("/wait");
			args.add("\"title\"");
			args.add(webloadExe.getAbsolutePath());
			args.add(escapeCmdArg(codeToRun));
			args.add(escapeCmdArg(lsFullFileName));

			if (testDesc != null) {
				args.add("/ai_TestDescription");
				args.add(escapeCmdArg(testDesc));
			}
			if (createdBy != null) {
				args.add("/ai_CreatedBy");
				args.add(escapeCmdArg(createdBy));
			}
			if (versionBuild != null) {
				args.add("/ai_VersionBuild");
				args.add(escapeCmdArg(versionBuild));
			}
			if (virtualClients > 0) {
				args.add("/vc");
				args.add(String.valueOf(virtualClients));
			}
			if (probingClient > 0) {
				args.add("/pc");
				args.add(String.valueOf(probingClient));
			}
			args.add("/db");
			args.add("/dbpmm");
			args.add("/ar");
			// The value after /ar is sent only when positive, as the duration times 60; e.g. 5
			// gives 300.
			if (executionDuration > 0) {
				args.add(String.valueOf(executionDuration * 60));
			}

			// A nano-time value serves as the external id that the loop looks up when usage
			// tracking is on.
			String saasID = String.valueOf(System.nanoTime());
			if (configService.trackUsage()) {
				args.add("/saas");
				args.add("/saasid");
				args.add(saasID);
			}

			if (customerId > 0) {
				args.add("/cust");
				args.add(String.valueOf(customerId));
				args.add("/orgid");
				args.add(String.valueOf(customerId));
			}
			if (maxVU > 0) {
				args.add("/mvu");
				args.add(String.valueOf(maxVU));
			}

			if (spawncount > 0) {
				args.add("/spawn");
				args.add(String.valueOf(spawncount));
			}

			args.add("/rc");
			args.add(escapeCmdArg(resultsFile.getAbsolutePath()));

			log.info("Running: " + args.toString());
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.directory(binDir);
			pb.redirectErrorStream(true);

			Process process = pb.start();

			// Each pass checks the database first and the process second, so a session found ends
			// the wait even while the process is still running.
			while (true) {
				if (configService.trackUsage()) {
					int newSessionId = getSessionIdforSaaSId((int) customerId, saasID);
					if (newSessionId > 0) {
						log.info("New session started for saas id: " + saasID + ". SessionId=" + newSessionId);
						return String.valueOf(newSessionId);
					}
				} else {
					int newSessionId = getLatestSessionId((int) customerId);
					// Any difference from the snapshot taken before launch counts as the new
					// session.
					if (newSessionId != latestSessionId) {
						log.info("New session started. SessionId=" + newSessionId);
						return String.valueOf(newSessionId);
					}
				}

				try {
					// While the process runs, exitValue() throws IllegalThreadStateException; the
					// catch below turns that into another poll after one second.
					int result = process.exitValue();
					log.debug("webload process exited with return value of: " + result);

					if (result < 0) {
						log.warn("Error running WebLOAD: " + result);
						throw new DashboardException("Error running WebLOAD: " + result);
					}

					if (!resultsFile.exists()) {
						log.warn("Failed to run session. No results file created");
						throw new DashboardException("Failed to run session. No results file created");
					}

					FileReader fr = new FileReader(resultsFile);
					// The buffer is sized from the file length in bytes, and a single read is made
					// into it.
					char[] cbuf = new char[(int) resultsFile.length()];
					fr.read(cbuf);
					fr.close();

					String description = null;
					String rawResponse = new String(cbuf);
					String errorDescription = "";
					// The non-greedy match takes the first ErrorDescription attribute. A non-empty
					// value gets ". " appended so that a Description can follow it.
					Pattern pattern = Pattern.compile("<el ErrorDescription=\"([\\s\\S]*?)\"/>");
					Matcher matcher = pattern.matcher(rawResponse);
					if (matcher.find()) {
						errorDescription = matcher.group(1);
						if (!errorDescription.isEmpty()) {
							errorDescription += ". ";
						}
					}
					pattern = Pattern.compile("<el Description=\"([\\s\\S]*?)\"/>");
					matcher = pattern.matcher(rawResponse);
					if (matcher.find()) {
						description = matcher.group(1);
						// A busy console maps to HTTP 503. Text containing "Test passed" counts as
						// success and returns the latest session id.
						if (description.contains("Console is already open")) {
							log.info("console is busy. desc:" + description + ", raw response: " + rawResponse);
							errorDescription = "Console is busy";
							throw new DashboardException(errorDescription, Response.Status.SERVICE_UNAVAILABLE);
						} else if (description.contains("Test passed")) {
							log.info("test is over. desc:" + description + ", raw response: " + rawResponse);
							int newSessionId = getLatestSessionId((int) customerId);
							log.info("Test already passed. SessionId=" + newSessionId);
							return String.valueOf(newSessionId);
						}
						// Any other description is joined to the error text to form the message;
						// e.g. "Timeout" and "Aborted" give "Timeout. Aborted".
						errorDescription += description;
						if (!errorDescription.isEmpty()) {
							log.info("Session ended in error. Description:" + errorDescription + ", raw response: " + rawResponse);
							throw new DashboardException(errorDescription);
						}
					}

					// Reached when there is no Description element, or when both texts are empty.
					log.info("Session ended in error. could not parse Description, raw response: " + rawResponse);
					throw new DashboardException("Failed to run session");

				} catch (IllegalThreadStateException itse) {
					// process is still running
				}
				try {
					// An interrupt is ignored and polling continues.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					//NOOP
				}
			}
		} catch (IOException ioe) {
			log.info("Error Running webload. IOException: " + ioe.toString(), ioe);
			throw new DashboardException("Error running WebLOAD", ioe);
		} catch (SQLException sce) {
			log.info("Error Running webload. SQLException: " + sce.toString(), sce);
			throw new DashboardException("Error running WebLOAD", sce);
		}
	}

	// Arguments without blanks reach cmd.exe unquoted, so its special characters are caret-escaped
	private static String escapeCmdArg(String arg) {
		// Arguments with a space or tab are returned untouched. Otherwise a&b becomes a^&b, while
		// "a & b" stays as it is.
		if (arg.indexOf(' ') >= 0 || arg.indexOf('\t') >= 0) {
			return arg; // quoted by ProcessBuilder
		}
		return arg.replaceAll("([\\^&|<>()%!\"])", "^$1");
	}

	/**
	 * Returns 0 when no session carries the external id, which the loop treats as not started yet.
	 */
	private int getSessionIdforSaaSId(int orgId, String saasId) throws SQLException {
		SessionData latestSession = databaseServiceProvider.getDatabase().getSessionforExternalId(orgId, saasId);
		if (latestSession == null)
			return 0;

		return latestSession.getSessionId();
	}

	/**
	 * Returns 0 when the customer has no sessions, so the customer's first session still differs
	 * from the snapshot.
	 */
	private int getLatestSessionId(int orgId) throws SQLException {
		SessionData latestSession = databaseServiceProvider.getDatabase().getLatestSession(orgId);
		if (latestSession == null)
			return 0;

		return latestSession.getSessionId();

	}
}
