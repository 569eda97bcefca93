/*
 * Exposes a GET endpoint that builds an analytics report by running WLAnalyticsCmd.exe from the
 * configured bin directory and returning the produced file as an attachment. The query parameters
 * are checked and turned into a command-line argument list, and the tool writes into a temporary
 * directory made for this request. The method then polls the process, collecting its combined
 * output, until it exits. Success is judged by whether the expected file exists in that directory;
 * when it does not, the captured output goes into the error message. The two static helpers supply
 * the unique directory and the check that the output name stays inside it.
 */
package com.zentera.webload.dashboard.service;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.enums.OutputFormat;
import com.zentera.webload.reporter.services.ConfigService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Path("/analytics")
@RolesAllowed({"USER","ADMIN"})
public class AnalyticsService {

    private Logger log = LoggerFactory.getLogger(AnalyticsService.class);

    // Supplies the bin directory that holds the analytics executable and that also becomes the
    // process's working directory.
    @Inject private ConfigService configService;

    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Generate an Analytics Report",
                  notes = "The generated report file is returned in the requested format. " +
                          "Note that you need to specify at least one session (either in sessionid or in sessionfile). " +
                          "If no template and no portfolio are specified, the Summary Portfolio will be used",
                  tags = "analytics")
    @ApiResponses(
            @ApiResponse(code = 200, message = "File created and returned")
    )
    public Response produceAnalyticsReport(
            @ApiParam(value = "Session-Id. Can be more than one")
            @QueryParam("sessionid") List<Integer> sessionList,
            @ApiParam(value = "Session local file path. Can be more than one")
            @QueryParam("sessionfile") List<String> localSessionFileList,
            @ApiParam(value = "Report Template to generate")
            @QueryParam("template") String template,
            @ApiParam(value = "Portfolio of templates to generate")
            @DefaultValue("Summary Portfolio") @QueryParam("portfolio") String portfolio,
            @ApiParam(value = "File format of the generated report",
                      allowableValues = "DOC,ODT,HTML,XLS,XLSX,RTF,PDF,CSV,JUNIT")
            @DefaultValue("PDF") @QueryParam("format") String Format,
            @ApiParam(value = "Parameters to override", example = "TIME_FILTER_FROM_BEGINNING=180") @QueryParam("param") List<String> ParameterList,
            @ApiParam(value = "File name of the generated report")
            @DefaultValue("Report") @QueryParam("name") String Name)
    {
        // Tags every log line of this request with service=analytics; the finally block removes
        // the key so it does not stay on the thread for later work.
        MDC.put("service", "analytics");
        try {
            // Parsed first, so an unknown format fails in valueOf with IllegalArgumentException
            // before anything runs. Case is ignored, so 'pdf' maps to PDF, but the raw Format
            // string is what is passed with -f.
            OutputFormat outputFormat = OutputFormat.valueOf(Format.toUpperCase());
            if (sessionList.isEmpty() && localSessionFileList.isEmpty()) {
                throw new DashboardException("No session specified");
            }
            // An explicitly empty portfolio value is reset to the same default the annotation
            // gives.
            if (portfolio != null && portfolio.isEmpty()) {
                portfolio = "Summary Portfolio";
            }
            File binDir = configService.getBinDir();
            File analyticsFile = new File(binDir,"WLAnalyticsCmd.exe");
            // A fresh directory per request, so parallel reports never share output paths and the
            // result can be found at a known location.
            File tempDir = createTempDir("analytics_export");
            // With the default name and format this is "Report." followed by the PDF extension
            // from OutputFormat.
            String fileName = Name + "." + outputFormat.getfileExtension();
            File outFile = new File(tempDir, fileName);
            // Name comes straight from the query, so it may contain path segments; for example
            // '../../x' resolves outside tempDir and is rejected before the tool starts.
            if (!isInsideDir(tempDir, outFile)) {
                throw new DashboardException("Invalid report name: " + Name);
            }
            List<String> args = new ArrayList<String>();
            args.add(analyticsFile.getAbsolutePath());
            args.add("-m");
            args.add("U");

            // A template wins over the portfolio, so at most one of -t and -p is ever passed.
            if (template != null) {
                args.add("-t");
                args.add(template);
            } else {
                args.add("-p");
                args.add(portfolio);
            }
            args.add("-l");
            args.add(tempDir.getAbsolutePath());
            args.add("-f");
            args.add(Format);
            // Each repeated query value becomes its own flag and value pair, for example
            // sessionid=3&sessionid=7 yields -sid 3 -sid 7.
            for(String sessionFile : localSessionFileList) {
                args.add("-ls");
                args.add(sessionFile.toString());
            }
            for(Integer sid : sessionList) {
                args.add("-sid");
                args.add(sid.toString());
            }
            for(String param : ParameterList) {
                args.add("-param");
                args.add(param);
            }
            args.add("-n");
            args.add(Name);

            log.info("Running: " + args.toString());
            // Each list element is passed as one argument without shell parsing, so spaces in a
            // portfolio or template name stay intact.
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.directory(binDir);
            // stderr is merged into stdout so a single reader collects all output for the error
            // message below.
            pb.redirectErrorStream(true);
            long startTimeMillis = System.currentTimeMillis();
            Process process = pb.start();
            InputStream is=process.getInputStream();
            InputStreamReader isr=new InputStreamReader(is);
            BufferedReader br=new BufferedReader(isr);
            StringBuilder data = new StringBuilder();
            // Polling loop: drains whatever output is ready without blocking, then asks for the
            // exit code. While the process still runs, exitValue throws
            // IllegalThreadStateException, which leads to the sleep and another round. The loop
            // ends only by returning the file or by an exception.
            while(true) {
                while (br.ready()) {
                    int intc = br.read();
                    if (intc != -1) {
                        data.append(Character.toChars(intc));
                    } else {
                        break;
                    }
                }
                try {
                    int result = process.exitValue();
                    // Only a negative exit code counts as failure here; zero or positive codes go
                    // on to the file check.
                    if (result<0) {
                        throw new DashboardException("Error running Analytics");
                    } else {
                        long endTimeMillis = System.currentTimeMillis();
                        // The file's existence is the real test of success, whatever the exit code
                        // was.
                        if(!outFile.exists()) {
                            throw new DashboardException("File not created at " + outFile.getAbsolutePath() + "\nAnalytics output:\n"
                                    + data.toString());
                        }
                        log.info("Generate report. " + outFile.getAbsolutePath() + " Took "
                                + (endTimeMillis - startTimeMillis) + " milliseconds");
                        String mt = new MimetypesFileTypeMap().getContentType(outFile);
                        // The content type is guessed from the file name's extension.
                        return Response.ok(outFile, mt).header("content-disposition", "attachment; filename = " + fileName).build();
                    }
                }
                catch (IllegalThreadStateException ex) {
                    try {
                        // Half-second pause between polls.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // ignore
                    }// continue spinning (or sleep a litte)
                }
            }
        } catch (IOException e) {
            // Covers failures to start the process, read its output or resolve canonical paths.
            throw new DashboardException("Error running Analytics", e);
        } finally {
            MDC.remove("service");
        }
    }

    /**
     * Maximum loop count when creating temp directories.
     */
    private static final int TEMP_DIR_ATTEMPTS = 10000;

    // Compares canonical paths, which resolve '..' and symbolic links. A separator is appended to
    // the directory first, so a sibling such as /tmp/a10 is not taken to be inside /tmp/a1.
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    // Tries names built from prefix, current millis, '-' and a counter (…-0, …-1, …). mkdir only
    // succeeds when the directory did not exist, so the first success is unique.
    // IllegalStateException follows after 10000 failures.
    public static File createTempDir(String prefix) {
        File baseDir = new File(System.getProperty("java.io.tmpdir"));
        String baseName = prefix + System.currentTimeMillis() + "-";

        for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
            File tempDir = new File(baseDir, baseName + counter);
            if (tempDir.mkdir()) {
                return tempDir;
            }
        }
        throw new IllegalStateException("Failed to create directory within "
                + TEMP_DIR_ATTEMPTS + " attempts (tried "
                + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
    }

}
