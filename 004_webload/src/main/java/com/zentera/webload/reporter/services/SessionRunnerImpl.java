/*
 * Lets one session start run at a time per instance. startSession submits a RunSessionJob to a new
 * single-thread executor and keeps its Future in runSessionJob, then waits through
 * checkSessionStatus. requestMap binds each requestId to the Future it waits on, so a caller that
 * timed out can call again with the same id and keep waiting on the same job. Both fields are read
 * and changed only under the instance lock, while the blocking get runs outside it; finished
 * Futures are cleared in the finally block.
 */
package com.zentera.webload.reporter.services;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.database.RunSessionJob;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRunnerImpl implements SessionRunner {
  private Logger log = LoggerFactory.getLogger(SessionRunnerImpl.class);
  private Future<String> runSessionJob = null;
  private Map<String, Future<String>> requestMap = new HashMap<>();

  @Override
  public String startSession(ConfigService configService, DatabaseServiceProvider databaseServiceProvider, String templateName,
                             String lsPath, String sessionName, String testDescription, String createdBy,
                             String webloadVersion, int expire, String requestId, long virtualClients, long probingClient,
                             long executionDuration, long maxVU, long sandboxId, long customerId, long spawnCount)
      throws InterruptedException, TimeoutException {
    synchronized (this) {
      // An unfinished start blocks any new one with 503, whatever the requestId.
      if (runSessionJob != null && !runSessionJob.isDone()) {
        log.debug("a session is already starting, can't start another one.");
        throw new DashboardException("Console busy; Another session is starting",
          Response.Status.SERVICE_UNAVAILABLE);
      } else if (!requestMap.containsKey(requestId)) {
          ExecutorService executor = Executors.newSingleThreadExecutor();
           runSessionJob = executor
              .submit(new RunSessionJob(configService, databaseServiceProvider, templateName, lsPath, sessionName,
                testDescription, createdBy, webloadVersion, virtualClients, probingClient, executionDuration, maxVU,
                sandboxId, customerId, spawnCount));
      }
    }

    return checkSessionStatus(expire, requestId);
  }//startSession

  @Override
  public String checkSessionStatus(int expire, String requestId) throws InterruptedException, TimeoutException {

    Future<String> requestSessionJob;
    synchronized (this) {
      if (!requestMap.containsKey(requestId)) {
        requestMap.put(requestId, null); //let the starting thread know who wants to be notified.
      }

      requestSessionJob = requestMap.get(requestId);

      // A new requestId is bound to the current start job; with none running, the placeholder is
      // removed and 404 is thrown.
      if (requestSessionJob == null) {
        if (runSessionJob == null) {
          requestMap.remove(requestId);
          throw new DashboardException("No session starting, or already started", Response.Status.NOT_FOUND);
        } else {
          requestSessionJob = runSessionJob;
          requestMap.put(requestId, requestSessionJob);
        }
      }
    }

    try {
      // A TimeoutException leaves the mapping in place, so with expire 30 and a job needing 50
      // seconds, a second call with the same requestId waits on the same job.
      String createdSessionId = requestSessionJob.get(expire, TimeUnit.SECONDS);
      log.debug("Session started " + createdSessionId + ", requestId " + requestId);
      return createdSessionId;
    } catch (ExecutionException e) {
      log.info("Error Running webload. " + e.toString(), e);
      // Unwrapping keeps the HTTP status carried by a DashboardException raised inside the job.
      if (e.getCause() instanceof DashboardException) {
        throw (DashboardException) e.getCause();
      }
      throw new DashboardException("Error running WebLOAD", e);
    } finally {
      synchronized (this) {
        if ((requestSessionJob != null) && (requestSessionJob.isDone())) {
          // job done. cleanup ticket
          log.debug("done tracking, cleanup " + requestId);
          requestMap.remove(requestId);
        }

        // Clearing the finished start job makes later checks for unknown requestIds fail with 404.
        if ((runSessionJob != null) && (runSessionJob.isDone())) {
          log.debug("starting done, cleanup");
          runSessionJob = null;
        }
      }
    }
  }//checkSessionStatus
}//SessionRunnerImpl
