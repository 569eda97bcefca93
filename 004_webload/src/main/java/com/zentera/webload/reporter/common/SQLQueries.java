/*
 * Collects the SQL text used against the session, log, statistics and license tables, plus an
 * ordered list of schema migration statements. Every query uses positional "?" parameters, so
 * callers must bind values in the order the placeholders appear. Several queries are built by
 * appending a WHERE or ORDER BY clause to one shared SELECT, so changing its column list changes
 * the result shape of all of them. Most writes and deletes are filtered by both SessionID and
 * OrgId, which keeps one organization from touching another's rows.
 */
package com.zentera.webload.reporter.common;

public class SQLQueries {

	/**
	 * Returns eleven columns in a fixed order, from SessionID through externalid. The text ends
	 * with "sd " so that each suffix below can be appended without its own leading space.
	 */
	public static final String SQL_SELECT_SESSION = "SELECT " +
			                                            "sd.SessionID, " +
			                                            "sd.Name, sd.path, " +
                                                        "sd.StartTime, sd.TerminateTime , " +
                                                        "sd.reportresolution, sd.ReturnCode, " +
                                                        "sd.FailedReason, sd.aitestdescription, sd.description," +
                                                        " sd.externalid " +
	                                                "FROM SessionData sd ";
	    
	/**
	 * The three parameters are bound in order as name, start time and terminate time. A session is
	 * matched only if all three are equal.
	 */
	public static final String SQL_GET_SESSION = SQL_SELECT_SESSION + "WHERE sd.Name = ? AND sd.StartTime = ? AND sd.TerminateTime = ?";
    
	/**
	 * Only the name is matched, so this can return several sessions that share a name, or none.
	 */
	public static final String SQL_NAME_SESSION = SQL_SELECT_SESSION + "WHERE sd.Name = ?";
    
	/**
	 * Picks the single row with the highest SessionID across every organization. On an empty table
	 * it returns no row.
	 */
	public static final String SQL_LATEST_SESSION =  SQL_SELECT_SESSION + "ORDER BY sd.SessionID DESC LIMIT 1";

	/**
	 * The orgId column is left unqualified, which works because SessionData is the only table in
	 * the FROM clause.
	 */
	public static final String SQL_LATEST_ORG_SESSION =  SQL_SELECT_SESSION + "where orgId = ? ORDER BY sd.SessionID DESC LIMIT 1";

	/**
	 * The second parameter is a LIKE pattern, so the caller must supply any % wildcards. A value
	 * with no wildcard matches only an exact externalId, and when several sessions match only the
	 * newest is returned.
	 */
	public static final String SQL_SESSION_EXTID =  SQL_SELECT_SESSION + "where sd.orgId = ? and sd.externalId like ? ORDER BY sd.SessionID DESC LIMIT 1";

	/**
	 * The parameters are bound as SessionID first, then OrgId. A session that belongs to another
	 * organization returns no row.
	 */
	public static final String GET_SESSION_EXTERNAL_ID =   "SELECT externalId FROM SessionData WHERE SessionID = ? and OrgId = ?" ;
	
	/**
	 * The rows are sorted by generator and then by measurement name, so callers that group by
	 * generator receive each group as one consecutive run.
	 */
	public static final String SELECT_sessionstatdef = "select " +
			                                                " sf.generatorname ," +
                                                            "sf.measurementid , " +
                                                            "sf.measurementname, " +
                                                            "sf.measurementtype ," +
                                                            "sf.id" +
                                                        " from sessionstatdef sf where sessionid = ? order by sf.generatorname , sf.measurementname";
	
	public static final String SELECT_minSeverty = "SELECT sd.goals, sd.aicustom1 " +
                                                   "FROM SessionData sd " +
                                                   "WHERE sd.sessionid = ?";
	
	/**
	 * Copies the license rows of customer 0 as a template for the customer given in the parameter.
	 * It starts the new license today and ends it after the same number of days the template
	 * covered: a template spanning 30 days gives an epoch difference of 2592000 seconds, divided
	 * by 3600 and by 24 that is 30, so the end date is CURRENT_DATE plus 30 days. The INSERT has
	 * no column list, so the selected values fill the table's columns in their declared order, and
	 * totalmaxvu falls back to its default. If there is no template row, nothing is inserted.
	 */
	public final static String CREATE_EVAL_LICENSE =  "insert into customerhourslicense " +
                                                        "SELECT " +
			                                                "?, hourslicensed, " +
                                                            "hoursused, " +
                                                            "CURRENT_DATE," +
                                                            " CURRENT_DATE + ((extract(epoch from endtime - starttime)/3600/24) * INTERVAL '1 day')," +
                                                            " vuhlicensed, vuhused, maxvu, maxtestruns, actualtestruns, maxtestduration," +
                                                            " maxconcurrenttests, maxloadzones, dataretention, licensefeatures" +
                                                        " FROM customerhourslicense where customerid = 0";
	
	/**
	 * Removes every license row of the customer, whatever its date range.
	 */
	public final static String DELETE_LICENSE = "DELETE FROM customerhourslicense WHERE customerid = ?";
	
	public final static String DELETE_SESSION = "DELETE FROM SessionData WHERE SessionID = ? and OrgId = ?"; 
	
	public static final String UPDATE_SESSION_DESCRIPTION = "UPDATE SessionData set description = ? WHERE SessionID = ? and OrgId = ?";

	/**
	 * Deletes all sessions of the organization that carry the given test description. Compare
	 * RESET_SESSION_TEST, which keeps the sessions.
	 */
	public static final String DELETE_SESSIONS_BY_TESTNAME = "DELETE FROM SessionData WHERE aitestdescription = ? and OrgId = ?";
	
	/**
	 * Keeps the sessions but detaches them from the test by blanking aitestdescription.
	 */
	public static final String RESET_SESSION_TEST = "UPDATE SessionData set aitestdescription='' WHERE aitestdescription = ? and OrgId = ?";
	
	/**
	 * The parameters are bound as an array of session ids for ANY, then a minimum severity
	 * (inclusive), then a maximum row count. Rows come back newest first, so the LIMIT keeps the
	 * most recent entries.
	 */
	public final static String SELECT_LOGDATA_BY_SEVERITY = "SELECT sd.name, ld.sessionid, ld.time, ld.severity, ld.agendaname, ld.generatorname, ld.message, ld.eventid, ld.clientid " + 
			                                                 "FROM logdata ld INNER JOIN sessiondata sd on (ld.sessionid = sd.sessionid) " + 
			                                                 "WHERE ld.sessionid = ANY (?) and ld.severity >= ? order by ld.time desc LIMIT ?";

	public static final String SELECT_MEASUREMENT_ID = "SELECT measurementid FROM sessionstatdef WHERE id=?";

	/**
	 * The ReturnCode='Running' condition means only a session still running is marked Aborted. A
	 * second call, or a call on a finished session, updates nothing and leaves the original
	 * TerminateTime in place.
	 */
	public static final String UPDATE_SESSION_ABORTED = "UPDATE SessionData set ReturnCode='Aborted', FailedReason = ? , TerminateTime=now() WHERE ReturnCode='Running' and SessionID = ?";
	
	 /**
	  * The statements are listed in dependency order: each later ALTER or CREATE INDEX refers to a
	  * table or column created by an earlier entry. Running one out of order fails because its
	  * target does not exist yet.
	  */
	 public static final String[] MIGRATION_STATEMENTS = {"CREATE TABLE DatabaseInfo ("
		     + " SchemaVersion integer NOT NULL)",

		     "INSERT INTO DatabaseInfo (SchemaVersion) values (2)",

		     "ALTER TABLE SessionData ALTER COLUMN StartTime TYPE timestamp with time zone",
     	 	 "ALTER TABLE SessionData ALTER COLUMN TerminateTime TYPE timestamp with time zone",

		     "CREATE TABLE customerhourslicense "
			 + "( "
			 + "customerid integer NOT NULL, "
			 + "hourslicensed double precision, "
			 + "hoursused double precision, "
			 + "starttime timestamp with time zone NOT NULL, "
			 + "endtime timestamp with time zone NOT NULL, "
			 + "CONSTRAINT customerhourslicense_pkey PRIMARY KEY (customerid, starttime, endtime) "
			 + ") "
			 + "WITHOUT OIDS",

			 "CREATE TABLE usagetracking "
			 + "( "
			 + "customerid integer NOT NULL, "
			 + "sessionid integer NOT NULL, "
			 + "starttime timestamp with time zone, "
			 + "terminatetime timestamp with time zone, "
			 + "sessionduration integer, "
			 + "vuh double precision, "
			 + "CONSTRAINT cust_session_pkey PRIMARY KEY (customerid, sessionid)"
			 + ") "
			 + "WITHOUT OIDS",

			 "ALTER TABLE SessionData ADD COLUMN OrgId integer DEFAULT 1",

			 "CREATE INDEX sessiondata_orgsessionids__idx ON sessiondata USING btree (orgid, sessionid)",

			 "ALTER TABLE customerhourslicense ADD COLUMN vuhlicensed double precision, ADD COLUMN vuhused double precision",

			 "ALTER TABLE SessionData ADD COLUMN ExternalId text DEFAULT NULL",

			 "CREATE INDEX sessiondata_orgexternalids__idx ON sessiondata USING btree (orgid, externalId)",

			 "ALTER TABLE customerhourslicense ADD COLUMN maxvu integer DEFAULT 0, " +
				 "ADD COLUMN maxtestruns integer DEFAULT 0, " +
				 "ADD COLUMN actualtestruns integer DEFAULT 0, " +
				 "add COLUMN maxtestduration integer DEFAULT 0, " +
				 "add COLUMN maxconcurrenttests integer DEFAULT 0, " +
				 "add COLUMN maxloadzones integer DEFAULT 0, " +
				 "add COLUMN dataretention integer DEFAULT 0" ,

			 "ALTER TABLE customerhourslicense ADD COLUMN licensefeatures integer default 0",
			 "ALTER TABLE customerhourslicense ADD COLUMN totalmaxvu integer default 0",
				 "ALTER TABLE logdata add COLUMN clientid integer default null",
			 	  "ALTER TABLE SessionData ALTER COLUMN StartTime TYPE timestamp with time zone",
		         "ALTER TABLE SessionData ALTER COLUMN TerminateTime TYPE timestamp with time zone",
			"CREATE TABLE CustomerAmazon "
	        + "( "
	        + "OrgId integer NOT NULL, "
			+ "CustomerAWSAccountId text, "
	        + "CustomerIdentifier text, "
	        + "ProductCode text, "
		    + "Status text, "
	        + "CONSTRAINT customeramazon_pkey PRIMARY KEY (OrgId) "
	        + ") "
	        + "WITHOUT OIDS", 
	 };
}
