/*
 * Serves a REST resource under /session that looks up, renames, deletes, searches, uploads,
 * downloads and imports stored load-test sessions, and that starts, pauses, resumes, throttles and
 * stops live runs. Stored data is read and written through the injected database provider, always
 * keyed by a session id plus an org id. The org id comes from an org-id header (default 1) or, in
 * a few calls, from a query or form field. Live-run control launches operating-system commands: a
 * ping helper in the configured bin directory carries commands, while tasklist, ps and taskkill
 * find or end the console process. The process-check endpoint compares the stored session status
 * with the real process and terminates cloud machines still tied to the session's external id.
 */
package com.zentera.webload.dashboard.service;

import com.zentera.cloud.CloudLoad;
import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.database.ImportAdapter;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.services.ConfigService;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.FileUploader;
import com.zentera.webload.reporter.services.SessionRunner;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Every endpoint needs the USER or ADMIN role. The injected services are shared by all requests,
 * and the only per-call state is the MDC "service" entry that the run-control methods set and then
 * remove in finally blocks.
 */
@Path("/session")
@RolesAllowed({"USER", "ADMIN"})
public class SessionService {
  // Used by stopSession only when a graceful stop times out and no process id is known. It kills
  // every process with this image name, not just the one serving the session.
  private static final String TASKKILL_FORCE_WEBLOAD = "taskkill /F /IM \"webload.exe\"";
  // The process id taken from the session's external id is appended directly after this prefix
  // before the command is run.
  private static final String TASKKILL_FORCE_WEBLOAD_PID = "taskkill /F /PID ";
  private Logger log = LoggerFactory.getLogger(SessionService.class);

  // Every database call goes through getDatabase() at the moment of use, so a provider replaced
  // through setDatabaseServiceProvider takes effect on the next request.
  @Inject
  private DatabaseServiceProvider databaseServiceProvider;

  // uploadSession hands every uploaded stream to this service, together with the database, and
  // returns the response it builds unchanged.
  @Inject
  private FileUploader fileUploader;

  // Supplies the bin directory, the per-org upload root, the license checks, the usage-tracking
  // flag and the path of the clouds data file that this resource relies on.
  @Inject
  private ConfigService configService;

  // Launches runs and waits for them to start. Both startSession and checkSessionStatus block
  // inside it until a session id appears or a timeout exception is thrown.
  @Inject
  private SessionRunner sessionRunner;

  // Lets the uploader be set without injection, for example when the resource is wired by hand.
  public void setFileUploader(FileUploader fileUploader) {
    this.fileUploader = fileUploader;
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Get a session by its Id", notes = "Get session details based on the Session Id", tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 200, message = "Session found. Session details returned"),
          @ApiResponse(code = 404, message = "Session not found")})
  @Path("{id}")
  public SessionData getSessionById(
          @ApiParam(value = "Id of the session to get", required = true)  @PathParam("id") int sessionId,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException {

    // A null result, which includes an existing id that belongs to another org, is turned into a
    // 404 below.
    SessionData session = databaseServiceProvider.getDatabase().getSessionById(sessionId,orgId);

    if (session == null) {
      // The response is built before it is thrown, so JAX-RS sends this 404 with its plain-text
      // body as given instead of passing it through an exception mapper.
      throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
              .entity("Session not found by id:" + sessionId)
              .build());
    }
    return session;
  }
  @POST
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "update session description", notes = "update session description in the database by id", tags = {"session",})
  public Response updateSessionDescription(
          @ApiParam(value = "Id of the Session to update", required = true) @PathParam("id") int sessionId,
          @ApiParam(value = "updated description for the session")   @QueryParam("description")  String description,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException {

    // Exactly one changed row counts as success. Zero rows (no such session in this org) and more
    // than one row both end in a DashboardException rather than a 404.
    int affectedRows = databaseServiceProvider.getDatabase().updateSessionDescriptionByID(sessionId,orgId,description);
    if (affectedRows == 1) {
      log.info("Session " + sessionId + " (org:" + orgId + ") description was updated");
      return Response.ok(Collections.singletonMap("message", "Session " + sessionId + " updated")).build();
    } else {
      throw new DashboardException("Unexpected update session description result. Session id " + sessionId + ", affected rows:" + affectedRows);
    }
  }

  @DELETE
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Delete a session", notes = "Delete session from the database by id", tags = {"session",})
  public Response deleteSession(
          @ApiParam(value = "Id of the Session to delete", required = true)
          @PathParam("id") int sessionId,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException {

    // Same one-row rule as the description update. Deleting an id that is missing in this org
    // raises DashboardException instead of returning 404.
    int affectedRows = databaseServiceProvider.getDatabase().deleteSessionByID(sessionId,orgId);
    if (affectedRows == 1) {
      log.info("Session " + sessionId + " deleted");
      return Response.ok(Collections.singletonMap("message", "Session " + sessionId + " deleted")).build();
    } else {
      throw new DashboardException("Unexpected delete session result. Session id " + sessionId + ", affected rows:" + affectedRows);
    }
  }

  public void setDatabaseServiceProvider(DatabaseServiceProvider databaseServiceProvider) {
    this.databaseServiceProvider = databaseServiceProvider;
  }

  @DELETE
  @Path("/deleteTestSessions")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Delete sessions of specified test", notes = "Delete sessions from the database by their test name", tags = {"session",})
  public Response deleteTestSessions(
          @ApiParam(value = "test name", required = true) @QueryParam("testName") String name,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException {

    // No row count is required here. Zero deleted sessions still returns 200, with the message "0
    // sessions for test ... were deleted".
    int affectedRows = databaseServiceProvider.getDatabase().deleteSessionsByTestName(name,orgId);

    log.info(affectedRows + " sessions for test " + name + " were deleted");
    return Response.ok(Collections.singletonMap("message", affectedRows + " sessions for test " + name + " were deleted")).build();
  }

  @PUT
  @Path("/resetSessionsTest")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "reset connection between sessions and test by resetting testname", tags = {"session",})
  public Response resetSessionsTest(
          @ApiParam(value = "test name", required = true) @QueryParam("testName") String name,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException {

    // As with deleteTestSessions, any count including zero is reported with a 200. The header org
    // id limits which sessions are reset.
    int affectedRows = databaseServiceProvider.getDatabase().resetSessionsTest(name,orgId);

    log.info(affectedRows + " sessions for test " + name + " were reset");
    return Response.ok(Collections.singletonMap("message", affectedRows + " sessions for test " + name + " were reset")).build();
  }

  @GET
  @Path("/findSessions")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Find sessions based on name, date and session result. Same as GET /session", tags = {"session",})
  public List<SessionData> findSessions(
          @ApiParam(value = "Filter by session name") @QueryParam("name") String name,
          @ApiParam(value = "Filter by time range. Can be: Last 6 Months,Last 3 Months,Last Month,Last Week,Last Day, or a number of recent days", allowableValues = "Last 6 Months,Last 3 Months,Last Month,Last Week,Last Day") @QueryParam("timeRange") String timeRange,
          @ApiParam(value = "Filter by session status", allowableValues = "Test passed,Test failed,Running") @QueryParam("returnCode") String returnCode,
          @ApiParam(value = "Filter by session description (in dashboard - load-test name)") @QueryParam("description") String description,
          @ApiParam(value = "optional timezone offset", required = false) @QueryParam("TZoffset") int TZOffset,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // Runs the same query as getFindSessions but returns names exactly as stored. The TZoffset
    // parameter plays no part in this endpoint.
    List<SessionData> sessions = databaseServiceProvider.getDatabase().findSessions(name, timeRange, returnCode,description,orgId);
    return sessions;
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Find sessions based on name, date and session result. Same as GET /session/findSessions", tags = {"session",})
  public List<SessionData> getFindSessions(
          @ApiParam(value = "Filter by session name") @QueryParam("name") String name,
          @ApiParam(value = "Filter by time range. Can be: Last 6 Months,Last 3 Months,Last Month,Last Week,Last Day, or a number of recent days", allowableValues = "Last 6 Months,Last 3 Months,Last Month,Last Week,Last Day") @QueryParam("timeRange") String timeRange,
          @ApiParam(value = "Filter by session status", allowableValues = "Test passed,Test failed,Running") @QueryParam("returnCode") String returnCode,
          @ApiParam(value = "Filter by session description (in dashboard - load-test name)") @QueryParam("description") String description,
          @ApiParam(value = "optional timezone offset", required = false) @QueryParam("TZoffset") int TZOffset,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // Same filters as findSessions. The loop below may then rewrite display names in place on the
    // returned objects.
    List<SessionData> sessions = databaseServiceProvider.getDatabase().findSessions(name, timeRange, returnCode,description,orgId);

    // TZoffset is a primitive int, so a missing query parameter arrives as 0 and skips the rewrite
    // completely.
    if (TZOffset!=0){
      for (int i = 0 ;i < sessions.size();i = i + 1){
        SessionData sd = sessions.get(i);
        // Only sessions with a test description whose whole original name ends in "T" and four
        // digits are renamed. For example, "cart_xT1530" qualifies, while "cart_x" and
        // "cart_xT153" do not.
        if (sd.getTestDescription() != null && sd.getOrigName().matches("([\\s\\S]*?)(T)(\\d\\d)(\\d\\d)")) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
          sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
          // The offset is in minutes and is scaled by 60000 ms. With an offset of -180, a start of
          // 12:00 GMT becomes 15:00, and the formatter's GMT zone keeps that shifted value
          // unchanged when printed.
          Timestamp ts=new Timestamp(sd.getStartTime().getTime()-(TZOffset*60000));
          String timestamp= sdf.format(ts);
          // Keeps the name up to its last underscore and appends the shifted time. For example,
          // "checkout_run" with a 15:00 start becomes "checkout (yyyy-MM-dd 15:00)", with the date
          // filled in.
          String newName=sd.getName().substring(0,sd.getName().lastIndexOf('_'))+" ("+timestamp+")";
          sd.setName(newName);
          // sd is the same object already in the list, so this set leaves the order and the size
          // unchanged.
          sessions.set(i,sd);
        }
      }
    }

    return sessions;
  }

  @POST
  @Path("/upload")
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @ApiOperation(value = "Upload session files",
          notes = "Uploads a file. All session files needs to be uploaded (ls,sdb,isd,dat). Once all files are uploaded, the session will be imported to the database",
          tags = {"session",}
  )

  @ApiResponses(value = {
          @ApiResponse(code = 202, message = "File Accepted. Waiting for other files"),
          @ApiResponse(code = 201, message = "Session Created. Path to new session is returned. All files received and session imported.",
                  response = URI.class)})
  public Response uploadSession(
          @ApiParam(value = "The file to upload", required = true)
          @FormDataParam("file") InputStream input,
          @FormDataParam("file") FormDataContentDisposition fileDisposition,
          @ApiParam(value = "Override the file name with this name", example = "myfile.ls", required = false)
          @FormDataParam("customname") String customName,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {

    log.debug("Upload " + customName + "," + fileDisposition);
    // A non-empty customname form field wins. Otherwise the file name from the part's content
    // disposition is used.
    String fileName = customName;
    if (fileName == null || fileName.isEmpty()) {
      fileName = fileDisposition.getFileName();
    }

    // Drops everything up to and including the first colon. For example, "C:\dir\a.ls" becomes
    // "\dir\a.ls", and a name with no colon is passed on unchanged.
    if (fileName != null && fileName.contains(":")) {
      fileName = fileName.substring(fileName.indexOf(":") + 1);
      log.debug("IE Bug - removed drive: {}", fileName);
    }
    // The stream is passed on unread, so this method never closes it. Whether this call completes
    // a session import is decided entirely by the uploader.
    Response response = fileUploader.uploadFile(databaseServiceProvider.getDatabase(), input, fileName,orgId);
    return response;
  }

  @GET
  @Path("/download")
  @Produces({"application/octet-stream"})
  @ApiOperation(value = "download session zip",
          notes = "download file",
          tags = {"session",}
  )
  public Response downloadSession(
          @ApiParam(value = "session id to download", required = true)
          @QueryParam("id") int sessionId,
          @ApiParam(value = "org id for the session, only used if X-Grafana-Org-Id header is missing", required = false)
          @QueryParam("orgid") int orgIdQuery,
          @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) {

    // The header is an Integer, so it is null when absent, and only then does the query value
    // count. A missing query value arrives as 0.
    int oID = orgIdQuery;
    if (orgIdHeader != null) {
      oID = orgIdHeader;
    }

    SessionData session = null;
    try {
      // A database failure becomes a DashboardException with the cause attached, so the caller
      // never sees a raw SQLException.
      session = databaseServiceProvider.getDatabase().getSessionById(sessionId, oID);
    } catch (SQLException e) {
      log.error("Unexpected SQL Error retrieving session " + sessionId, e);
      throw new DashboardException("Unexpected SQL Error retrieving session " + sessionId, e);
    }

    if (session == null) {
      throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
              .entity("Session not found by id:" + sessionId)
              .build());
    }

    log.debug("got session id " + sessionId + " and name is " + session.getOrigName());

    // The original name, not the display name that getFindSessions may rewrite, is the base name
    // of the files on disk.
    String sessionName = session.getOrigName();

    File tempZipFile = null;
    InputStream is=null;
    try {

      // Created in the JVM's default temp directory with a "sess" prefix and a ".zip" suffix. Each
      // request gets its own file, so concurrent downloads do not collide.
      tempZipFile = File.createTempFile("sess", ".zip");
      log.debug("temp zip filename is " + tempZipFile.getAbsolutePath());
      FileOutputStream fos = new FileOutputStream(tempZipFile);
      ZipOutputStream outs = new ZipOutputStream(fos);

      int bytes_read;
      byte[] buffer = new byte[2048];
      File srcFile;
      // Extensions that have no readable file are skipped without error. A session with no files
      // on disk therefore still produces a valid zip that holds no entries.
      String[] sessionExtensions = {"ls", "dat", "isd", "sdb", "mdb"};
      for (String sessExtesion : sessionExtensions) {
        // Files are looked up in the upload root of the org chosen above, named from the original
        // name plus the extension, so "run7" finds "run7.ls", "run7.dat" and so on.
        srcFile = new File(configService.getUploadRoot(oID).getAbsolutePath(), sessionName + "." + sessExtesion);
        if (srcFile.canRead()) {
          log.debug("processing file into zip " + srcFile.getName());
          String entryName = sessionName + "." + sessExtesion;
          ZipEntry zipEntry = new ZipEntry(entryName);
          // Each entry keeps the source file's last-modified time, so extracted files show their
          // original timestamps.
          zipEntry.setTime(srcFile.lastModified());
          FileInputStream ins = new FileInputStream(srcFile);
          outs.putNextEntry(zipEntry);
          // Copies the file in 2048-byte chunks. read returns -1 only at end of file, so short
          // reads are written with their true length.
          while ((bytes_read = ins.read(buffer)) != -1) {
            outs.write(buffer, 0, bytes_read);
          }
          outs.closeEntry();
          ins.close();
        }
      }
      // Closing the zip stream writes the central directory and closes the underlying file stream.
      // This has to happen before the file is read back, or the archive would be incomplete.
      outs.close();

      // The input stream is opened before the path is deleted, and the response body is read from
      // that already-open handle.
      java.nio.file.Path p = Paths.get(tempZipFile.getAbsolutePath());
      is = Files.newInputStream(p);
      Files.delete(p);
    } catch (IOException e) {
      log.error("Unexpected IO exception getting session " + sessionName, e);
      throw new DashboardException("Unexpected IO exception getting session " + sessionName, e);
    }

    // The download name is the original session name plus ".zip", written unquoted in the
    // Content-Disposition header.
    return Response.ok(is).header("Content-Disposition", "attachment; filename=" + sessionName + ".zip").build();

  }

  @GET
  @Path("/import")
  @Consumes({MediaType.MULTIPART_FORM_DATA})
  @ApiOperation(value = "Import a session file from the file system",
          notes = "Import a session file from a file to the database. The path needs to be readable to the server. If the server does not have access to the " +
                  "file, use POST /session/upload instead.",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 201, message = "Session Imported. Path to new session is returned", response = URI.class,
                  responseHeaders = { @ResponseHeader(name = "location", description = "path to newly imported session") }),
          @ApiResponse(code = 500, message = "File not found or error importing")})
  @Produces({MediaType.APPLICATION_JSON})
  public Response importSession(
          @ApiParam(value = "Full path to .ls file or .ls file name", required = true) @QueryParam("lsFile") String lsName,
          @ApiParam(value = "Path to .ls file (optional, only used when lsFile is not full path)", required = false) @QueryParam("lsPath") String lsPath,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {

    // Read before validation, so the bin directory is resolved even for requests that fail on a
    // missing lsFile.
    File binDir = configService.getBinDir();

    if (lsName == null) {
      throw new DashboardException("lsFile not specified");
    }

    // A dot anywhere in the name counts as an extension. "run7" becomes "run7.ls", while "my.run"
    // is left unchanged and no ".ls" is added.
    if (!(lsName.contains("."))) {
      lsName += ".ls";
    }

    // With no lsPath, the fallback directory is the upload root of the header org.
    if (lsPath == null || lsPath.isEmpty()) {
      lsPath = configService.getUploadRoot(orgId).getAbsolutePath();
    }

    // The name is first tried as given, absolute or relative to the server's working directory,
    // and only then under lsPath. The error message reports the second path tried.
    File loadSessionFile = new File(lsName);
    if (!loadSessionFile.exists()) {
      loadSessionFile = new File(lsPath, lsName);
      if (!loadSessionFile.exists()) throw new DashboardException("File to import not found locally at " + loadSessionFile.getAbsolutePath());
    }

    // The import runs synchronously on the request thread. Any failure, including a returned
    // string that is not a valid URI, is wrapped in a DashboardException.
    ImportAdapter importAdapter = new ImportAdapter(binDir, databaseServiceProvider.getDatabase(), loadSessionFile.getAbsolutePath(),orgId);
    try {
      String importedSessionUri = importAdapter.call();
      URI sessionUri = new URI(importedSessionUri);
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "File imported. " + sessionUri);
      // Responds 201 with the imported session's URI both in the Location header and in the body
      // text.
      return Response.created(sessionUri)
              .entity(resp)
              .build();
    } catch (Exception e) {
      throw new DashboardException("Error importing", e);
    }
  }

  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @ApiOperation(value = "Start running a load session in the local Console.",
          notes = "Execute a load session in the local Console. 'Insert statistics into the database while running' is expected to be enabled in the Console global options in WebLOAD 10.6 and older",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 201, message = "Session Started. Path to the running session is returned", response = URI.class),
          @ApiResponse(code = 202, message = "Timeout (60 seconds) waiting for session to start"),
          @ApiResponse(code = 500, message = "Error launching session"),
          @ApiResponse(code = 503, message = "Console not available - maybe console is open?"),
  })
  public Response startLoadSession(
          @ApiParam(value = "Local path of the load template (.tpl) to run, or JSON structure to run", required = true)
          @FormParam("template") String template,
          @ApiParam(value = "Local path to save the resultant Load Session (.ls) file")
          @FormParam("lsPath") String lsPath,
          @ApiParam(value = "File name of the resultant Load Session (.ls) file")
          @FormParam("lsName") String lsName,
          @ApiParam(value = "Test Id or test description")
          @FormParam("testDesc") String testDesc,
          @ApiParam(value = "Created by user name")
          @FormParam("createdBy") String createdBy,
          @ApiParam(value = "Version and build of the system under test")
          @FormParam("versionBuild") String versionBuild,
          @ApiParam(value = "The time, in seconds, to wait for the session to start")
          @FormParam("responseTimeout") @DefaultValue("180") int responseTimeout,
          @ApiParam(value = "Optional id to track session start", required = false)
          @FormParam("requestId") String requestId,
          @ApiParam(value = "Optional virtualClients to allocate in WebRM floating license", required = false)
          @FormParam("virtualClients") long virtualClients,
          @ApiParam(value = "Optional probingClient to allocate in WebRM floating license", required = false)
          @FormParam("probingClient") long probingClient,
          @ApiParam(value = "Optional limit execution Duration to so many seconds", required = false)
          @FormParam("executionDuration") long executionDuration,
          @ApiParam(value = "Optional tell system we're sandboxed", required = false)
          @FormParam("sandbox") long sandbox,
          @ApiParam(value = "tell system who's our customer", required = false)
          @FormParam("customer") @DefaultValue("1") long customerId,
          @ApiParam(value = "tell system spawning factor - VC per process", required = false)
          @FormParam("spawncount") long spawncount,
          @ApiParam(value = "tell system what's our max VU per run")
          @FormParam("maxVU") long maxVU,
          @HeaderParam("X-Grafana-Org-Id") Long orgIdHeader) {
    // The "customer" form field, which defaults to 1, serves as the org id unless the header is
    // present. The header takes precedence.
    long orgId = customerId;
    if (orgIdHeader != null){
      orgId = orgIdHeader;
    }
    // The arguments move into the helper's order, where maxVU comes before sandbox. That differs
    // from the order of the form fields, so any change here must follow the helper's signature.
    return startSession(template, lsPath, lsName, testDesc, createdBy, versionBuild, responseTimeout, requestId, virtualClients, probingClient, executionDuration,
            maxVU, sandbox, orgId, spawncount);
  }

  // Checks run in a fixed order: the dashboard read license, then a positive wave execution
  // license count, and only then the blocking launch in sessionRunner.
  private Response startSession(String template, String lsPath, String lsName, String testDesc, String createdBy, String versionBuild,
                                int responseTimeout, String requestId, long virtualClients, long probingClient, long executionDuration,
                                long maxVU, long sandbox, long customerId, long spawncount) {

    //do license check
    configService.checkDashboardReadLicense();

    //license management
    //in order to start a webload session we need an appropriate license
    if (!(configService.hasWaveExecutionLicense() > 0)) {
      // A count of zero or less lands here. The exception ends the request before anything is
      // launched, so no process or database row is created.
      log.info("no webload wave license. will not start session and will throw an exception");
      throw new DashboardException("Your license does not allow running sessions");
    } else {
      log.info("webload wave license. will start session");
    }

    log.debug("got sandbox value of " + sandbox + " and customer id of " + customerId);

    try {
      // Tags every log line this thread writes during the launch. The finally block removes the
      // tag so pooled request threads do not carry it into later requests.
      MDC.put("service", "session start");
      log.info("Starting session for template {} requestId {} ", template, requestId);

      // Blocks for up to responseTimeout seconds. It returns the new session id, or throws
      // TimeoutException or InterruptedException, and both of those become a 202 below.
      String newSessionId = sessionRunner.startSession(configService, databaseServiceProvider, template, lsPath, lsName, testDesc, createdBy, versionBuild,
              responseTimeout, requestId, virtualClients, probingClient, executionDuration, maxVU, sandbox, customerId, spawncount);

      log.info("New session started. SessionId=" + newSessionId);
      // A relative URI. Under JAX-RS, Response.created resolves it against the application's base
      // URI when it builds the Location header.
      URI location = new URI("session/" + newSessionId);
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "New Session started. " + location.toString());
      resp.put("code", "STARTED");
      resp.put("sessionid", String.valueOf(newSessionId));

      return Response.created(location).entity(resp).build();

    } catch (URISyntaxException e) {
      log.info("Error Running webload. URISyntaxException:" + e.toString(), e);
      throw new DashboardException("Error running WebLOAD. URISyntaxException ", e);

    } catch (TimeoutException e) {
      // A 202 with code TIMEOUT tells the caller the run may still start. The caller can then poll
      // GET /session/starting with the same requestId.
      log.info("New session not started yet. timeout");
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "Timed out waiting for session to start");
      resp.put("code", "TIMEOUT");
      return Response.accepted(resp).build();

    } catch (InterruptedException e) {
      log.info("New session not started yet. timeout");
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "Timed out waiting for session to start, interrupted");
      resp.put("code", "TIMEOUT");
      return Response.accepted(resp).build();
    } finally {
      MDC.remove("service");
    }

  }

  // Has the same success and timeout response shapes as startSession. It only waits on a run that
  // was already launched and never starts one itself.
  @Path("/starting")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Get the session that started",
          notes = "Get session details started by POST /session. May return timeout if it didn't yet start",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 201, message = "Session Started. Path to the running session is returned", response = URI.class),
          @ApiResponse(code = 202, message = "Timeout (60 seconds) waiting for session to start"),
          @ApiResponse(code = 500, message = "Error launching session")})
  public Response checkSessionStatus(
          @ApiParam(value = "Full path to .ls file or .ls file name", required = true) @QueryParam("responseTimeout") @DefaultValue("180") int responseTimeout,
          @ApiParam(value = "Optional RequestId for tracking", required = false) @QueryParam("requestId") String requestId) {

    try {
      MDC.put("service", "session check");

      log.debug("Checking if session started. requestId: {}", requestId);

      // responseTimeout defaults to 180 when the query parameter is missing, and a null requestId
      // is passed on as is.
      String newSessionId = sessionRunner.checkSessionStatus(responseTimeout, requestId);

      log.info("New session started. SessionId=" + newSessionId);
      URI location = new URI("session/" + newSessionId);
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "New Session started. " + location.toString());
      resp.put("code", "STARTED");
      resp.put("sessionid", String.valueOf(newSessionId));

      return Response.created(location).entity(resp).build();

    } catch (URISyntaxException e) {
      log.info("Error Running webload. URISyntaxException:" + e.toString(), e);
      throw new DashboardException("Error running WebLOAD. URISyntaxException ", e);

    } catch (TimeoutException e) {
      log.info("New session not started yet. timeout");
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "Timed out waiting for session to start");
      resp.put("code", "TIMEOUT");
      return Response.accepted(resp).build();

    } catch (InterruptedException e) {
      log.info("New session not started yet. timeout");
      Map<String, String> resp = new HashMap<>();
      resp.put("response", "Timed out waiting for session to start, interrupted");
      resp.put("code", "TIMEOUT");
      return Response.accepted(resp).build();
    } finally {
      MDC.remove("service");
    }

  }

  // Returns 1 when a tasklist line for the image in the pattern has exactly this PID, 0 when
  // tasklist exits with status 0 and no line matches, and -1 on a non-zero exit or an exception.
  private int isProcessRunning(String id) {

    try {
      log.debug("getting tasklist");
      ProcessBuilder pb = new ProcessBuilder("tasklist");
      pb.redirectErrorStream(true);
      Process p = pb.start();

      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      // The pattern needs the image name, then spaces, then digits, and case is ignored. A line
      // such as "<image>     4321 Console" yields group 1 "4321".
      Pattern pattern = Pattern.compile("webload\\.exe *(\\d+)", Pattern.CASE_INSENSITIVE);
      Matcher m;
      while ((line = br.readLine()) != null) {
        m = pattern.matcher(line);
        if (m.find()) {
          String pid = m.group(1);
          log.debug("WebLOAD PID:" + pid);

          // The ids are compared as strings, so "0123" does not equal "123".
          if (pid.equals(id)) {
            return 1;
          }

        }
      }
      // Only reached when no line matched. The exit status then decides between 0 (not found) and
      // -1 (tasklist failed).
      int exitValue = p.waitFor();

      if (exitValue != 0) {
        log.error("Error checking is webload is running. tasklist = ", exitValue);
        return -1;
      } else {
        log.debug("WebLOAD PID not found");
        return 0;
      }
    } catch (IOException e) {
      log.error("Error checking is webload is running", e);
      return -1;

    } catch (InterruptedException e) {
      log.error("Error checking is webload is running", e);
      return -1;
    }

  }

  // Returns the PID of the first matching tasklist line, 0 when tasklist succeeds without a match,
  // and -1 on failure. When several instances run, only the first listed one is reported.
  private long webLoadRunningPid() {

    try {
      log.debug("getting tasklist");
      ProcessBuilder pb = new ProcessBuilder("tasklist");
      pb.redirectErrorStream(true);
      Process p = pb.start();

      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      Pattern pattern = Pattern.compile("webload\\.exe *(\\d+)", Pattern.CASE_INSENSITIVE);
      Matcher m;
      while ((line = br.readLine()) != null) {
        m = pattern.matcher(line);
        if (m.find()) {
          String pid = m.group(1);
          log.debug("WebLOAD PID:" + pid);
          return Long.valueOf(pid);

        }
      }
      int exitValue = p.waitFor();

      if (exitValue != 0) {
        log.error("Error checking is webload is running. tasklist = ", exitValue);
        return -1;
      } else {
        log.debug("WebLOAD PID not found");
        return 0;
      }
    } catch (IOException e) {
      log.error("Error checking is webload is running", e);
      return -1;

    } catch (InterruptedException e) {
      log.error("Error checking is webload is running", e);
      return -1;
    }

  }

  // Only a positive PID counts as running. A tasklist failure (-1) is therefore treated the same
  // as no process at all.
  private boolean isWebLoadRunning() {
    long webLoadRunningPid = webLoadRunningPid();
    return webLoadRunningPid > 0;

  }

  // Sends an action to the running console through the ping helper. Exit 0 is reported as
  // accepted, 1 as not running, and anything else as an error. The response is always 200 unless
  // launching the helper or reading the database fails.
  private Response sessionAction(int sessionId, int orgId, String action,String param) {

    MDC.put("service", "session action");
    log.info("session {} action {}", sessionId, action);

    String failedReason = "";
    int retValGracefull = 0;
    Process processGracefull;
    String processId = "";

    Runtime rt = Runtime.getRuntime();
    try {
      File binDir = configService.getBinDir();

      File TTPingExe = new File(binDir, "TestTalkPing.exe");

      // Id 0, as used by stoptt, skips the running check. Any other id with no matching process
      // skips the helper and is reported with code 1, "not running".
      if (sessionId!=0 && !isWebLoadRunning()) {
        log.debug("asking for webload action but it's not running");
        retValGracefull = 1;
      } else {

        // With usage tracking on and a positive id, the part of the external id before the first
        // colon is appended. For example, "7:4321" gives the address "MonitorControl7".
        String address = "MonitorControl";
        if (configService.trackUsage() && sessionId > 0) {
          String externalId = databaseServiceProvider.getDatabase().getExternalIdforSession(sessionId,orgId);
          if (externalId != null) {
            String[] vars = externalId.split(":");
            address += vars[0]; // get the address
            log.debug("using saas control address of " + address);

            if (vars.length > 1) {
              processId = vars[1]; //getprocess id
            }
          } else {
            log.debug("No special external saas address supplied");
          }
        }
        log.debug("calling TTPing");

        // This string is built only for the log line. The process is launched from the args list
        // below, which holds the action and an optional parameter but not the session id.
        String cmd = TTPingExe.getAbsolutePath() + " -c " + address + "@localhost "+action+" "+ sessionId;
        log.debug("executing action command with: " + cmd);
        List<String> args = new ArrayList<>();
        args.add(TTPingExe.getAbsolutePath());
        args.add("-c");
        args.add(address + "@localhost");
        args.add(action);

        // pause, resume and unthrottle pass "", so nothing is added. throttle passes the VC count
        // and stoptt passes "0" as an extra argument.
        if (param.length() > 0) {
          args.add(param);
        }

        ProcessBuilder pb = new ProcessBuilder(args);
        // Runs with the bin directory as its working directory and with stderr merged into stdout.
        // Only the exit code is used.
        pb.directory(binDir);
        pb.redirectErrorStream(true);
        processGracefull = pb.start();
        try {
          // The exit code drives the message below. An interrupt while waiting is recorded as -1,
          // which falls into the error message.
          retValGracefull = processGracefull.waitFor();
          log.debug("TTPing was called. retval is {}",retValGracefull);
        } catch (InterruptedException e) {
          log.debug("interrupted");
          retValGracefull = -1;
        }
      }



      // These messages are also logged under "Stopping session" even though the action may be
      // pause, resume or throttle.
      if (retValGracefull == 0) {
        failedReason = "WebLOAD was running and accepted command";
      } else if (retValGracefull == 1) {
        failedReason = "WebLOAD not running";
      } else {
        failedReason = "WebLOAD not running or error. (code=" + retValGracefull + ")";
      }

      log.info("Stopping session {} - {}", sessionId, failedReason);
      Map<String, String> resp = new HashMap<>();
      resp.put("message", failedReason);

      resp.put("sessionid", String.valueOf(sessionId));

      return Response.ok().entity(resp).build();

    } catch (IOException e) {
      throw new DashboardException("Error communicating with WebLOAD", e);
    }
    catch (SQLException e) {
      throw new DashboardException("Error communicating with WebLOAD - DB error", e);
    } finally {
      MDC.remove("service");
    }
  }

  // Stops a run in stages: a graceful stop through the ping helper, up to 72 polls five seconds
  // apart, a forced taskkill if the process is still up, and finally marking the session aborted
  // in the database with the resulting message.
  private Response stopSession(int sessionId, int orgId) {

    MDC.put("service", "session stop");
    log.info("Trying to stop session {}", sessionId);

    String failedReason = "";
    int retValGracefull = 0;
    Process processGracefull;
    String processId = "";

    Runtime rt = Runtime.getRuntime();
    try {
      File binDir = configService.getBinDir();

      File TTPingExe = new File(binDir, "TestTalkPing.exe");

      // When no process is found, retValGracefull stays 0, so the polling below still runs. Its
      // first check after 5 s finds nothing and reports "execution stopped".
      if (isWebLoadRunning()) {

        String address = "MonitorControl";
        // Unlike sessionAction, there is no positive-id check here. With usage tracking on, any id
        // is looked up for an external address and process id.
        if (configService.trackUsage()) {
          String externalId = databaseServiceProvider.getDatabase().getExternalIdforSession(sessionId,orgId);
          if (externalId != null) {
            String[] vars = externalId.split(":");
            address += vars[0]; // get the address
            log.debug("using saas control address of " + address);

            if (vars.length > 1) {
              processId = vars[1]; //getprocess id
            }
          } else {
            log.debug("No special external saas address supplied");
          }
        }
        log.debug("Initial check shows webload is running. calling TTPing");

        String cmd = TTPingExe.getAbsolutePath() + " -c " + address + "@localhost stop " + sessionId;
        log.debug("executing stop command with: " + cmd);
        List<String> args = new ArrayList<>();
        args.add(TTPingExe.getAbsolutePath());
        args.add("-c");
        args.add(address + "@localhost");
        // Only "stop" is sent, with no session id argument.
        args.add("stop");

        ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(binDir);
        pb.redirectErrorStream(true);
        processGracefull = pb.start();
        try {
          retValGracefull = processGracefull.waitFor();
          log.debug("TTPing was called. retval is {}",retValGracefull);
        } catch (InterruptedException e) {
          log.debug("interrupted");
          retValGracefull = -1;
        }
      } else {
        log.debug("stopping webload but it's not running");
      }

      if (retValGracefull == 0) {

        // Two flags are kept because the polling checks either the known process id or any process
        // with the image name. The forced-kill test below reads whichever flag that choice used.
        boolean isRunningBool = false;
        boolean isRunning = false;

        // An interrupt during the sleep is swallowed and polling continues, so an interrupted
        // thread still waits out the full cycle.
        for (int i = 0; i < 72; i++) {  //check every 5 seconds for 6 minutes

          try {
            Thread.sleep(5000);
          } catch (InterruptedException ignore) {
          }

          // With a process id from the external id, that exact PID is checked through
          // isStillAlive, which reports "running" on a timeout or error. Without one, any process
          // with the image name counts.
          if (!processId.isEmpty()) {
            isRunning = isStillAlive(processId);

            if (!isRunning) {
              failedReason = "WebLOAD execution stopped.";
              break;
            }

          } else {
            isRunningBool = isWebLoadRunning();
            if (!isRunningBool) {
              failedReason = "WebLOAD execution stopped.";
              break;
            }
          }
        }

        // Both flags hold the result of the last poll. True here means the process was still up
        // after all 72 polls, so it is force-killed.
        if ((!processId.isEmpty() && isRunning) || (processId.isEmpty() && isRunningBool)) {
          // graceful stop failure - kill process
          int retVal;
          Process processKill;
          if (!processId.isEmpty()) {
            log.warn("WebLOAD did not stop. killing process " + processId);
            // Kills only the PID from the external id. The other branch kills every process with
            // the image name.
            processKill = rt.exec(TASKKILL_FORCE_WEBLOAD_PID + processId);
            try {
              retVal = processKill.waitFor();
            } catch (InterruptedException e) {
              log.debug("interrupted");
              retVal = -1;
            }
          } else {
            log.warn("WebLOAD did not stop. killing process");
            processKill = rt.exec(TASKKILL_FORCE_WEBLOAD);
            try {
              retVal = processKill.waitFor();
            } catch (InterruptedException e) {
              log.debug("interrupted");
              retVal = -1;
            }
          }
          // taskkill's exit status picks the message: 0 means aborted, 128 is treated as already
          // stopped, and any other code is reported as it is.
          if (retVal == 0) {
            failedReason = "WebLOAD execution aborted.";
          } else if (retVal == 128) {
            failedReason = "WebLOAD execution stopped.";
          } else {
            failedReason = "WebLOAD execution not aborted. (code=" + retVal + ")";
          }
        }
      } else if (retValGracefull == 1) {
        failedReason = "WebLOAD not running";
      } else {
        failedReason = "WebLOAD not running or error. (code=" + retValGracefull + ")";
      }

      // The message is stored as the abort reason. A row count other than 1 only adds a note, and
      // the response is still 200.
      int affectedRows = databaseServiceProvider.getDatabase().updateSessionAborted(sessionId, failedReason);
      if (affectedRows != 1) {
        failedReason += " Session data not updated.";
      }

      log.info("Stopping session {} - {}", sessionId, failedReason);
      Map<String, String> resp = new HashMap<>();
      resp.put("message", failedReason);

      // Code STOPPED is returned in every case, including when nothing was running. Callers must
      // read the message to know what actually happened.
      resp.put("code", "STOPPED");
      resp.put("sessionid", String.valueOf(sessionId));

      return Response.ok().entity(resp).build();

    } catch (IOException e) {
      throw new DashboardException("Error stopping WebLOAD", e);
    }
    catch (SQLException e) {
      throw new DashboardException("Error stopping WebLOAD - error updating session", e);
    } finally {
      MDC.remove("service");
    }
  }

  @POST
  @Path("/stop/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @ApiOperation(value = "Stop a running session",
          notes = "Try to abort the current running execution; mark session as Aborted",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 200, message = "Session Started. Path to the running session is returned", response = URI.class),
          @ApiResponse(code = 500, message = "Error launching session")})
  public Response stopLoadSession(@ApiParam(value = "Id of the Session to stop", required = false) @PathParam("id") int sessionId,
                                  @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // Blocks for as long as stopSession polls, which can be several minutes before the forced kill
    // and database update.
    return stopSession(sessionId,orgId);


  }

  @POST
  @Path("/pause/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @ApiOperation(value = "Pause a running session",
          notes = "Try to pause the current running execution;",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 200, message = "Session Asked to paused. Path to the running session is returned", response = URI.class),
          @ApiResponse(code = 500, message = "Error launching session")})
  public Response pauseLoadSession(@ApiParam(value = "Id of the Session to pause", required = true) @PathParam("id") int sessionId,
                                  @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // The empty parameter means the helper receives only "pause".
    return sessionAction(sessionId,orgId,"pause","");


  }

  @POST
  @Path("/resume/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @ApiOperation(value = "Resume a paused session",
          notes = "Try to resume the current paused execution;",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 200, message = "Session Asked to paused. Path to the running session is returned", response = URI.class),
          @ApiResponse(code = 500, message = "Error launching session")})
  public Response resumeLoadSession(@ApiParam(value = "Id of the Session to resume", required = true) @PathParam("id") int sessionId,
                                   @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // The empty parameter means the helper receives only "resume".
    return sessionAction(sessionId,orgId,"resume","");


  }

  @POST
  @Path("/unthrottle/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @ApiOperation(value = "unthrottle a session",
          notes = "Try to unthrottle the current session execution;",
          tags = {"session",})
  @ApiResponses(value = {
          @ApiResponse(code = 200, message = "Session Asked to paused. Path to the running session is returned", response = URI.class),
          @ApiResponse(code = 500, message = "Error launching session")})
  public Response unthrottleLoadSession(@ApiParam(value = "Id of the Session to unthrottle", required = true) @PathParam("id") int sessionId,
                                    @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // The empty parameter means the helper receives only "unthrottle".
    return sessionAction(sessionId,orgId,"unthrottle","");


  }

  @POST
  @Path("/throttle")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Throttle a session",
          notes = "Try to throttle the current execution;",
          tags = {"session",})
  public Response throttleLoadSession(@ApiParam(value = "Id of the Session to throttle", required = true) @QueryParam("id") int sessionId,
                                      @ApiParam(value = "VC count", required = true) @QueryParam("vc") int count,
                                      @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // The VC count becomes the helper's extra argument. For example, vc=50 sends "throttle 50".
    return sessionAction(sessionId,orgId,"throttle", Integer.toString(count));

  }

  @POST
  @Path("/stoptt")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "stop WebLOAD network comunicator process",
          notes = "Will stop WebLOAD network comunicator process if no session is running",
          tags = {"session",})
  public Response stopTestTalkProcess(@HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{

    // Session id 0 makes sessionAction skip both the running-process check and the external-id
    // lookup, so the command is always sent.
    return sessionAction(0,orgId,"stoptt", "0");

  }

  // Chooses the command from os.name. Names containing "win" use tasklist, names containing "nix"
  // or "nux" use ps, and others, such as "Mac OS X", return false without running anything.
  boolean isStillAlive(String pidStr) {
    String OS = System.getProperty("os.name").toLowerCase();
    String command = null;
    if (OS.indexOf("win") >= 0) {
      log.debug("Check alive Windows mode. Pid: [{}]", pidStr);
      // Runs through cmd so the quoted PID filter reaches tasklist intact. A found process adds a
      // row whose text contains the PID.
      command = "cmd /c tasklist /FI \"PID eq " + pidStr + "\"";
      return isProcessIdRunning(pidStr, command);
    } else if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0) {
      log.debug("Check alive Linux/Unix mode. Pid: [{}]", pidStr);
      // ps ends with status 1 when it finds no process, which the check takes for a failure (so
      // "running"); asking for process 1 as well keeps its status 0
      command = "ps -o pid= -p 1," + pidStr;
      return isProcessIdRunning(pidStr, command);
    } else {
      log.debug("Default Check alive for Pid: [{}] is false", pidStr);
      return false;
    }


  }

  // Leans toward "running": a timeout, a non-zero exit or any exception returns true. Only a clean
  // exit whose output has no line containing the PID returns false.
  boolean isProcessIdRunning(String pid, String command) {
    log.debug("Command [{}]", command);

    try {
      Runtime rt = Runtime.getRuntime();
      Process pr = rt.exec(command);

      InputStreamReader isReader = new InputStreamReader(pr.getInputStream());
      BufferedReader bReader = new BufferedReader(isReader);
      String strLine;
      // Give it 5 seconds to respond.
      if (!pr.waitFor(5000, TimeUnit.MILLISECONDS)) {
        log.warn("Took too long to check; will assume process is running.");
        // Assume it's still running.
        return true;
      }

      StringBuilder sb = new StringBuilder();
      while ((strLine = bReader.readLine()) != null) {
        if (strLine.contains(pid)) {
          return true;
        }
        sb.append(strLine);
      }
      // Safe to call because waitFor returned true, so the process has exited and exitValue cannot
      // throw.
      int exitValue = pr.exitValue();
      if (exitValue != 0) {
        log.warn("Check process didn't work correctly; will assume process is running. exitValue:" + exitValue);
        return true;
      } else {
        log.info("Process not found: {}", sb);
        return false;
      }
    } catch (Exception ex) {
      log.warn("Got exception using system command [{}].", command, ex);
      return true;
    }
  }

  // Reads an XML file with StAX and returns, in document order, the first attribute of every
  // "cloud" element, added when that element closes. A missing file gives an empty list, and a
  // parse error returns whatever was collected before it.
  List<String> getCloudNames(String fileName)
  {

    log.debug("Reading cloud params file " + fileName);
    String param = null;
    String paramValue = null;
    String text = null;
    List<String> clouds = new ArrayList<>();
    try{
      File cloudFile = new File(fileName);
      if (!cloudFile.exists()){
        return clouds ;//empty
      }

      XMLInputFactory factory = XMLInputFactory.newInstance();
      // DTDs and external entities are switched off, so the parser resolves nothing outside the
      // file itself.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader reader =
              factory.createXMLStreamReader(new FileInputStream(cloudFile));

      while (reader.hasNext()) {

        int Event = reader.next();

        switch (Event) {

          case XMLStreamConstants.START_ELEMENT:

            if ("cloud".equals(reader.getLocalName())) {

              // Takes the attribute at index 0, whatever its name. The order of attributes in the
              // file therefore matters.
              param = reader.getAttributeValue(0);;

            }

            break;

          case XMLStreamConstants.CHARACTERS:

            // Remembers only the most recent trimmed text event. Each text event replaces the one
            // before it.
            text = reader.getText().trim();
            break;

          case XMLStreamConstants.END_ELEMENT:
            switch(reader.getLocalName()) {
              case "cloud":
                paramValue = text;
                // Adds the name captured at the matching start tag. A nested "cloud" element would
                // overwrite that name before the outer element closes.
                clouds.add(param);
                break;
              default:
            }
            break;

        }

      }

    }catch(Exception e)
    {
      log.error("getCloudNames - Error reading xml file " + fileName);
      log.error(e.toString());
    }

    return clouds;

  }

  // Responds 201 when nothing is wrong. It responds 202 when the status is Running but the process
  // is gone and machines were still up, and 203 when the session had ended but machines were still
  // up. It responds 204 when the process vanished or outlived the session with no machines, 205
  // when the process is still up after the session, and 500 or 404 on bad input.
  @Path("/checksessionprocess/{id}")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Check if session process is running and if not, check cloud machines were terminated",
          tags = {"session"})
  @ApiResponses(value = {
          @ApiResponse(code = 201, message = "process status us OK (running/not running with no machines)"),
          @ApiResponse(code = 202, message = "Session status is up but process is down and machines are up"),
          @ApiResponse(code = 203, message = "Session ended but machines are still up"),
          @ApiResponse(code = 204, message = "Session status is up but process is down"),
          @ApiResponse(code = 205, message = "Session is going down and process is up"),
          @ApiResponse(code = 500, message = "Error getting process/cloud machine status")})
  public Response verifySessionProcessState(
          @ApiParam(value = "Id of the Session to check", required = true) @PathParam("id") int sessionId,
          @ApiParam(value = "shutdown flag if session console is up", required = false) @DefaultValue("0") @QueryParam("shutdown") boolean terminate,
          @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) throws SQLException{


    // An id of 0, which is also what a non-numeric path segment cannot produce, returns a 500
    // response rather than throwing.
    if (sessionId==0)
    {
      log.error("No sessionId supplied for process check");
      return Response.status(500).entity(Collections.singletonMap("message", "No session id to check")).build();
    }

    else {
      SessionData session = databaseServiceProvider.getDatabase().getSessionById(sessionId, orgId);

      if (session == null) {
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                .entity(Collections.singletonMap("message", "Session not found by id:" + sessionId))
                .build());
      }

      log.debug("starting process check. get process id for session {} from external id {}", sessionId, session.getExternalId());
      // With no external id there is no process to compare against, so 201 is returned without any
      // process or cloud check.
      if (session.getExternalId() == null || session.getExternalId().length() == 0) {
        log.debug("No console process id in db for session: " + sessionId);
        return Response.status(201).entity(Collections.singletonMap("message", "No external/process id to check for session: " + sessionId)).build();
      } else {

        // The process id is the part after the first colon. "7:4321" gives "4321", and with no
        // colon, indexOf returns -1, so the whole value ("4321") is used.
        String consoleId = session.getExternalId().substring(session.getExternalId().indexOf(":") + 1);

        log.debug("checking session {}, status: {} and process id: {}", sessionId, session.getReturnCode(), consoleId);
        // The status is compared case-insensitively. Any status other than Running, including
        // Loading, takes the else branch.
        if (session.getReturnCode().equalsIgnoreCase("Running")) {
          if (isStillAlive(consoleId)) {
            log.debug("we're fine. still running!");
            return Response.status(201).entity(Collections.singletonMap("message","session " + sessionId + " is still running")).build();
          }
          else{
            log.debug("we're not good. supposed to be running but no process!");

            // The stop result is ignored. This call polls for at least 5 seconds and marks the
            // session aborted before the cloud check starts.
            stopSession(sessionId, orgId);

            log.debug("we stopped the session. now checking cloud machines");

            // The whole external id, including the part before the colon, is the key used for the
            // cloud machine lookups.
            String executionId = session.getExternalId();

            if (executionId != null && executionId.length() > 0) {

              int machinesUp = 0;
              List<String> foundMachines = new ArrayList<>();
              log.debug("got execution id {}", executionId);
              // The cloud list is read again from the configured data file on every check. A
              // missing file means no clouds are queried, and the result is 204.
              List<String> cloudnames = getCloudNames(configService.getCloudsDataPath());
              for (String cloudName : cloudnames) {
                log.debug("Got cloud name: {} so checking execution id machines", cloudName);
                try {
                  // Machines found for this execution id in each cloud are counted and then
                  // terminated. A throwable from one cloud is logged and skipped, so the remaining
                  // clouds are still checked.
                  String[] machines = CloudLoad.getAMInstances(configService.getCloudsDataPath(), cloudName, 1, executionId);
                  log.debug("got {} cloud machines for cloud {}", machines.length, cloudName);
                  if (machines.length > 0) {

                    log.debug("got some running cloud machines {}", machines.toString());

                    machinesUp += machines.length;
                    Collections.addAll(foundMachines, machines);

                    log.info("Terminating cloud machines {} in cloud {}", machines, cloudName);

                    CloudLoad.terminateAMIs(configService.getCloudsDataPath(), cloudName, executionId);

                  }
                } catch (Throwable t) {

                  if (t instanceof Exception) {
                    log.error("Exception checking machines. Error: {}", t, t);
                  } else
                  if (t instanceof Error) {
                    log.error("error checking machines. Error: {}", t, t);
                  }

                  //do nothing as this is non-critical
                }

              }
              // Any machine found means 202 with the machine names comma-joined. Otherwise 204
              // reports that the process vanished.
              if (machinesUp > 0) {
                log.debug("alerting caller as we have machines after disappearing webload process. ghost machines: " + String.join(",", foundMachines));
                return Response.status(202).entity(Collections.singletonMap("machines", String.join(",", foundMachines))).build();
              }
              else {
                log.debug("alerting caller of a disappearing webload process");
                return Response.status(204).entity(Collections.singletonMap("message", "process disappeared but no cloud machines were up for session: " + sessionId)).build();
              }
            }
            else {
              log.debug("alerting caller of a disappearing webload process");
              return Response.status(204).entity(Collections.singletonMap("message", "process disappeared but no cloud machines are up for session: " + sessionId)).build();
            }
          }
        } else {

          log.debug("session not running. what's the process status? still up?. Session state: " + session.getReturnCode());

          // The session is no longer Running, so a live process here means the console outlived
          // its session or is still loading.
          if (isStillAlive(consoleId)) {

            // Loading with a live process is expected, so it falls through to 205 without killing
            // anything.
            if (session.getReturnCode().equalsIgnoreCase("Loading")) {
              log.debug("process still up. loading cloud machines before actual start");
            }
            else {
              log.debug("process up with session status {}", session.getReturnCode());
              // Only shutdown=true kills the console, using a cmd taskkill filtered by PID. A
              // launch failure returns 500, and taskkill's exit code is only logged.
              if (terminate){
                //terminate process
                String command = "cmd /c taskkill /FI \"PID eq " + consoleId + "\" /F";
                try {
                  Runtime rt = Runtime.getRuntime();
                  log.info("killing console process: " + command);
                  Process pr = rt.exec(command);
                  int retVal;
                  try {
                    retVal = pr.waitFor();
                  } catch (InterruptedException e) {
                    log.debug("interrupted");
                    retVal = -1;
                  }
                  log.info("killing console retval: " + retVal);
                } catch (Exception ex) {
                  log.warn("Got exception using system command [{}].", command, ex);
                  return Response.status(500).entity(Collections.singletonMap("message", "failed to terminate console process")).build();
                }

                log.debug("console process now got killed. check machines for db execution id {}", session.getExternalId());

                // Same cloud sweep as in the Running branch, but a found machine here yields 203
                // rather than 202.
                String executionId = session.getExternalId();

                if (executionId != null && executionId.length() > 0) {

                  log.debug("got execution id {}", executionId);
                  int machinesUp = 0;
                  List<String> foundMachines = new ArrayList<>();

                  List<String> cloudnames = getCloudNames(configService.getCloudsDataPath());
                  for (String cloudName : cloudnames) {
                    log.debug("Got cloud name: {} so checking execution id machines", cloudName);
                    try {
                      String[] machines = CloudLoad.getAMInstances(configService.getCloudsDataPath(), cloudName, 1, executionId);
                      log.debug("got {} cloud machines for cloud {}", machines.length, cloudName);
                      if (machines.length > 0) {

                        log.debug("got cloud machines {}", machines.toString());

                        machinesUp += machines.length;
                        Collections.addAll(foundMachines, machines);
                        log.info("Terminating cloud machines {} in cloud {}", machines, cloudName);
                        CloudLoad.terminateAMIs(configService.getCloudsDataPath(), cloudName, executionId);

                      }
                    } catch (Throwable t) {

                      if (t instanceof Exception) {
                        log.error("Exception checking machines. Error: {}", t, t);
                      } else
                      if (t instanceof Error) {
                        log.error("error checking machines. Error: {}", t, t);
                      }
                      //do nothing as this is non-critical
                    } finally {
                      log.debug("after machines check for {}", cloudName);
                    }
                  }
                  // 203 lists the machines that were still up and have now been terminated. 204
                  // reports a console that stayed up with no machines.
                  if (machinesUp > 0) {
                    log.debug("alerting caller as we have machines after ended webload process. ghost machines: " + String.join(",", foundMachines));
                    return Response.status(203).entity(Collections.singletonMap("machines", String.join(",", foundMachines))).build();
                  } else {
                    log.debug("notifying on ghost console");
                    return Response.status(204).entity(Collections.singletonMap("message", "webload process stayed up after ending session: " + sessionId)).build();
                  }
                }
              }
            }

            // Reached for Loading, and for any other status when shutdown is false. Unlike the
            // other answers, the body is plain text rather than a JSON map.
            return Response.status(205).entity("Session status is confirmed for id:" + sessionId).build();
          } else {

            // Both the process and the session have ended, so only leftover cloud machines can
            // still be wrong.
            log.debug("process not up. check machines for db execution id {}", session.getExternalId());

            String executionId = session.getExternalId();

            if (executionId != null && executionId.length() > 0) {

              log.debug("got execution id {}", executionId);
              int machinesUp = 0;
              List<String> foundMachines = new ArrayList<>();

              List<String> cloudnames = getCloudNames(configService.getCloudsDataPath());
              for (String cloudName : cloudnames) {
                log.debug("Got cloud name: {} so checking execution id machines", cloudName);
                try {
                  String[] machines = CloudLoad.getAMInstances(configService.getCloudsDataPath(), cloudName, 1, executionId);
                  log.debug("got {} cloud machines for cloud {}", machines.length, cloudName);
                  if (machines.length > 0) {

                    log.debug("got cloud machines {}", machines.toString());

                    machinesUp += machines.length;
                    Collections.addAll(foundMachines, machines);
                    log.info("Terminating cloud machines {} in cloud {}", machines, cloudName);
                    CloudLoad.terminateAMIs(configService.getCloudsDataPath(), cloudName, executionId);

                  }
                } catch (Throwable t) {

                  if (t instanceof Exception) {
                    log.error("Exception checking machines. Error: {}", t, t);
                  } else
                  if (t instanceof Error) {
                    log.error("error checking machines. Error: {}", t, t);
                  }
                    //do nothing as this is non-critical
                } finally {
                  log.debug("after machines check for {}", cloudName);
                }
              }
              // 203 means machines outlived the ended session and were terminated. Otherwise 201
              // confirms that nothing was found.
              if (machinesUp > 0) {
                log.debug("alerting caller as we have machines after ended webload process. ghost machines: " + String.join(",", foundMachines));
                return Response.status(203).entity(Collections.singletonMap("machines", String.join(",", foundMachines))).build();
              } else {
                log.debug("confirming 201 status to caller");
                return Response.status(201).entity(Collections.singletonMap("message", "no issues found for session: " + sessionId)).build();
              }
            }
            else{
              return Response.status(201).entity("Session status is confirmed for id:" + sessionId).build();
            }
          }
        }
      }

    }
  }

  // Stops running sessions one after another on the request thread. Each stop can poll for
  // minutes, and the call always ends with an empty 200.
  @POST
  @Path("/stopall")
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation(value = "Stop all running sessions",
          tags = {"session",})
  public Response stopAllSessions(
          @ApiParam(value = "org id for the session, only used if X-Grafana-Org-Id header is missing", required = false) @QueryParam("orgid") int orgIdQuery,
          @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) throws SQLException{

    // As in downloadSession, the header org id wins. The query value, or 0 if missing, is used
    // only when the header is absent.
    int oID = orgIdQuery;
    if (orgIdHeader != null) {
      oID = orgIdHeader;
    }

    // Only sessions matched by the "Last Week" time filter are considered. A running session
    // outside that window is never stopped by this call.
    List<SessionData> lastWeekSessions = databaseServiceProvider.getDatabase().findSessions(null,"Last Week",null,null,oID);
    for(SessionData session: lastWeekSessions){
      if(session.isRunning()) {
        log.info("stopAllSessions - Stopping {}",session);
        // The stop responses are discarded. An exception thrown by one stop ends the loop, so
        // later sessions in the list are not stopped.
        stopSession(session.getSessionId(),oID);
      }

    }
    return Response.ok().build();

  }

}
