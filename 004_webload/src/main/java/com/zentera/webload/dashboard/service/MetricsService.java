/*
 * Answers metric-discovery queries for a session. The query selects either a fixed list of log
 * severity and comparison entries or statistics from the session's StatisticDefinition, which are
 * turned into Metric objects. Only the first session id in the list is used, looked up within the
 * org from the header, which defaults to 1. Transaction queries are rewritten to the counters
 * naming and matched against a pattern, so each transaction appears under its bare name.
 */
package com.zentera.webload.dashboard.service;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.dashboard.model.LogData;
import com.zentera.webload.dashboard.model.Metric;
import com.zentera.webload.reporter.model.interfaces.IStatistic;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.StatisticDefinition;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RolesAllowed({"USER", "ADMIN"})
@Path("/metrics")
public class MetricsService {
    private Logger log = LoggerFactory.getLogger(MetricsService.class);

    // Package-private; setDatabaseServiceProvider can also replace it.
    @Inject
    DatabaseServiceProvider databaseServiceProvider;

    // A null query or the literal sessions is rejected with DashboardException. Queries starting
    // with logs need no session, and every other query needs at least one session id.
    @GET
    @Path("/find")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get available metrics of a session", notes =
            "Query which metrics are available for this session. The metrics have a hierarchy and this query retrieves the " +
                    "requested metrics. * is used as a wildcard. Examples: Total.Performance Measurements.* will return all regular performance measurement. " +
                    "My-agenda@my-LG.Transaction Response Times.Login.* will show the aggregation options for the login transaction on the requested agenda",
            tags = "data")
    public List<Metric> getMetrics(@ApiParam(value = "query for metrics, for example Total.*",
            example = "Total.*", required = true) @QueryParam("query") String query,
                                   @ApiParam(value = "Session Id of the session",
                                           required = true) @QueryParam("sessionid") List<Integer> sessionList,
                                   @HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {
        List<Metric> metrics = new ArrayList<>();

        log.debug("Get metrics for {}, sessions: {}", query, sessionList);

        if (query == null) {
            throw new DashboardException("query not specified");
        }

        if (query.equals("sessions")) {
            throw new DashboardException("Using depracated session api");
        } else if (query.startsWith("logs")) {
            log.debug("Get metrics for logs return severities");

            // Each severity adds one entry followed by one child for each compare operator, so S
            // severities and O operators give S*(O+1) entries; severity X with operator Y yields
            // the text X.Y.
            List<Metric> logSeverities = new ArrayList<>();
            for (LogData.Severity severity : LogData.Severity.values()) {
                logSeverities.add(new Metric(0, "{}", severity.name(), 1, severity.name(), 1));
                for (LogData.CompareOperator op : LogData.CompareOperator.values()) {
                    logSeverities.add(new Metric(1, "{}", op.name(), 0, severity.name() + "." + op.name(), 0));
                }
            }
            return logSeverities;
        } else {
            try {
                if(sessionList !=null && !sessionList.isEmpty())
                {
                    // Only the first id is looked up and the rest are ignored; an unknown session
                    // becomes a NOT_FOUND DashboardException.
                    SessionData session = databaseServiceProvider.getDatabase().getSessionById(sessionList.get(0), orgId);
                    if (session == null)
                        throw new DashboardException("Session not found: " + sessionList.get(0), Response.Status.NOT_FOUND);

                    StatisticDefinition def = databaseServiceProvider.getStatisticsForSession(session);

                    boolean transactionSearch = false;
                    // A query such as Total.Transactions.* becomes Total.Transaction Counters.* so
                    // the definition search finds the counter statistics, and the flag makes the
                    // loop below rename the results.
                    if (query.contains(".Transactions.")) {
                        transactionSearch = true;
                        // this is dependent on naming convention
                        query = query.replace(".Transactions.", ".Transaction Counters.");
                    }

                    log.debug("Get session metrics: "+query);
                    List<IStatistic> children = def.findMStatisticsByQuery(query);

                    // this is dependent on naming convention
                    Pattern p = Pattern.compile("Total (.*) Transactions");

                    for (IStatistic c : children) {
                        Metric metric = null;
                        // In transaction mode only statistics whose string form is Total <name>
                        // Transactions are kept, named by the captured part: Total Login
                        // Transactions becomes Login, and children that do not match are skipped.
                        if (transactionSearch) {
                            // returning transactions as a special case.
                            Matcher matcher = p.matcher(c.toString());
                            // check if matches transaction query
                            if (matcher.matches()) {
                                String nakedTransaction = matcher.group(1);
                                log.debug("transaction metric: "+nakedTransaction+" : "+c.toString());
                                // add different naming
                                metric = new Metric(1, "{}", nakedTransaction, 0, c.toString(), 0);
                            }
                        } else {
                            log.debug("nontransaction metric: "+query+" : "+c.toString());
                            metric = new Metric(query, c);
                        }
                        // contains relies on Metric's equals to drop duplicates, and the list
                        // keeps the order in which the definition returned the statistics.
                        if (metric!=null && !metrics.contains(metric))
                            metrics.add(metric);
                    }

                    return metrics;
                }
                else
                {
                    throw new DashboardException("no sessionid provided");
                }
            } catch (SQLException e) {
                // Only SQL errors from the session lookup and statistics load reach here, and
                // those calls run only when the list is non-empty, so get(0) is valid.
                log.error("SQL Error while getting statistics for session "+sessionList.get(0), e);
                throw new DashboardException("SQL Error while getting statistics for session "+sessionList.get(0), e);
            }
        }
    }

    // Replaces the injected provider so the service can be built and called without the container.
    public void setDatabaseServiceProvider(DatabaseServiceProvider databaseServiceProvider) {
        this.databaseServiceProvider = databaseServiceProvider;
    }
}
