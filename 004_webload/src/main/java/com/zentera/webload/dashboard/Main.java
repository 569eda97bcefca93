/*
 * Runs the dashboard as an embedded Grizzly HTTP server, with Jersey resources under the
 * configured base URI plus "api/" and static files served from the document root at "/". main
 * picks a command: start, stop or post. start builds the server through startServer, whose binder
 * creates and binds the database, importer, uploader and session services, then blocks the calling
 * thread on a latch until stopLocal counts it down. After that it shuts the server down, cancels
 * the periodic marketplace tasks and exits the process. stop reaches an already running server
 * from a separate process by POSTing to its api/shutdown endpoint.
 */
package com.zentera.webload.dashboard;

import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.services.ConfigService;
import com.zentera.webload.reporter.services.ConfigServiceImpl;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.FileUploader;
import com.zentera.webload.reporter.services.FileUploaderImpl;
import com.zentera.webload.reporter.services.MeasurementImporter;
import com.zentera.webload.reporter.services.MeasurementImporterImpl;
import com.zentera.webload.reporter.services.SessionRunner;
import com.zentera.webload.reporter.services.SessionRunnerImpl;
import com.zentera.webload.reporter.services.aws.MonitorAwsCustomer;
import com.zentera.webload.reporter.services.aws.ReportAwsUsage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.GrizzlyFuture;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.StaticHttpHandler;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Dashboard Server Class Start/Stop
 */
public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);
    /**
     * Set by start and used after the latch releases to shut the server down.
     */
    private static HttpServer server;
    /**
     * Created in start; stopLocal treats null as not started yet.
     */
    private static CountDownLatch stopSignal;

    /**
     * Periodic tasks started by startListeners; they stay null unless both marketplace keys were
     * configured.
     */
    private static ScheduledFuture<?> scheduledFutureMonitor;
    private static ScheduledFuture<?> scheduledFutureReport;

    /**
     * Set inside the binder's configure, and read again in start to decide whether stopListeners
     * must run.
     */
    private static boolean isAwsMarketPlace = false;

    /**
     * Starts Grizzly HTTP server exposing JAX-RS resources defined in this application.
     * @return Grizzly HTTP server.
     */
    public static HttpServer startServer() {

        final ConfigService configService = ConfigServiceImpl.generate();
        // The bin directory holds the importer, so the process exits with a nonzero status before
        // any server or database work starts.
        if (!configService.getBinDir().exists()) {
            System.err.println("Importer not found, exiting. set \"-Dcom.zentera.webload.bin=path\" current value:" + System.getProperty("com.zentera.webload.bin"));
            log.error("Fatal error: Importer not found. com.zentera.webload.bin=" + System.getProperty("com.zentera.webload.bin") + " file:" + configService.getBinDir().getAbsolutePath());
            System.exit(-110);
        }

        // create a resource config that scans for JAX-RS resources and providers
        // in dashboard package
        final ResourceConfig rc = new ResourceConfig().packages("com.zentera.webload.dashboard");

        // configure runs when Jersey builds the application, not here at register time. So the
        // database connection, the bindings and the marketplace flag are all set up during server
        // creation.
        rc.register(new AbstractBinder() {
            @Override
            protected void configure() {
                DatabaseServiceProvider databaseServiceProvider = new DatabaseServiceProvider();
                Database database = new Database(
                        configService.getDriver(),
                        configService.getHost(),
                        configService.getPort(),
                        configService.getName(),
                        configService.getUser(),
                        configService.getPassword());

                databaseServiceProvider.setDatabase(database);
                // The provider is started before it is bound, so injected resources get a running
                // service.
                databaseServiceProvider.start();

                bind(databaseServiceProvider).to(DatabaseServiceProvider.class);

                File dataRoot = configService.getDataRoot();
                // Only a warning: startup continues, and uploads into an unusable data root will
                // fail later.
                if (!dataRoot.isDirectory() || !dataRoot.canWrite()) {
                    log.warn("Data root folder cannot be used for upload: {}", dataRoot.getAbsolutePath());
                }

                MeasurementImporter measurementImporter = new MeasurementImporterImpl(database, configService.getBinDir());
                bind(measurementImporter).to(MeasurementImporter.class);

                bind(configService).to(ConfigService.class);

                FileUploader fileUploader = new FileUploaderImpl(configService);
                bind(fileUploader).to(FileUploader.class);

                SessionRunner sessionRunner = new SessionRunnerImpl();
                bind(sessionRunner).to(SessionRunner.class);
                
                // Both the access key and the secret key must be non-null; one of them alone
                // leaves marketplace mode off.
                isAwsMarketPlace = configService.getAccessKey() != null && configService.getSecretKey() != null;

                if (isAwsMarketPlace) {
                    log.info("Starting marketplace listeners");
                    startListeners(configService);
                }

            }
        });

        rc.register(MultiPartFeature.class);
        // create and start a new instance of grizzly http server
        // exposing the Jersey application at the configured base URI under "api/"
        final HttpServer httpServer = GrizzlyHttpServerFactory.createHttpServer(URI.create(configService.getBaseUri() + "api/"), rc);

        // The static handler is mapped at "/", and the "api/" path still reaches the Jersey
        // resources.
        httpServer.getServerConfiguration().addHttpHandler(
                new StaticHttpHandler(configService.getDocRoot()), "/");

        return httpServer;
    }

    public static void startListeners(ConfigService configService) {

        // Each task gets its own single-thread scheduler, so a slow usage report never delays the
        // customer check. Both tasks run at once (delay 0), then every 30 seconds and every 15
        // minutes.
        ScheduledExecutorService executorMonitor = Executors.newScheduledThreadPool(1);
        scheduledFutureMonitor = executorMonitor.scheduleAtFixedRate(new MonitorAwsCustomer(configService), 0, 30, TimeUnit.SECONDS);

        ScheduledExecutorService executorReport = Executors.newScheduledThreadPool(1);
        scheduledFutureReport = executorReport.scheduleAtFixedRate(new ReportAwsUsage(configService), 0, 15, TimeUnit.MINUTES);
    }

    private static void stopListeners() {
        if (scheduledFutureMonitor != null) {
            // cancel(false) lets a run already in progress finish but stops any further runs.
            scheduledFutureMonitor.cancel(false);
        }

        if (scheduledFutureReport != null) {
            scheduledFutureReport.cancel(false);
        }
    }


    /**
     * Main method.
     * @param args command and its arguments
     *             if no arguments - default command is start
     *             start will capture the caller thread
     *             stop - send a shutdown request to the running server
     *             post url - post to url
     */
    public static void main(String[] args) {

        try {
            final String command;
            // With no arguments the command defaults to start. Commands are matched
            // case-insensitively, so "STOP" also works.
            if (args.length < 1) {
                System.out.println("Starting Dashboard Server...");
                command = "start";
            } else {
                command = args[0];
            }
            switch (command.toLowerCase()) {
                case "start":
                    start(args);
                    log.info("exiting");

                    break;
                case "stop":
                    log.info("Trying to stop...");
                    stop(args);
                    break;
                case "post":
                    log.info("Send message...");
                    // post needs the URL as the second argument. Without it the array access
                    // throws, and the Throwable catch below reports that.
                    post(args[1]);
                    break;
                default:
                    log.error("Unexpected command, expecting start|stop|post, got:" + command);
                    break;
            }
        } catch (Throwable t) {
            System.err.println("Error running dashboard server " + t);
            log.error("Error running dashboard server", t);
        }
    }

    public static void start(String[] args) {
        log.info("starting server");
        server = startServer();
        log.info(String.format("WebLOAD Dashboard Server started."));


        // The latch is created only after the server is running, so a stopLocal call made before
        // this point logs "Not started" and is dropped.
        stopSignal = new CountDownLatch(1);
        // Interrupts do not end the wait. Only a countDown from stopLocal breaks out of this loop.
        while (true) {
            try {
                stopSignal.await();
                log.info("stop signal down");
                break;
            } catch (InterruptedException e) {
                log.info("interrupted, waiting again for stop", e);
            }
        }

        try {

            log.info("Waiting for sever to stop...");
            // Starts a graceful shutdown that allows up to 10 seconds for in-flight requests. The
            // listeners are cancelled while that runs, and get() then waits for it to complete.
            GrizzlyFuture<HttpServer> shutdown = server.shutdown(10, TimeUnit.SECONDS);
            if (isAwsMarketPlace) {
                stopListeners();
            }

            shutdown.get();

        } catch (InterruptedException e) {
            log.info("interrupted while stopping", e);
        } catch (ExecutionException e) {
            log.info("exception while stopping", e);
        }
        log.info("Stopped");
        // Exiting explicitly ends the JVM even though the scheduler threads from startListeners
        // are never shut down.
        System.exit(0);
    }

    public static void stopRemote() {
        ConfigService configService = ConfigServiceImpl.generate();
        String url = (configService.getBaseUri().replace("0.0.0.0", "localhost")) + "api/shutdown";
        post(url);
    }

    public static void stopAllSessionsRemote(int orgId) {
        ConfigService configService = ConfigServiceImpl.generate();
        // The organization id goes in as a query parameter; orgId 5 gives
        // ".../api/session/stopall?orgid=5".
        String url = (configService.getBaseUri().replace("0.0.0.0", "localhost")) + "api/session/stopall?orgid=" + orgId;
        post(url);
    }



    // HTTP POST request
    public static void post(String url) {
        try {
            log.info("Sending signal {}", url);
            URL u = new URL(url);

            System.out.println("Send command: " + url);

            HttpURLConnection con = (HttpURLConnection) u.openConnection();

            // set request method
            con.setRequestMethod("POST");
            // The request body is always the literal "shutdown", whatever the target URL is.
            String urlParameters = "shutdown";
            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Reading the response code makes the request actually complete. The code is only
            // logged, so an error status is not treated as a failure.
            int responseCode = con.getResponseCode();
            log.info("Response Code : {}", responseCode);

        } catch (IOException e) {
            log.info("Failed to send signal: " + e, e);
        }

    }


    public static void stopLocal() {
        if (stopSignal == null) {
            log.info("Not started");
            return;
        }
        log.info("Got stop signal");
        // Releases the await in start, which then performs the shutdown.
        stopSignal.countDown();
    }

    public static void stop(String[] args) {
        // The arguments are ignored; the target always comes from the configured base URI.
        stopRemote();
    }

}
