/*
 * Contract for starting a load session and waiting, by request id, for the id of the created
 * session; either call can end in InterruptedException or TimeoutException while it waits.
 */
package com.zentera.webload.reporter.services;

import java.util.concurrent.TimeoutException;

public interface SessionRunner {
  String startSession(ConfigService configService, DatabaseServiceProvider databaseServiceProvider, String templateName,
                      String urlCopy, String sessionName, String testDescription, String createdBy,
                      String webloadVersion, int expire, String requestId, long threads, long probingClient,
                      long executionDuration, long maxConcurrentUsers, long sandboxId, long scenarioId, long ciSpawnCount)
      throws InterruptedException, TimeoutException;

  String checkSessionStatus(int expire, String requestId) throws InterruptedException, TimeoutException;
}//SessionRunner
