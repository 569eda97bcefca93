/*
 * Wraps a PostgreSQL database for the reporting dashboard. Each thread gets its own JDBC
 * connection, opened lazily by getConnection, reopened when found closed, and released by close.
 * performMigrations brings the schema up to SQLQueries.MIGRATION_STATEMENTS. The query methods
 * cover sessions, logs, measurement statistics, licenses and marketplace customers. Log and chart
 * reads first ask a MeasurementImporter to load missing data, waiting at most WAIT_TIMEOUT, then
 * query logdata or sessionstatdata with time bounds from timeFilterFromString. Data-changing
 * methods schedule a delayed vacuum and analyze through callAnalyze, and the marketplace methods
 * turn the previous hour's VUH totals into metering UsageRecord objects.
 */
package com.zentera.webload.reporter.database;

import com.amazonaws.services.marketplacemetering.model.UsageRecord;
import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.dashboard.model.LogData;
import com.zentera.webload.dashboard.model.RenderDataSeries;
import com.zentera.webload.dashboard.model.RenderDataSource;
import com.zentera.webload.reporter.common.SQLQueries;
import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.Measurement;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;
import com.zentera.webload.reporter.model.statistics.StatisticDefinition;
import com.zentera.webload.reporter.model.usage.UsageInfo;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.MeasurementImportStatus;
import com.zentera.webload.reporter.services.MeasurementImporter;
import com.zentera.webload.reporter.services.aws.SubscriptionEvent;
import com.zentera.webload.reporter.services.exceptions.LicenseException;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds connection settings plus per-thread connection state, so one instance can serve many
 * threads, but each thread must call close to release the connection it opened.
 */
public class  Database {
	

	/**
	 * Milliseconds; callers add it to System.currentTimeMillis() to form a deadline, so imports
	 * get about ten seconds before a partial answer is returned.
	 */
	private static final int WAIT_TIMEOUT = 10000;
	/**
	 * Delay in minutes, applied with TimeUnit.MINUTES, before a scheduled vacuum and analyze runs.
	 */
	private static final int ANALYZE_MIN_TIME = 2;
	/**
	 * Each thread sees only its own connection; getConnection fills it and close removes it.
	 */
	private ThreadLocal<Connection> threadConnection = new ThreadLocal<Connection>();
    private final Logger log = LoggerFactory.getLogger(Database.class);

	/**
	 * Class name loaded reflectively by createConnection; the URL is always built with the
	 * postgresql scheme regardless of this value.
	 */
	private final String driver;
	private final String host;
	private final String port;
	private final String name;
	private final String username;
	private final String password;
	/**
	 * Last maintenance task scheduled by callAnalyze; checked so that a second task is not queued
	 * while one is still pending or running.
	 */
	private ScheduledFuture<Void> scheduledAnalyze;



	/**
	 * Only stores the settings; no connection is opened until the first query on a thread.
	 */
	public Database(
			String driver,
			String host,
			String port,
			String name,
			String username,
			String password)
	{
		log.trace("Creating database");
		this.driver = driver;
		this.host = host;
		this.port = port;
		this.name = name;
		this.username = username;
		this.password = password;
	}



	public String getName()
	{
		return name;
	}


	public String getPassword() {
		return password;
	}



	public String getUsername() {
		return username;
	}



	public String getHost() {
		return host;
	}



	public String getPort() {
		return port;
	}



	/**
	 * Returns the calling thread's connection, creating one on first use or when the stored one
	 * reports isClosed. A failed connect is logged and rethrown wrapped in a new SQLException. The
	 * ThreadLocal then still holds the old closed connection or nothing, so the next call tries
	 * again.
	 */
	private Connection getConnection() throws SQLException {
		//Check that the current thread has a connection
		Connection conn = threadConnection.get();

		//Make sure the connection is not closed, otherwise try to (re)connect
		if (conn != null && conn.isClosed()) {
			log.warn("Connection closed abruptly. Trying to connect again...");
			// Dropping the reference sends control into the reconnect branch below; the closed
			// connection stays in the ThreadLocal until a new one replaces it.
			conn = null;
		}

		//If we need to connect from scratch - do it.
		if (conn == null) {
			log.debug("Connecting...");
			try {
				conn = createConnection();
				// Stored only after a successful connect, so a failed attempt never leaves a
				// half-built connection for this thread.
				threadConnection.set(conn);
			} catch (SQLException e) {
				log.error("Connection attempt failed", e);
				throw new SQLException(
						"Not connected to the database. Failed to re-connect.",
						e);
			}
		}
		return conn;
	}

	/**
	 * Opens a brand-new connection that is not stored in the ThreadLocal, so the caller owns it
	 * and must close it, as callAnalyze and vacuum do. The URL is built as host, port and database
	 * name.
	 */
	private Connection createConnection() throws SQLException {
		String url = "jdbc:postgresql://" + host + ":" + port + "/"
				+ name;
		try {
			// Loading the class lets the driver register itself with DriverManager. A failure is
			// only logged because DriverManager may already know a matching driver.
			Class.forName(driver).newInstance();

		} catch (Exception e) {
			log.warn("Exception while instantiating database driver, may not be able to get connection", e);
		}
		log.debug("Connecting to {}",url);
		return DriverManager.getConnection(url, username, password);
	}

	/** Runs SQL statements, each ending with ";" at the end of a line. */
	public void runScript(String script) throws SQLException {
		// The split pattern cuts after a semicolon followed by optional whitespace and then a
		// newline or the end of input. For "SELECT 1; SELECT 2;\nSELECT 3;" the pieces are "SELECT
		// 1; SELECT 2" and "SELECT 3", and the first is sent as a single execute call. Blank
		// pieces are skipped. The statement is closed but the thread's connection stays open.
		try (Statement statement = getConnection().createStatement()) {
			for (String sql : script.split(";\\s*(\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}

	/**
	 * Only the host is checked; the other settings may still be null or empty.
	 */
	public boolean isConfigured() {
		return host != null && ! host.isEmpty();
	}

	/**
	 * Affects only the calling thread's connection. The ThreadLocal entry is removed even when
	 * close throws, so the next getConnection on this thread always opens a fresh connection.
	 */
	public void close() {
		log.debug("Closing connection");
		Connection conn = threadConnection.get();
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.warn("Could not close database.", e);
			} finally {
				conn = null;
				threadConnection.remove();
			}
		}
	}

	/**
	 * Reads the stored schema version, which becomes 0 when DatabaseInfo or its row is missing,
	 * and runs MIGRATION_STATEMENTS from that index up to the end in order. It then stores the
	 * array length as the new version. The index is the version, so migration m takes the schema
	 * from m to m+1 and new migrations must be appended at the end. Example: stored 3, array
	 * length 5 runs entries 3 and 4 and stores 5. A stored version at or above the length runs
	 * nothing.
	 */
	public void performMigrations() {

		//Get version from database
		int schemaVersion = 0;
		try{
			PreparedStatement stmnt =
					getConnection().prepareStatement
					("SELECT SchemaVersion FROM DatabaseInfo");
					ResultSet infoQuery = stmnt.executeQuery();
					// Only the first row is read; an empty table leaves the version at 0.
					if (infoQuery.next()) {
						schemaVersion = infoQuery.getInt(1);
					}
					stmnt.close();
		} catch(SQLException e){
			//Most likely we didn't find DatabaseInfo, that's ok, it just doesn't exist yet
			log.trace("Can't get SchemaVersion. This is most likely not an error ,it just doesn't exist yet.",e);
		}

		// Any failing migration aborts the loop before the version update, so the stored version
		// keeps its old value and the next call starts again from there.
		try {

			//Check code schemaVersion
			int newSchemaVersion = SQLQueries.MIGRATION_STATEMENTS.length;

			if (newSchemaVersion > schemaVersion) {
				log.info("Database schema - migrating from {} to {}", schemaVersion, newSchemaVersion);
				//Run the missing migrations, then store the new version in the database
				for (int m=schemaVersion; m<newSchemaVersion; ++m) {
					String migration = SQLQueries.MIGRATION_STATEMENTS[m];
					log.debug("Running migration {}: {}", m, migration);
					Statement statement = getConnection().createStatement();
					statement.execute(migration);
					statement.close();
				}
				// The UPDATE has no WHERE and so touches every row. Any count other than exactly
				// one is logged as an error, but the method still returns normally.
				PreparedStatement updateStatement = getConnection().prepareStatement("UPDATE DatabaseInfo set SchemaVersion = ?");
				updateStatement.setInt(1,newSchemaVersion);
				int updated = updateStatement.executeUpdate();
				updateStatement.close();
				if(updated!=1){
					log.error("migration update failed");
				}
				log.info("Database schema updated to version "+newSchemaVersion);
			}
		} catch (SQLException e) {
			log.error("Error initialing the database. Failed to run migrations", e);
			throw new DashboardException("Error initialing the database. Failed to run migrations",e);
		}

	}

	/**
	 * Creates a new single-thread scheduler on each call and schedules vacuum plus analyze
	 * ANALYZE_MIN_TIME minutes later. It skips scheduling when a previous task is still pending or
	 * running, so a burst of writes within the delay yields one maintenance run. The pool is shut
	 * down at once, which lets it end after the delayed task finishes. Failures inside the task
	 * are only logged.
	 */
	public void callAnalyze() {
		ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);
		// isDone is true after the task has completed, failed or been cancelled, so a new run is
		// allowed only then.
		if ( scheduledAnalyze == null || scheduledAnalyze.isDone() ) {

			scheduledAnalyze = scheduledThreadPool.schedule(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						log.debug("Running maintenance analyze");
						// The task opens and closes its own connection instead of calling
						// getConnection, so nothing is left in the scheduler thread's ThreadLocal.
						Connection analyzeConnection = createConnection();
						Statement statement = analyzeConnection.createStatement();
						statement.execute("vacuum");
						statement.execute("analyze");
						statement.close();
						analyzeConnection.close();
						log.debug("Done maintenance analyze");
					} catch (SQLException e) {
						log.warn("Error running vacuum,analyze",e);
					}
					return null;
				}
			}, ANALYZE_MIN_TIME, TimeUnit.MINUTES);
		}
		// an already scheduled task still runs after shutdown
		scheduledThreadPool.shutdown();
		return;
	}
	/**
	 * Works in two passes over the sessions. The first pass makes sure each session's logs are
	 * imported down to the requested severity. If any import is still running, it returns only
	 * "Loading..." placeholders. The second pass queries logdata per session and appends all rows
	 * to one list, each session's rows newest first, with queryLimit applied per session. Unknown
	 * sessions throw DashboardException in either pass.
	 */
	public List<LogData> getLogData(List<Integer> sessionList,LogData.Severity severity,String severityOp,long queryLimit,boolean relative,String from, String until,int orgId,MeasurementImporter measurementImporter) throws SQLException{

		// The enum ordinal is compared with the stored severity numbers, so reordering the
		// LogData.Severity constants changes which rows match and when a re-import is triggered.
		int severityInt = severity.ordinal();
		log.debug("Getting logs for sessions {} with severity {} and queryLimit {}",
				sessionList,
				severityInt,
				queryLimit);


		ResultSet rs = null;
		List<LogData>results = new ArrayList<LogData>();

		// Null or empty input returns an immutable empty list before any import is attempted.
		if (sessionList == null || sessionList.isEmpty()) {
			return Collections.emptyList();
		}

		//Import logs if needed
		for (Integer sessionId : sessionList) {
			try {
				MDC.put("sessionid", sessionId.toString());

				int severityImported;
				//Get the severity level already imported
				try{
					severityImported=getMinLogSeverity(sessionId);
				}catch(SQLException e){
					log.error("Fail to get log severity from database.Log import abort",e);
					throw new DashboardException("Fail to get log severity from database.Log import abort",e);
				}

				//See if we need to (re)import the logs
				if (severityImported>severityInt) {
					log.debug("Need to import logs for sessionid {} - imported level {}, requested level {}", sessionId, severityImported, severityInt);
					// Builds the import key as "severity;sessionId", for example "1;42" for
					// severity 1 and session 42. It is passed as the value of an import_dat_file
					// MeasurementElement, together with the level already imported.
					StringBuilder minAndSessionId = new StringBuilder();
					minAndSessionId.append(severityInt);
					minAndSessionId.append(';');
					minAndSessionId.append(sessionId);
					SessionData sessionData = getSessionById(sessionId,orgId);
					if(sessionData==null){
						throw new DashboardException("Could not get logs. Session not found with id "+sessionId+" for org "+orgId);
					}
					MeasurementElement importLogFile = new MeasurementElement("import_dat_file",minAndSessionId.toString(),severityImported,sessionData);
					MeasurementImportStatus status = measurementImporter.addMeasurementAndGetStatus(importLogFile,System.currentTimeMillis()+WAIT_TIMEOUT, true);
					if(status.isImportOk()){
						log.debug("Imported - status {}",status);
					}else{
						// An import that is not final is still running. A placeholder with time 0
						// and severity 0 carries the status message, so the caller can show
						// progress and ask again.
						if(status.isImportFinal()){
							throw new DashboardException("Error importing logs:\r\n"+status.getMessage());
						}else{
							//Let the caller know that we're busy working on the logs
							int fakeSeverity = 0;
							log.debug("Importing - status {}",status);
							results.add(new LogData(sessionData.getName(), sessionId, 0, fakeSeverity, "Loading...", "Loading...", status.getMessage(), null));
						}
					}
				}
			} finally {
				MDC.remove("sessionid");
			}
		}

		// When any placeholder exists, no logs are returned in this call, not even for sessions
		// whose import was already complete.
		if (!results.isEmpty()) {
			return results;
		}

		// Parsed once and shared by all sessions; null or "now" give 0.
		long fromTime = timeFilterFromString(from);
		long untilTime = timeFilterFromString(until);

		for (Integer sessionId : sessionList) {
			try {
				MDC.put("sessionid",sessionId.toString());
				
				SessionData sessionData = getSessionById(sessionId, orgId);
				if(sessionData==null){
					throw new DashboardException("Could not get logs. Session not found with id "+sessionId+" for org "+orgId);
				}

				// Only the comparison operator is spliced into the SQL, and comparisonOperator
				// restricts it to a fixed set; the session id, severity and limit are bound
				// parameters. Messages are cut to 2048 characters.
				String query = "SELECT time, severity, agendaname, generatorname, LEFT(message,2048) as message, eventid, clientid "+
						"FROM logdata WHERE sessionid = ? and severity " + comparisonOperator(severityOp) + " ? ";

				//Add time filter
				Calendar calendar = Calendar.getInstance();
				Timestamp baseTime;
				// The time column is added to baseTime as seconds. With relative set, baseTime is
				// the epoch, so each returned time is simply the offset in milliseconds from the
				// session start.
				if (relative) {
					baseTime=new Timestamp(0);
				}else{
					baseTime = sessionData.getStartTime();
				}
				calendar.setTime(baseTime);
				// Computed only for the debug log below.
				long sessionStart = calendar.getTimeInMillis()/1000;

				String filter = "";
				// A bound from SessionData.resolveFilter is added to the SQL only when it is
				// positive; zero or less leaves that side open.
				long fromFilter = sessionData.resolveFilter(fromTime,relative);

				if(fromFilter > 0) {
					filter += " AND time >= " + fromFilter + " ";
				}

				long untilFilter = sessionData.resolveFilter(untilTime,relative);
				if(untilFilter > 0) {
					filter += " AND time <= " + untilFilter + " ";
				}
				log.debug("from: {} until: {} start: {} filter: {}",fromTime,untilTime,sessionStart,filter);

				query += filter;

				// LIMIT counts rows per session, so several sessions can return more rows in total
				// than queryLimit.
				query += " order by time desc LIMIT ?";
				PreparedStatement logDataStatement = getConnection().prepareCall(query);

				logDataStatement.setInt(1,sessionId);
				logDataStatement.setInt(2,severityInt);

				// 0 means no limit and becomes Long.MAX_VALUE, which then stays in place for the
				// remaining sessions.
				if (queryLimit ==0)
					queryLimit = Long.MAX_VALUE;

				logDataStatement.setLong(3, queryLimit);
				rs = logDataStatement.executeQuery();
				
				while (rs.next()) {
					String sessionName = sessionData.getName();
					double seconds = rs.getDouble(1);
					// Seconds become whole milliseconds; a time of 12.5 adds 12500 ms to baseTime,
					// giving 12500 when relative is set.
					int milisec = (int) (seconds*1000);
					Calendar c = Calendar.getInstance();
					c.setTime(baseTime);
					c.add(Calendar.MILLISECOND, milisec);
					long xTime =c.getTimeInMillis();
					int severityVal = rs.getInt(2);
					String agendaname = rs.getString(3);
					String generatorname = rs.getString(4);
					String message = rs.getString(5);
					String clientId = rs.getString(7);
					LogData logData = new LogData(sessionName,sessionId,xTime,severityVal,agendaname,generatorname,message,clientId);
					results.add(logData);
				}
				rs.close();
				logDataStatement.close();

				log.debug("got {} logs",results.size());
			} finally {
				MDC.remove("sessionid");
			}
		}

		return results;
	}




	/**
	 * Trims the input and accepts only the listed operators, returning the trimmed form, so " >= "
	 * yields ">=". Null becomes empty text and, like any other value, throws DashboardException.
	 */
	private static String comparisonOperator(String operator) {
		String trimmed = operator == null ? "" : operator.trim();
		switch (trimmed) {
			case "=":
			case "<":
			case ">":
			case "<=":
			case ">=":
			case "<>":
			case "!=":
				return trimmed;
			default:
				throw new DashboardException("Unexpected severity operator: " + operator);
		}
	}

	/**
	 * Reads the imported level from the goals column and falls back to aicustom1 when goals is
	 * empty. When no row exists, or both columns are null, the result is 5. A value that does not
	 * parse as an integer throws NumberFormatException.
	 */
	public int getMinLogSeverity (int sessionid) throws SQLException{

		ResultSet rs = null;
		String minSevertyImported = null;
		String minSevertyOldVersion = null;
		PreparedStatement minSevertyStatement = getConnection().prepareStatement("SELECT sd.goals, sd.aicustom1 FROM SessionData sd WHERE sd.sessionid = ?");
		minSevertyStatement.setInt(1,sessionid);

		rs= minSevertyStatement.executeQuery();

		// If several rows match, the last one read wins.
		while(rs.next()) {
			minSevertyImported = rs.getString(1);
			minSevertyOldVersion = rs.getString(2);
		}
		rs.close();
		minSevertyStatement.close();
		if (minSevertyImported == null){
			minSevertyImported = "5";
		}else if (minSevertyImported.isEmpty()){
			minSevertyImported = minSevertyOldVersion;
			if(minSevertyImported == null){
				minSevertyImported = "5";
			}
		}
		return Integer.parseInt(minSevertyImported);
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------

	public StatisticDefinition getStatistics(DatabaseServiceProvider dp,int sessionid) throws SQLException{
		ResultSet rs = null;
		StatisticDefinition statistic = new StatisticDefinition();
		PreparedStatement statStatement = getConnection().prepareStatement("select  sf.generatorname ,sf.measurementid , sf.measurementname, sf.measurementtype ,sf.id from sessionstatdef sf where sessionid = ? order by sf.generatorname , sf.measurementname");
		statStatement.setInt(1,sessionid);
		rs= statStatement.executeQuery();

		while(rs.next()) {

			String generatorname = rs.getString(1);
			int measurementid = rs.getInt(2);
			String measurementname = rs.getString(3);
			String measurementtype = rs.getString(4);
			int id = rs.getInt(5);
			statistic.addStatistic(dp,generatorname,measurementid,measurementname,measurementtype,id);
		}

		rs.close();
		statStatement.close();

		return statistic;
	}


	/**
	 * Maps rows by position: SessionID, Name, path, StartTime, TerminateTime, reportresolution,
	 * ReturnCode, FailedReason, aitestdescription, description, externalid. Every query passed
	 * here must select exactly this column order.
	 */
	private List<SessionData> getSessionListFromQuery(String query) throws SQLException{
		List<SessionData> result = new ArrayList<SessionData>();

		Statement statement = getConnection().createStatement();

		statement.execute(query);
		ResultSet rs = statement.getResultSet();

		if (rs == null) {
			log.info("No results found for query: " + query);
		}else {
			while (rs.next()) {

				int id = rs.getInt(1);
				String name = rs.getString(2);
				String path = rs.getString(3);
				Timestamp startTime = rs.getTimestamp(4);
				Timestamp endTime = rs.getTimestamp(5);
				int reportResolution = rs.getInt(6);
				String returnCode = rs.getString(7);
				String failedReason = rs.getString(8);
				String testDescription = rs.getString(9);
				String sessionDescription = rs.getString(10);
				String externalId = rs.getString(11);

				SessionData currentSession = new SessionData(id, name, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription, sessionDescription, externalId);
				result.add(currentSession);
			}
		}
		rs.close();
		statement.close();

		return result;
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds one SELECT whose WHERE always filters by organisation, with orgs 0 and 1 treated as
	 * one shared pool. Description and name are case-insensitive substring matches. timeRange
	 * keeps sessions started within the last N days of JVM local time. returnCode matches the
	 * exact code or the code followed by "*". Results are newest first and blank arguments add no
	 * condition.
	 */
	public List<SessionData> findSessions(
			String name,
			String timeRange,
			String returnCode,
			String description,
			int orgId)
					throws SQLException{

		String query = "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd ";

		query += " WHERE " ;

		if (orgId==1||orgId==0) {
			query += "SD.OrgId in (0,1)" ;
		}else{
			query += "SD.OrgId = "+orgId;
		}

		// Only quotes are doubled by escapeSqlLiteral, so % or _ in the search text still act as
		// ILIKE wildcards.
		if (isNotBlank(description)) {
			String query_where_like = "(";
			query_where_like += "sd.aitestdescription ILIKE '%"+escapeSqlLiteral(description)+"%'";
			query_where_like+=")";
			String query_where_name=" AND "+ query_where_like;
			query +=query_where_name;
		}
		if (isNotBlank(name)) {
			query += " AND " ;
			query +="sd.Name ILIKE '%"+escapeSqlLiteral(name)+"%'" ;
		}

		if (isNotBlank(timeRange)) {
			query += " AND " ;
			int days = 0;
			// Labels must match exactly, including case; any other text must be a whole number of
			// days or DashboardException is thrown.
			if (timeRange.equals("Last 6 Months")) {
				days = 180;
			}else if (timeRange.equals("Last 3 Months")) {
				days = 90;
			}else if (timeRange.equals("Last Month")) {
				days = 30;
			}else if (timeRange.equals("Last Week")) {
				days = 7;
			}else if (timeRange.equals("Last Day")) {
				days = 1;
			}else{
				try{
					days = Integer.valueOf(timeRange);
				}catch(NumberFormatException nfe){
					throw new DashboardException("Unexpected timeRange value:"+timeRange);
				}
			}
			Calendar calendar = Calendar.getInstance();
			// Example: "Last Week" gives 7, so a run at 2 pm keeps sessions whose StartTime is at
			// or after 2 pm seven days earlier.
			calendar.add(Calendar.DAY_OF_MONTH, -days);
			Date fromDate = calendar.getTime();
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			query +="sd.StartTime >= '"+simpleFormat.format(fromDate)+ "'";
		}

		if (isNotBlank(returnCode)) {
			query += " AND " ;
			query +="( sd.returnCode = '"+escapeSqlLiteral(returnCode)+"'" ;
			query +="OR sd.returnCode = '"+escapeSqlLiteral(returnCode)+"*' )" ;
		}

		query += " ORDER BY ";

		query += "sd.StartTime";
		query += " DESC ";

		log.debug("Searching for session: {} timeRange:{} using query {}",name, timeRange, query);

		return getSessionListFromQuery(query);
	}

	/**
	 * Tries several lookups in order. A name that parses as an integer is treated as a session id.
	 * Null, empty, "$session" and "LOADING" return null rather than an empty list. "SID:" followed
	 * by an id looks up by id, and any other value is an exact name match. For id lookups that
	 * find nothing, the returned list holds a single null element.
	 */
	public List<SessionData> findSessionByName(String name, int orgId) throws SQLException{

		try{

			// Integer.parseInt also throws NumberFormatException for null, so a null name falls
			// through to the null check below.
			int sessionid = Integer.parseInt(name);
			return Collections.singletonList(getSessionById(sessionid,orgId));

		} catch(NumberFormatException nfe) {
			log.debug("Not by id, trying by name");
		}

		if (name == null || name.isEmpty()) {
			log.debug("No session");
			return null;
		}

		if (name.equals("$session")) {
			log.debug("Template session.");
			return null;
		}

		if (name.equals("LOADING") ) {
			log.debug("LOADING session.");
			return null;
		}

		if (name.startsWith("SID:")) {
			String sessionid = name.substring("SID:".length());
			// Text after "SID:" that is not a number throws NumberFormatException out of this
			// method.
			return Collections.singletonList(getSessionById(Integer.valueOf(sessionid),orgId));
		}

		String query = "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd ";

		// Always true at this point, because blank names have already returned.
		if(isNotBlank(name)) {
			String query_where_name = "WHERE sd.Name = '" + escapeSqlLiteral(name) +"' AND sd.OrgId " + ((orgId==1||orgId==0) ? "in (0,1)" : "="+orgId);
			query +=query_where_name;
		}


		query += " ORDER BY ";
		query += "sd.StartTime";
		query += " DESC ";

		log.debug("Searching for session by name: {} using query {}",name, query);
		return getSessionListFromQuery(query);
	}
	/**
	 * Gives an organisation its first license by copying the customer 0 row. The copy starts today
	 * and runs for as many days as the template row spans; for a 30-day template, endtime is
	 * CURRENT_DATE plus 30 days. Returns false for org 0, when the org already has a row, when no
	 * template row exists, or on any error during the check or insert.
	 */
	public boolean createEvaluationLicense(long orgId)
			throws SQLException{

		if (orgId==0L)
			return false;

		String query = "select customerid from customerhourslicense where customerid = "+orgId;

		Statement statement = getConnection().createStatement();
		try{
			statement.execute(query);
			ResultSet res=statement.getResultSet();
			// Any existing row, regardless of its dates, blocks creation.
			if (res.next()) {
				log.debug("already got license for orgid "+orgId);
				return false;
			}
		} catch(Exception e){
			log.error("exception while checking for existing license with error "+e.toString(),e);
			return false;
		} finally{
			statement.close();
		}

		// The template's span in days can be fractional; 14.5 days times INTERVAL '1 day' gives 14
		// days 12 hours.
		PreparedStatement createStatement = getConnection().prepareStatement("insert into customerhourslicense SELECT ?, hourslicensed, hoursused, CURRENT_DATE, CURRENT_DATE + ((extract(epoch from endtime - starttime)/3600/24) * INTERVAL '1 day'), vuhlicensed, vuhused, maxvu, maxtestruns, actualtestruns, maxtestduration, maxconcurrenttests, maxloadzones, dataretention, licensefeatures FROM customerhourslicense where customerid = 0");
		createStatement.setLong(1, orgId);

		try {
			int affectedRows = createStatement.executeUpdate();

			callAnalyze();
			// Exactly one inserted row counts as success; with no customer 0 row the insert
			// affects 0 rows and false is returned.
			return affectedRows == 1;
		} catch(Exception e){
			log.error("exception while trying to add a new evaluation license for org "+orgId+" with error "+e.toString(),e);
			return false;
		} finally {
			createStatement.close();
		}
	}

	/**
	 * Removes every license row of the organisation and reports whether any existed. Org 0 is
	 * refused, so the row createEvaluationLicense copies is never deleted here.
	 */
	public boolean deleteLicense(long orgId)
			throws SQLException {

		if (orgId == 0L) {
			return false;
		}

		PreparedStatement deleteStatement = getConnection().prepareStatement("DELETE FROM customerhourslicense WHERE customerid = ?");
		deleteStatement.setLong(1, orgId);
		try {
			int affectedRows = deleteStatement.executeUpdate();

			return affectedRows > 0;
		} finally {
			deleteStatement.close();
		}
	}


	/**
	 * Picks the license row whose starttime is at or before the current JVM time and whose endtime
	 * is after it. The timestamp is written into the SQL as its text form. Only the first matching
	 * row is used; no match or any error returns a default UsageInfo.
	 */
	public UsageInfo getUsageInfo(long customerId)
			throws SQLException{

		log.trace("fetching current usage info for customer " +customerId);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		String query = "select customerid, starttime, endtime, vuhlicensed, vuhused,maxvu,maxtestruns,actualtestruns,maxtestduration,maxconcurrenttests,maxloadzones,dataretention,licensefeatures,hourslicensed,hoursused,totalmaxvu " +
				"from customerhourslicense " +
				"WHERE customerhourslicense.customerid = " + customerId + " and " +
				"'" + timestamp +"' >= starttime and " +
				"'" + timestamp + "' < endtime";
		log.trace("query to fetch current usageinfo: " + query);
		Statement statement = getConnection().createStatement();
		try {
			statement.execute(query);
			ResultSet res = statement.getResultSet();
			if (res.next()) {

				// The constructor order differs from the SELECT order: hourslicensed and hoursused
				// (columns 14, 15) come before vuhlicensed and vuhused (4, 5), and totalmaxvu (16)
				// is passed right after maxvu (6).
				UsageInfo ourUsage = new UsageInfo(customerId, res.getTimestamp(2),res.getTimestamp(3),res.getDouble(14),res.getDouble(15),res.getDouble(4),res.getDouble(5),
						res.getInt(6),res.getInt(16),res.getInt(7),res.getInt(8),res.getInt(9),res.getInt(10),res.getInt(11),res.getInt(12),res.getInt(13));

				return ourUsage;
			}
			log.trace("no usage info");
			return new UsageInfo();
		} catch (Exception e) {
			log.error("exception while querying for usage info count for customer " + customerId + " with error " + e.toString(), e);
			return new UsageInfo();
		} finally {
			statement.close();
		}
	}

	/**
	 * Counts non-sandbox sessions whose name starts with the given name, across all organisations.
	 * It also reads the newest such name and, when that name ends in a number inside parentheses,
	 * returns whichever is larger, the count or that number. Any error returns 1.
	 */
	public int getNextSessionCount(String name)
			throws SQLException{

		log.debug("fetching session count for test " +name);
		String query = "select count(*) from SessionData WHERE SessionData.Name LIKE '" + escapeSqlLiteral(name) + "%' and SessionData.Name NOT LIKE '" + escapeSqlLiteral(name) + "%(sandbox)'";
		String query2 = "select Name from SessionData WHERE SessionData.Name LIKE '" + escapeSqlLiteral(name) + "%' and SessionData.Name NOT LIKE '" + escapeSqlLiteral(name) + "%(sandbox)' order by SessionID desc limit 1";
		log.debug("query to fetch non sandbox session count: " + query);
		log.debug("query to fetch non sandbox last session name: " + query2);
		Statement statement = getConnection().createStatement();
		Statement statement2 = getConnection().createStatement();
		int count =0;
		String sessname ="";
		try {
			statement.execute(query);
			ResultSet res=statement.getResultSet();
			if (res.next()) {
				log.debug("got sessions count " + res.getInt(1));
				count =res.getInt(1);
			}
			statement2.execute(query2);
			ResultSet res2=statement2.getResultSet();
			if (res2.next()) {
				log.debug("got last session name " + res2.getString(1));
				sessname = res2.getString(1);
			}
			// Example: name "Load", 3 matching rows, newest "Load (7)". Splitting on parentheses
			// gives ["Load ", "7"], because trailing empty strings are dropped, and max(3, 7)
			// returns 7. A newest name of "Load (v2)" logs a warning and returns 3.
			String[] Tokens = sessname.split("[()]");
			if(Tokens.length >= 2){
				log.debug("got last sess number of " + Tokens[Tokens.length -1]);
				try {
					int rescount = Math.max(count,Integer.parseInt(Tokens[Tokens.length -1]));
					count = rescount;
				}catch (NumberFormatException nfe){
					log.warn("session name contains non-numeric qualifier, ignoring. "+sessname,nfe);
				}
			}

			return count;
		} catch(Exception e){
			log.error("exception while querying for sessions count for test " +name+ " with error " +e.toString(),e);
			return 1;
		} finally {
			statement.close();
			statement2.close();
		}
	}


	/**
	 * Returns null both when no session matches and when more than one matches. Orgs 0 and 1 are
	 * treated as one pool.
	 */
	public SessionData  getSessionById(int sessionId,int orgId) throws SQLException{

		String query = "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd WHERE sd.SessionID =  ("
				+ sessionId + ") and sd.OrgId ";
		if (orgId==1||orgId==0) {
			query += "in (0,1)";
		}else{
			query += "="+orgId;
		}

		List<SessionData> foundSessions = getSessionListFromQuery(query);

		if (foundSessions.size() > 1) {
			log.error("More than one session with id: {} found in database",sessionId);
			return null;
		}

		if (foundSessions.size() == 0) {
			log.error("Could not find session with id: " +sessionId +" for org: "+orgId);
			return null;
		}

		return foundSessions.get(0);
	}

	/**
	 * Without both times it matches by name only; otherwise name, start and end must all be equal.
	 * With just one time null, the equality with NULL matches no row. There is no org filter and
	 * no ORDER BY, so with duplicates the first row the database returns wins and a warning is
	 * logged.
	 */
	public SessionData getSession(String name,Timestamp startTime, Timestamp endTime) throws SQLException{

		if (isBlank(name)) {
			log.error("SessionData name is missing for query");
			return null;
		}

		log.debug("Searching for session: {} from:{} to:{}",name, startTime, endTime);
		List<SessionData> result = new ArrayList<SessionData>();
		ResultSet rs = null;
		PreparedStatement sessionStatement = null;
		if (startTime==null && endTime ==null) {
			sessionStatement = getConnection().prepareStatement("SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd WHERE sd.Name = ?");
			sessionStatement.setString(1, name);
			rs= sessionStatement.executeQuery();
		}else{
			sessionStatement = getConnection().prepareStatement("SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd WHERE sd.Name = ? AND sd.StartTime = ? AND sd.TerminateTime = ?");
			sessionStatement.setString(1, name);
			sessionStatement.setTimestamp(2,startTime);
			sessionStatement.setTimestamp(3,endTime);
			rs= sessionStatement.executeQuery();
		}

		while(rs.next()) {

			int id = rs.getInt(1);
			String path = rs.getString(3);
			// The parameters are overwritten with each row's values, so the duplicate warning
			// below shows the last row's times rather than the ones passed in.
			startTime = rs.getTimestamp(4);
			endTime = rs.getTimestamp(5);
			int reportResolution = rs.getInt(6);
			String returnCode = rs.getString(7);
			String failedReason = rs.getString(8);
			String testDescription = rs.getString(9);
			String sessionDescription = rs.getString(10);
			String externalId = rs.getString(11);
			SessionData currentSession = new SessionData(id, name, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription,sessionDescription,externalId);
			result.add(currentSession);
		}
		rs.close();
		sessionStatement.close();

		if(result.size() == 0) {
			log.debug("Could not find session with with name: {} start time: {} end time: {} in database",name,startTime,endTime);
			return null;
		}
		if(result.size() > 1) {
			log.warn("More than one session with name: {} start time: {} end time: {} found in database",name,startTime,endTime);
		}
		return result.get(0);
	}


	/**
	 * Matches external ids that start with extId followed by a colon, so "abc" finds "abc:1" and
	 * "abc:2" but not "abcd:1". The highest SessionID wins. Only the exact orgId is searched; 0
	 * and 1 are not pooled here.
	 */
	public SessionData getSessionforExternalId(int orgId, String extId) throws SQLException {
		ResultSet rs = null;
		PreparedStatement sessionStatement = null;
		sessionStatement = getConnection().prepareStatement( "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd where sd.orgId = ? and sd.externalId like ? ORDER BY sd.SessionID DESC LIMIT 1");
		sessionStatement.setInt(1, orgId);
		sessionStatement.setString(2, extId + ":%");
		rs= sessionStatement.executeQuery();

		if (! rs.next()) {
			rs.close();
			sessionStatement.close();
			return null;
		}

		int id = rs.getInt(1);
		String sessionName = rs.getString(2);
		String path = rs.getString(3);
		Timestamp startTime = rs.getTimestamp(4);
		Timestamp endTime = rs.getTimestamp(5);
		int reportResolution = rs.getInt(6);
		String returnCode = rs.getString(7);
		String failedReason = rs.getString(8);
		String testDescription = rs.getString(9);
		String sessionDescription = rs.getString(10);
		String externalId = rs.getString(11);
		SessionData currentSession = new SessionData(id, sessionName, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription,sessionDescription,externalId);

		rs.close();
		sessionStatement.close();

		return currentSession;

	}
	/**
	 * Returns the session with the highest SessionID in exactly this organisation, or null when it
	 * has none.
	 */
	public SessionData getLatestSession(int orgId) throws SQLException {
		ResultSet rs = null;
		PreparedStatement sessionStatement = null;
		sessionStatement = getConnection().prepareStatement( "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd where orgId = ? ORDER BY sd.SessionID DESC LIMIT 1");
		sessionStatement.setInt(1, orgId);
		rs= sessionStatement.executeQuery();

		if (! rs.next()) {
			rs.close();
			sessionStatement.close();
			return null;
		}

		int id = rs.getInt(1);
		String sessionName = rs.getString(2);
		String path = rs.getString(3);
		Timestamp startTime = rs.getTimestamp(4);
		Timestamp endTime = rs.getTimestamp(5);
		int reportResolution = rs.getInt(6);
		String returnCode = rs.getString(7);
		String failedReason = rs.getString(8);
		String testDescription = rs.getString(9);
		String sessionDescription = rs.getString(10);
		String externalId = rs.getString(11);
		SessionData currentSession = new SessionData(id, sessionName, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription,sessionDescription,externalId);

		rs.close();
		sessionStatement.close();

		return currentSession;

	}
	/**
	 * Clears the test description of every session in the organisation that belongs to the test,
	 * and returns how many were changed. Maintenance is scheduled even when nothing matched.
	 */
	public int resetSessionsTest(String testName,int orgId)
			throws SQLException{

		PreparedStatement resetStatement = getConnection().prepareStatement("UPDATE SessionData set aitestdescription='' WHERE aitestdescription = ? and OrgId = ?");

		resetStatement.setString(1, testName);
		resetStatement.setInt(2, orgId);

		try {
			int affectedRows = resetStatement.executeUpdate();
			callAnalyze();
			return affectedRows;
		}finally {
			resetStatement.close();
		}
	}
	/**
	 * Deletes every session row of the test in the organisation and returns the count; maintenance
	 * is scheduled regardless of the count.
	 */
	public int deleteSessionsByTestName(String testName,int orgId)
			throws SQLException{
		PreparedStatement resetStatement = getConnection().prepareStatement("DELETE FROM SessionData WHERE aitestdescription = ? and OrgId = ?");

		resetStatement.setString(1, testName);
		resetStatement.setInt(2,orgId);

		try {
			int affectedRows = resetStatement.executeUpdate();
			callAnalyze();
			return affectedRows;
		}finally {
			resetStatement.close();
		}
	}
	/**
	 * Maintenance is scheduled before the check, so it runs even when the method throws because no
	 * session matched the id and organisation.
	 */
	public int updateSessionDescriptionByID(int sessionId, int orgId,String description)
			throws SQLException {
		PreparedStatement updateStatement = getConnection().prepareStatement("UPDATE SessionData set description = ? WHERE SessionID = ? and OrgId = ?");

		updateStatement.setString(1, description);
		updateStatement.setInt(2, sessionId);
		updateStatement.setInt(3, orgId);

		try {
			int affectedRows = updateStatement.executeUpdate();

			callAnalyze();
			if (affectedRows==0) {
				throw new DashboardException("Description not updated");
			}
			return affectedRows;
		} finally {
			updateStatement.close();
		}
	}
	/**
	 * Returns the number of deleted rows, 0 when the id does not belong to the organisation.
	 */
	public int deleteSessionByID(int sessionId
			, int orgId)
					throws SQLException{
		PreparedStatement deleteStatement = getConnection().prepareStatement("DELETE FROM SessionData WHERE SessionID = ? and OrgId = ?");

		deleteStatement.setInt(1, sessionId);
		deleteStatement.setInt(2, orgId);

		try {
			int affectedRows = deleteStatement.executeUpdate();
			callAnalyze();
			return affectedRows;
		} finally {
			deleteStatement.close();
		}
	}



	/**
	 * The field name fills both %1$s slots, so "loadsize" gives MIN(loadsize), MAX(loadsize). Only
	 * the id is bound. Returns [min, max]; an id without rows yields nulls that getFloat reads as
	 * 0.
	 */
	public float[] MinMaxValues(int id , String sqlField)throws SQLException{

		float[] result=new float[2];
		ResultSet rs = null;

		String query = String.format("select MIN(%1$s), MAX(%1$s) from sessionstatdata where id = ?",sqlField);
		PreparedStatement minMaxStatement = getConnection().prepareStatement(query);
		minMaxStatement.setInt(1, id);
		rs= minMaxStatement.executeQuery();

		if(rs.next()) {
			result[0]=rs.getFloat(1);
			result[1]=rs.getFloat(2);
		}else{
			log.error("Error getting min/max values for field {} sessionstatdata id:{}",sqlField,id);
		}

		rs.close();
		minMaxStatement.close();

		return result;
	}


	/**
	 * Queues every not-yet-imported measurement in one batch, then waits on each of them against a
	 * single shared deadline. A still-running import leaves its series empty and appends the
	 * status to the series target. A failed one throws DashboardException. Imported series are
	 * then filled from sessionstatdata, with time-axis series thinned to roughly maxDataPoints
	 * spread over the duration.
	 */
	public void fillRenderDataSource(MeasurementElement xAxis,RenderDataSource dataSource,MeasurementImporter measurementImporter, long fromTime, long untilTime, long maxDataPoints) throws SQLException {

		// add 25% to the allowed data points
		maxDataPoints = (long) (maxDataPoints * 1.25);

		//Import measurements if needed
		List<MeasurementElement> measurementElements = new ArrayList<MeasurementElement>();
		for (RenderDataSeries series : dataSource.getSeriesList()) {
			MeasurementElement measurementElement = series.getMeasurementElement();
			//Collect the measurements that are not imported yet
			if (!measurementElement.isImported()) {
				measurementElements.add(measurementElement);
			}
		}
		measurementImporter.addMeasurements(measurementElements);
		//wait up to the timeout to get all the data
		long timeoutEnd = System.currentTimeMillis()+WAIT_TIMEOUT;

		//Now fetch data from the database for all imported measurements
		for (RenderDataSeries series : dataSource.getSeriesList()) {
			MeasurementElement measurementElement = series.getMeasurementElement();
			if(!measurementElement.isImported()){
				log.debug("MeasurementElement {} from {} not imported",measurementElement,measurementElement.getMeasurement());
				MeasurementImportStatus importStatus = measurementImporter.addMeasurementAndGetStatus(measurementElement,timeoutEnd,false);
				// The series counts as imported once the import reached a final state, even when
				// the element itself is not yet marked imported.
				series.setImported(importStatus.isImportFinal());
				if(importStatus.isImportFinal() && importStatus.isImportOk() && (!measurementElement.isImported()) ){
					log.warn("Import completed but measurement not imported: status: {}, {}, ",importStatus,measurementElement.getMeasurement().hashCode());
					// A final, successful import whose element still reports not imported gets
					// measurementid 2 set directly on its measurement.
					measurementElement.getMeasurement().setMeasurementid(2);
				}else if(importStatus.isImportFinal() && !importStatus.isImportOk()){
					throw new DashboardException("Error importing "+measurementElement+":\r\n"+importStatus);
				}else{
					series.setTarget(series.getTarget() +" "+importStatus);
				}
			}


			if (measurementElement.isImported()) {
				//Build the time filter
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(series.getBaseTime());
				// Used only in the debug log below.
				long sessionStart = calendar.getTimeInMillis()/1000;

				String filter = "";
				long fromFilter = measurementElement.getSessionData().resolveFilter(fromTime, series.isRelative());

				if(fromFilter > 0) {
					filter += " AND time >= " + fromFilter + " ";
				}

				long untilFilter = measurementElement.getSessionData().resolveFilter(untilTime, series.isRelative());
				if(untilFilter > 0) {
					filter += " AND time <= " + untilFilter + " ";
				}
				log.debug("from: {} until: {} start: {} filter: {}",fromTime,untilTime,sessionStart,filter);

				String aggregationFunction = null;
				PreparedStatement statisticsStatement = getStatisticsForMeasurement(xAxis,false, null, measurementElement, filter,false,aggregationFunction);
				ResultSet statisticsResultSet = statisticsStatement.executeQuery();

				//Copy data from database into the RenderDataSeries
				double pointsAdded = 0;
				long duration;
				// Without an upper bound, the session's estimated end time stands in for it; both
				// values are in the same units as the time column.
				if(untilFilter == 0) {
					// no until so use the estimated end of the test as the duration
					duration = measurementElement.getSessionData().getEstimatedEndTime() - fromFilter;
				}else{
					duration = untilFilter - fromFilter;
				}
				
				log.debug("If duration {} / resolution {} > maxDataPoint {}, points might be removed",duration,measurementElement.getSessionData().getReportResolution(),maxDataPoints);

				while ( statisticsResultSet.next() ) {
					if(!statisticsResultSet.wasNull()){
						double xAxisValue = statisticsResultSet.getDouble(1);
						double yValue = statisticsResultSet.getDouble(2);

						if (xAxis.equals(MeasurementElement.TIME_MEASUREMENT)) {
							// time graphs: keep points only as far as they stay within maxDataPoints spread over the duration
							if ( pointsAdded / maxDataPoints <= xAxisValue / duration) {
								series.addTimeValue(xAxisValue, yValue);
								pointsAdded++;
							}
						}else{
							// Non-time x axes keep every returned row without thinning.
							series.addValue(xAxisValue, yValue);
						}
					}
				}
				statisticsResultSet.close();
				statisticsStatement.close();
			}
		}
	}

	/**
	 * Builds a single SELECT over sessionstatdata, with t1 for the measurement and t2 for the
	 * x-axis or correlation measurement. The first matching branch wins, in this order:
	 * correlation summary, SUMMARY x axis, plain summary, time graph, percentile, load size,
	 * two-measurement join. The measurement id is the only bound parameter. The caller owns the
	 * returned statement and must close it.
	 */
	private PreparedStatement getStatisticsForMeasurement(MeasurementElement xAxis,boolean summaryTable,MeasurementElement correlationMeasurement,MeasurementElement measurement,String filter,boolean isPercentile,String aggregationFunction)
			throws SQLException {

		StringBuilder sqlBuffer = new StringBuilder();

		String  sqlField = measurement.getStatistics().getSqlField();

		sqlBuffer.append("select ");
		// Returns one row of avg, max, count and corr. The left outer join keeps t1 rows that have
		// no t2 value at the same time.
		if (correlationMeasurement != null && summaryTable) {
			// put request/error correlation table mode
			sqlBuffer.append("avg(t1.");
			sqlBuffer.append(sqlField);
			sqlBuffer.append("), max(t1.");
			sqlBuffer.append(sqlField);
			sqlBuffer.append("), count(t1.");
			sqlBuffer.append(sqlField);
			sqlBuffer.append("), corr(t1.");
			sqlBuffer.append(sqlField);
			sqlBuffer.append(", t2.");
			sqlBuffer.append(correlationMeasurement.getStatistics().getSqlField());
			sqlBuffer.append(") from sessionstatdata t1 left outer join sessionstatdata t2 on (t1.time = t2.time and t2.id=");
			sqlBuffer.append(correlationMeasurement.getId());
			sqlBuffer.append(") ");

		} else if (xAxis.getStatistics().equals(StatisticsEnum.SUMMARY)) {
			// summary table with x axis to serve at the summary column
			sqlBuffer.append("0, ");
			sqlBuffer.append(aggregationFunction);
			sqlBuffer.append("(t1.");
			sqlBuffer.append(sqlField);
			sqlBuffer.append(") as value0 from sessionstatdata t1 ");

		} else if (summaryTable) {
			// summary table ignoring x axis
			sqlBuffer.append("avg(");
			sqlBuffer.append(sqlField);
			sqlBuffer.append("), min(");
			sqlBuffer.append(sqlField);
			sqlBuffer.append("), max(");
			sqlBuffer.append(sqlField);
			sqlBuffer.append("), stddev_pop(");
			sqlBuffer.append(sqlField);
			sqlBuffer.append(") from sessionstatdata t1 ");

		} else if (xAxis.getStatistics().equals(StatisticsEnum.TIME)) {
			// time graph
			sqlBuffer.append("time, ");
			sqlBuffer.append(sqlField);
			sqlBuffer.append(" as value0 from sessionstatdata t1 ");

		} else if (isPercentile) {
			// percentile graph with x axis to serve as percentile
			sqlBuffer.append(sqlField);
			sqlBuffer.append(" as value0 from sessionstatdata t1 ");

		} else if (xAxis.equals(MeasurementElement.TOTAL_LOADSIZE_MEASUREMENT)) {
			//average value per rounded load size
			sqlBuffer.append("round(loadsize), avg(");
			sqlBuffer.append(sqlField);
			sqlBuffer.append(") as value0 from sessionstatdata t1 ");

		} else {
			//Normal graph - with two measurements. :join between two measurements
			sqlBuffer.append("avg(t2.");
			sqlBuffer.append(xAxis.getStatistics().getSqlField());
			sqlBuffer.append("), avg(t1.");
			sqlBuffer.append(sqlField);
			sqlBuffer.append(") as value0 from sessionstatdata t1 ");
			sqlBuffer.append(" INNER JOIN sessionstatdata t2 on (t1.time = t2.time and t2.id=");
			sqlBuffer.append(xAxis.getId());
			sqlBuffer.append(") ");
		}

		sqlBuffer.append(" where  t1.id = ? ");
		sqlBuffer.append(" and t1.");
		sqlBuffer.append(sqlField);
		sqlBuffer.append(" is not null");
		sqlBuffer.append(filter);

		// Summary queries aggregate the whole filtered set into one row, so they need no ordering
		// or grouping.
		if (!summaryTable) {

			if (isPercentile) {
				// percentile graph with x axis to serve as percentile
				sqlBuffer.append(" order by t1.");
				sqlBuffer.append(sqlField);
			} else if (xAxis.getStatistics().equals(StatisticsEnum.TIME)) {
				// time graph
				sqlBuffer.append(" order by t1.time");

			} else if (xAxis.equals(MeasurementElement.TOTAL_LOADSIZE_MEASUREMENT)) {
				//group by rounded load size
				sqlBuffer.append(" group by round(t1.loadsize)");
				sqlBuffer.append(" order by round(t1.loadsize)");
			} else if (!xAxis.getStatistics().equals(StatisticsEnum.SUMMARY)) {
				String xAxisField = xAxis.getStatistics().getSqlField();
				sqlBuffer.append(" group by t2.");
				sqlBuffer.append(xAxisField);
				sqlBuffer.append(" order by t2.");
				sqlBuffer.append(xAxisField);
			}
		}

		log.debug("SQL for getting {} of {} ( {} )\n {}", summaryTable ? "summary" : "detail", measurement, measurement.getId(), sqlBuffer);
		// The checks run after the SQL is built but before it is prepared, so an unresolved or
		// unimported measurement throws IllegalStateException and never reaches the database.
		if (!measurement.isResolved()){
			throw new IllegalStateException("Cannot use measurement before it is resolved:" + measurement.toString());
		}
		if(!measurement.isImported()) {
			throw new IllegalStateException("Cannot use measurement before it is imported:" + measurement.toString());
		}

		PreparedStatement statement;
		// A scrollable, read-only result set lets the caller move backwards when reading
		// percentile positions.
		if (isPercentile) {
			// in percentile we need to enable backward scrolling
			statement = getConnection().prepareStatement(sqlBuffer.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		}else{
			statement = getConnection().prepareStatement(sqlBuffer.toString());
		}
		statement.setLong(1,measurement.getId());
		return statement;
	}

	/**
	 * Runs synchronously on its own connection, unlike callAnalyze; statement and connection are
	 * closed even when vacuum fails.
	 */
	public void vacuum() throws SQLException {
		Connection vacuum_connection = createConnection();
		Statement statement = vacuum_connection.createStatement();
		try {
			statement.execute("vacuum");
		} finally {
			statement.close();
			vacuum_connection.close();
		}
	}



	/**
	 * Only null and empty count as blank, so "  " is not blank here.
	 */
	public static boolean isNotBlank(String str) {
		return str != null && !str.isEmpty();
	}

	static public boolean isBlank(String str) {
		return str == null || str.isEmpty();
	}




	/**
	 * Set the measurementid for an existing measurement. The measurementid is read from the database
	 * while id is taken from the measurement itself.
	 */
	public void refreshMeasurementId(Measurement measurement) throws SQLException{

		ResultSet rs = null;
		PreparedStatement stmt = getConnection().prepareStatement("SELECT measurementid FROM sessionstatdef WHERE id=?");
		stmt.setLong(1, measurement.getId());
		rs = stmt.executeQuery();

		if (rs.next()) {
			measurement.setMeasurementid( rs.getInt(1) );
			rs.close();
			stmt.close();
		}else{
			throw new DashboardException("Fail update measurementid for measurement "+measurement.toString()+" by id "+measurement.getId());
		}
	}

	/**
	 * Converts a filter text to seconds. A leading "-" negates the result, and suffixes s, min, h
	 * and d scale by 1, 60, 3600 and 86400. Examples: "2h" gives 7200, "-15min" gives -900 and
	 * "30" gives 30. A negative plain number such as "-30" gives 0, as do null and "now". Anything
	 * else throws DashboardException showing the text without its minus sign.
	 */
	public static long timeFilterFromString(String filter) {
		if (filter==null) {
			return 0;
		}
		if (filter.equals("now")) {
			return 0; 
		}

		boolean isNegative = false;
		if (filter.startsWith("-")) {
			isNegative = true;
			filter= filter.substring(1);
		}

		long number ;

		try{

			// "s" is tested first, so "5mins" leaves "5min" as the number part and throws
			// DashboardException rather than being read as minutes.
			if(filter.endsWith("s")) {
				String numberPart = filter.substring(0,filter.length()-"s".length());
				number = Long.parseLong(numberPart);

			}else if(filter.endsWith("min")) {
				String numberPart = filter.substring(0,filter.length()-"min".length());
				number = Long.parseLong(numberPart);
				number *= 60;

			}else if(filter.endsWith("h")) {
				String numberPart = filter.substring(0,filter.length()-"h".length());
				number = Long.parseLong(numberPart);
				number *= 3600;

			}else if(filter.endsWith("d")) {
				String numberPart = filter.substring(0,filter.length()-"d".length());
				number = Long.parseLong(numberPart);
				number *= 86400;

			}else{
				// plain number in seconds; a negative plain number means no filter
				number = Long.parseLong(filter);
				if (isNegative) {
					return 0;
				}
			}
		} catch(NumberFormatException nfe) {
			throw new DashboardException("Unexpected filter format: "+filter);
		}

		if (isNegative) {
			return - number;
		}else{
			return number;
		}
	}

	/**
	 * Returns null both when the session is not found in the organisation and when its externalId
	 * column is null.
	 */
	public String getExternalIdforSession(int sessionId, int orgId) throws SQLException {

		ResultSet rs = null;
		PreparedStatement sessionStatement = getConnection().prepareStatement("SELECT externalId FROM SessionData WHERE SessionID = ? and OrgId = ?");
		try {
			sessionStatement.setInt(1, sessionId);
			sessionStatement.setInt(2, orgId);
			rs = sessionStatement.executeQuery();

			if (!rs.next()) {
				rs.close();
				sessionStatement.close();
				return  null;
			} else {
				String extid = rs.getString(1);
				rs.close();
				return extid;
			}
		} finally{
			sessionStatement.close();
		}
	}

	/**
	 * Only a session still marked 'Running' is changed, so aborting a finished session returns 0
	 * and keeps its ReturnCode. The end time comes from the database clock, and there is no
	 * organisation filter.
	 */
	public int updateSessionAborted(int sessionId, String failedReason)
			throws SQLException {
		PreparedStatement resetStatement = getConnection().prepareStatement("UPDATE SessionData set ReturnCode='Aborted', FailedReason = ? , TerminateTime=now() WHERE ReturnCode='Running' and SessionID = ?");

		try {
			resetStatement.setString(1, failedReason);
			resetStatement.setInt(2, sessionId);
			int affectedRows = resetStatement.executeUpdate();
			return affectedRows;
		} finally {
			resetStatement.close();
		}
	}

	/**
	 * Returns the affected row count, 1 when the insert succeeds.
	 */
	public int insertCustomer(int orgId, String customerAWSAccountId, String customerIdentifier, String productCode, String status) throws SQLException {
		String sql = "INSERT INTO CustomerAmazon (OrgId, CustomerAWSAccountId, CustomerIdentifier, ProductCode, Status) VALUES (?, ?, ?, ?, ?)";
		PreparedStatement pstmt = getConnection().prepareStatement(sql);
		try {
			pstmt.setInt(1, orgId);
			pstmt.setString(2, customerAWSAccountId);
			pstmt.setString(3, customerIdentifier);
			pstmt.setString(4, productCode);
			pstmt.setString(5, status);


			int affectedRows = pstmt.executeUpdate();
			return affectedRows;
		} finally {
			pstmt.close();
		}
	}

	/**
	 * Returns the identifier from the first matching row, or null when the organisation has no
	 * row.
	 */
	public String getCustomerIdentifierByOrgId(int orgId) throws SQLException {
		String sql = "SELECT customerIdentifier FROM CustomerAmazon WHERE OrgId = ?";
		PreparedStatement pstmt = getConnection().prepareStatement(sql);
		ResultSet rs = null;
		try {
			pstmt.setInt(1, orgId);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				return rs.getString(1);
			} else {
				return null; // No customer found with the given orgId
			}
		} finally {
			if (rs != null) rs.close();
			if (pstmt != null) pstmt.close();
		}
	}


	/**
	 * Returns a boxed Integer so a missing customer can be reported as null instead of a real org
	 * id.
	 */
	public Integer getOrgIdByCustomerIdentifier(String customerIdentifier) throws SQLException {
		String query = "SELECT orgid FROM customeramazon WHERE customeridentifier = ?";
		Connection conn = getConnection();
		try (PreparedStatement pstmt = conn.prepareStatement(query)) {
			pstmt.setString(1, customerIdentifier);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					return rs.getInt("orgid");
				}
			}
		}
		// Return null if no OrgId is found
		return null;
	}



	/**
	 * The stored text is what updateCustomerStatus wrote, an event name that
	 * SubscriptionEvent.fromStatus reads back.
	 */
	public String getMarketplaceStatusByOrgId(int orgId) throws SQLException {
		String query = "SELECT Status FROM customeramazon WHERE OrgId = ?";
		Connection conn = getConnection();
		try (PreparedStatement pstmt = conn.prepareStatement(query)) {
			pstmt.setInt(1, orgId);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					String marketplaceStatus = rs.getString(1);
					return marketplaceStatus;
				}
			}
		}
		// Return null if no status is found
		return null;
	}
	/**
	 * Reads a JSON object from the file and inserts a license row that starts now and ends five
	 * years later. json-simple parses whole numbers as Long, so a missing key fails with
	 * NullPointerException on unboxing and a decimal value with ClassCastException. Existing rows
	 * are not checked, so getUsageInfo later uses the first row whose window contains the current
	 * time.
	 */
	public void insertNewLicense(int customerId, String filePath) throws SQLException, IOException, ParseException {
		// Parse the JSON file
		JSONParser parser = new JSONParser();
		JSONObject jsonObject;
		try (FileReader reader = new FileReader(filePath)) {
			jsonObject = (JSONObject) parser.parse(reader);
		}

		// Extract fields
		long HOURS_LICENSED = (Long) jsonObject.get("HOURS_LICENSED");
		long HOURS_USED = (Long) jsonObject.get("HOURS_USED");
		long VUH_LICENSED = (Long) jsonObject.get("VUH_LICENSED");
		long VUH_USED = (Long) jsonObject.get("VUH_USED");
		long MAX_VU = (Long) jsonObject.get("MAX_VU");
		long MAX_TEST_RUNS = (Long) jsonObject.get("MAX_TEST_RUNS");
		long ACTUAL_TEST_RUNS = (Long) jsonObject.get("ACTUAL_TEST_RUNS");
		long MAX_TEST_DURATION = (Long) jsonObject.get("MAX_TEST_DURATION");
		long MAX_CONCURRENT_TESTS = (Long) jsonObject.get("MAX_CONCURRENT_TESTS");
		long MAX_LOAD_ZONES = (Long) jsonObject.get("MAX_LOAD_ZONES");
		long DATA_RETENTION = (Long) jsonObject.get("DATA_RETENTION");
		long LICENSE_FEATURES = (Long) jsonObject.get("LICENSE_FEATURES");
		long TOTAL_MAX_VU = (Long) jsonObject.get("TOTAL_MAX_VU");

		String query = "INSERT INTO public.customerhourslicense (customerid, hourslicensed, hoursused, starttime, endtime, vuhlicensed, vuhused, maxvu, maxtestruns, actualtestruns, maxtestduration, maxconcurrenttests, maxloadzones, dataretention, licensefeatures, totalmaxvu) VALUES (?, ?, ?, current_timestamp, current_timestamp + interval '5 years', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Connection conn = getConnection();
		try (PreparedStatement pstmt = conn.prepareStatement(query)) {

			// Set parameters
			pstmt.setLong(1, customerId);
			pstmt.setLong(2, HOURS_LICENSED);
			pstmt.setLong(3, HOURS_USED);
			pstmt.setLong(4, VUH_LICENSED);
			pstmt.setLong(5, VUH_USED);
			pstmt.setLong(6, MAX_VU);
			pstmt.setLong(7, MAX_TEST_RUNS);
			pstmt.setLong(8, ACTUAL_TEST_RUNS);
			pstmt.setLong(9, MAX_TEST_DURATION);
			pstmt.setLong(10, MAX_CONCURRENT_TESTS);
			pstmt.setLong(11, MAX_LOAD_ZONES);
			pstmt.setLong(12, DATA_RETENTION);
			pstmt.setLong(13, LICENSE_FEATURES);
			pstmt.setLong(14, TOTAL_MAX_VU);

			// Execute update
			pstmt.executeUpdate();
			log.info("Inserted new license for customer ID: {}", customerId);
		}
	}

	/**
	 * Sets endtime to now on every license row of the organisation. getUsageInfo treats endtime as
	 * exclusive, so these rows stop being found immediately.
	 */
	public void updateLicenseEndTime(int orgId) throws SQLException {
		String query = "UPDATE customerhourslicense SET endtime = current_timestamp WHERE customerid = ?";
		Connection conn = getConnection();
		try (PreparedStatement pstmt = conn.prepareStatement(query)) {
			pstmt.setInt(1, orgId);
			pstmt.executeUpdate();
			log.info("Updated license end time for orgId: " + orgId);
		}
	}

	/**
	 * Stores the event name as the status; getUsageRecordsForPreviousHour maps it back with
	 * SubscriptionEvent.fromStatus, so names and parsing must stay in step.
	 */
	public int updateCustomerStatus(int orgId, SubscriptionEvent newStatus) throws SQLException {

		String sql = "UPDATE CustomerAmazon SET Status = ? WHERE OrgId = ?";
		PreparedStatement pstmt = getConnection().prepareStatement(sql);
		try {
			pstmt.setString(1, newStatus.getEventName());
			pstmt.setInt(2, orgId);
			int affectedRows = pstmt.executeUpdate();
			return affectedRows;
		} finally {
			pstmt.close();
		}
	}

	/**
	 * Reads every marketplace customer and skips those whose status does not allow reporting. For
	 * each remaining customer it sums the previous hour's VUH into a UsageRecord for the "apivuh"
	 * dimension. A failure for one customer is logged and that customer is skipped. A failure in
	 * the query itself is logged and returns whatever was collected so far; only getConnection can
	 * throw out of this method.
	 */
	public List<UsageRecord> getUsageRecordsForPreviousHour() throws SQLException {
		log.trace("getUsageRecordsForPreviousHour");
		List<UsageRecord> usageRecords = new ArrayList<>();
		String query = "SELECT OrgId, CustomerAWSAccountId, CustomerIdentifier, ProductCode, Status FROM CustomerAmazon ";
		Connection conn= getConnection();

		try {
			PreparedStatement pstmt = conn.prepareStatement(query);
			try {
				ResultSet rs = pstmt.executeQuery();
				try {
					while (rs.next()) {
						int orgId = rs.getInt("OrgId");
						String customerIdentifier = rs.getString("CustomerIdentifier");
						String customerProductCode = rs.getString("ProductCode");
						String status = rs.getString("Status");
						SubscriptionEvent statusType = SubscriptionEvent.fromStatus(status);
						if (!statusType.canReport()) {
							log.debug("Skipping report for orgId: {} because status is {}", orgId,status);
							continue;
						}
						try {
							log.trace("Processing orgId {}, customer: {} status {}", orgId,customerIdentifier,status);

							// Calculate usage during a fixed time period
							int usageQuantity = calculateUsageForPreviousHour(orgId, customerIdentifier);
							log.trace("Calculated usage for the previous hour: " + usageQuantity + " VUH");

							// Build the usage record for the current hour (no minutes/seconds/milliseconds)
							Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							UsageRecord usageRecord = new UsageRecord()
									.withTimestamp(calendar.getTime()) // Set the fixed timestamp for the current hour
									.withCustomerIdentifier(customerIdentifier + "|" + customerProductCode) // Customer identifier and product code
									.withDimension("apivuh")
									.withQuantity(usageQuantity); // Usage quantity for the fixed time period

							log.debug("Usage - OrgId {}, VUH: {}, customerIdentifier {}", orgId, usageQuantity, customerIdentifier);
							usageRecords.add(usageRecord);
						} catch (Exception e) {
							log.error("Error in report usage to amazon",e);
						}
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				if (pstmt != null) {
					pstmt.close();
				}
			}
		} catch (Exception e) {
			log.error("Error retrieving usage records:", e);
		}
		return usageRecords;
	}
	/**
	 * Sums usagetracking.vuh for rows that ended in the previous full hour of JVM local time, with
	 * the start exclusive and the end inclusive. A run at 14:37 covers terminatetime after 13:00
	 * up to and including 14:00. Every error is wrapped in LicenseException. The connection is the
	 * thread's shared one, so only the statement and result set are closed.
	 */
	private int calculateUsageForPreviousHour(int orgId,String customerIdentifier) throws LicenseException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int totalVuh = 0;
		try {
			log.debug("Calculating usage for the previous hour for orgId: {}, customerIdentifier:{} ", orgId,customerIdentifier);

			// Get a connection to the database
			conn = getConnection();

			// Query to calculate the sum of VUH from the usagetracking table
			String sql = "SELECT SUM(vuh) AS totalVuh FROM usagetracking WHERE terminatetime > ? AND terminatetime <= ? AND customerid = ?";

			// The previous full hour in local time
			LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
			LocalDateTime start = now.minusHours(1);

			Timestamp startTime = Timestamp.valueOf(start);  // Convert LocalDateTime to Timestamp
			Timestamp endTime = Timestamp.valueOf(now);      // Convert LocalDateTime to Timestamp

			// Log the start and end times
			log.trace("Start time: " + startTime + ", End time: " + endTime);

			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, startTime);  // Start of the previous hour
			pstmt.setTimestamp(2, endTime);    // Start of the current hour
			pstmt.setInt(3, orgId);

			// Execute the query
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// SUM over no rows still returns one row holding NULL, which getInt reads as 0.
				totalVuh = rs.getInt("totalVuh");
				log.info("Total VUH: {} for customer orgId: {}, customerIdentifier:{} ", totalVuh,orgId,customerIdentifier);
			} else {
				log.debug("No recent VUH for customer orgId: {}, customerIdentifier:{} ", orgId,customerIdentifier);
			}
			return totalVuh;
		} catch (SQLException e) {
			log.error("SQL error while calculating usage for customer "+customerIdentifier+":", e);
			throw new LicenseException("SQL error while calculating usage for customer "+customerIdentifier+":", e);
		} catch (Exception e) {
			log.error("Unexpected error while calculating usage for customer "+customerIdentifier+":", e);
			throw new LicenseException("Unexpected error while calculating usage for customer "+customerIdentifier+":", e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			} catch (SQLException e) {
				log.error("Error closing resources:",e);
			}
		}
	}
}
