/*
 * Runs the external importer executable from a given bin directory as a child process, either to
 * import a session into the database or to run initialization and other commands. The instance
 * form is a Callable: call() passes the database connection details and the organization on the
 * command line, streams the importer's merged output into the log, and polls until the process
 * exits. The exit value, read back as signed by exitCode, is either a new session id (returned as
 * "session/N") or a negative error code that resolveError turns into a message. The static init
 * and call methods run the importer synchronously and report success as an empty string.
 */
package com.zentera.webload.reporter.database;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication with importer
 */
public class ImportAdapter implements Callable<String>
{
  private Logger log = LoggerFactory.getLogger(getClass());
  
  /**
   * Stays -1 until call() reads the exit value. The field is set before a negative code is thrown,
   * so getResult still returns the failing code after the exception.
   */
  private int result = -1;
  private String lsFullPath;
  private String generator;
  private String measurement;
  /**
   * When non-empty, keyId selects the narrower import and adds generator, measurement and keyId to
   * the command line.
   */
  private String keyId;
  private int orgId;
  
  private final Database database;
  private final File binDir;
  
  /**
   * Constructor
   * 
   * @param lsFullPath full path name of lsext file or newtwork directory
   * @param orgId organization ID
   */
  public ImportAdapter(File binDir, Database database, String lsFullPath, int orgId)
  {
    this.binDir = binDir;
    this.database = database;
    this.lsFullPath = lsFullPath;
    this.orgId = orgId;
  }

  /**
   * Constructor for the import of one measurement (or of the logs) of an imported session
   *
   * @param keyId key of what to import, e.g. the measurement's id
   */
  public ImportAdapter(File binDir, Database database, String lsFullPath, int orgId, String generator, String measurement, String keyId)
  {
    this(binDir, database, lsFullPath, orgId);
    this.generator = generator;
    this.measurement = measurement;
    this.keyId = keyId;
  }

  /**
   * The importer's exit value. Exit statuses on Windows are 32 bits; elsewhere they are 8 bits, so a
   * negative error code such as -13 arrives as 243 and is read back as signed.
   */
  public static int exitCode(int exitValue) {
    return File.separatorChar == '\\' ? exitValue : (byte) exitValue;
  }

  /**
   * Read the process output until it ends, so the importer never blocks on a full pipe
   */
  private static void drain(InputStream in) throws IOException {
    // read returns -1 only once the importer closes its output, so this returns only after the
    // stream has been read to its end. Because stderr is merged into stdout, this one stream
    // covers both.
    byte[] buffer = new byte[4096];
    while (in.read(buffer) != -1) {
      // discard
    }
  }
  
  /**
   * Result
   */
  public int getResult() {
    return this.result;
  }
  
  /**
   * Initiate import
   * 
   * @return session URI built from the importer exit value
   */
  @Override
  public String call() throws Exception {
    File importerFile = new File(this.binDir, "wlImport.exe");
      
    // Build the call to the importer
    List<String> args = new ArrayList<String>();
    // The importer reads its arguments by position: executable, session path, database name, user,
    // password, host, port, the optional three key arguments, and the organization last.
    args.add(importerFile.getAbsolutePath());
    args.add(lsFullPath);
    args.add(database.getName());
    args.add(database.getUsername());
    args.add(database.getPassword());
    args.add(database.getHost());
    args.add(database.getPort());
  
    if (keyId != null && !keyId.isEmpty()) {
      args.add(generator);
      args.add(measurement);
      args.add(keyId);
    }
    
    // The organization is always the last argument, prefixed with a colon, so orgId 7 is passed as
    // ":7".
    args.add(":" + Integer.toString(orgId));
    
    // Mask the database password before logging the command line
    List<String> loggedArgs = new ArrayList<String>(args);
    // Index 4 holds the password because of the fixed order above (executable, path, name, user).
    // If arguments are added before it, this index has to move too.
    loggedArgs.set(4, "****");
    log.info("Running: " + loggedArgs.toString());
    ProcessBuilder builder = new ProcessBuilder(args);
    builder.directory(this.binDir);
    // Merging stderr into stdout lets a single reader consume both streams.
    builder.redirectErrorStream(true);
    
    long startTimeMillis = System.currentTimeMillis();
    Process process = builder.start();
    InputStream inputStream = process.getInputStream();
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    
    /* Capture output into a string until a newline is encountered, then log and start
     * over. Also detect lines beginning with "PROGRESS:" and store them for later output.
     */
    StringBuilder line = new StringBuilder();
    String progressMessage = null;
    
    // Each pass reads one available character. The process's exit is checked only when no input is
    // ready, so buffered output is logged before the result is taken.
    while (true) {
      if (bufferedReader.ready()) {
        int codePoint = bufferedReader.read();
        
        if (codePoint != -1) {
          String character = new String(Character.toChars(codePoint));
          
          if (character.equals("\n")) {
            /*
             * new line; log the line that preceeded the newline
             */
            String logLine = line.toString();
            
            if (logLine.startsWith("PROGRESS:")) {
              // Cuts off the 9-character "PROGRESS:" prefix: "PROGRESS:40%" becomes "40%". Only
              // the latest progress line is kept until the next poll.
              progressMessage = logLine.substring(9);
            }
            else {
              // A carriage return before the newline is not stripped and stays at the end of the
              // logged line.
              log.warn(logLine);
            }
            
            line = new StringBuilder();
            continue;
          }
          
          line.append(character);
          continue;
        }
      }
      
      try {
        // exitValue throws IllegalThreadStateException while the importer is still running, which
        // moves control to the sleep-and-retry branch below.
        this.result = exitCode(process.exitValue());
        
        if (this.result < 0) {
          String resultStr = resolveError(this.result, lsFullPath);
          throw new DashboardException(resultStr);
        }
        
        long endTimeMillis = System.currentTimeMillis();
        // A non-negative exit value is the id of the imported session: an exit value of 42 gives
        // "session/42".
        String uri = "session/" + this.result;
        
        log.info("Import " + lsFullPath + " to " + uri + " completed. Took " + (endTimeMillis - startTimeMillis) + " milliseconds");
        
        return uri;
      }
      catch (IllegalThreadStateException e) {
        // Process hasn't terminated yet; if a progress message was read, write it out
        if (progressMessage != null) {
          log.trace(progressMessage);
          progressMessage = null;
        }
        
        // Polls every 500 ms while waiting for more output or for the exit. An interrupt during
        // the sleep escapes call() as an InterruptedException.
        Thread.sleep(500);
      }
    }
  }
    
  
  /**
   * Initialize the import system by running importer
   */
  public static String init(File binDir, String product) {
    File importerFile = new File(binDir, "wlImport.exe");
    
    // A missing or non-executable importer is reported through the returned message rather than by
    // throwing.
    if (!importerFile.canExecute()) {
      String msg = "Cannot find importer at " + importerFile.getAbsolutePath();
      LoggerFactory.getLogger(ImportAdapter.class).error(msg);
      return msg;      
    }
        
    // Build the call to the importer
    List<String> args = new ArrayList<String>();
    args.add(importerFile.getAbsolutePath());
    args.add("init");
    args.add(product);
    
    ProcessBuilder builder = new ProcessBuilder(args);
    builder.directory(binDir);
    builder.redirectErrorStream(true);

    try {
    	Process process = builder.start();
      // The output is drained before waitFor so the importer cannot stall on a full pipe, which
      // would stop it from ever exiting.
      drain(process.getInputStream());
      int res = exitCode(process.waitFor());
      
      // For "wave" the raw exit code is returned as text, including "0", and resolveError is
      // skipped. For any other product the result is an empty string on success or an error
      // message.
      if(product.equals("wave")){
    	  return String.valueOf(res);
      }
      
      if (res == 0) {
      	// Success!
      	return "";
      }
      else {
      	// Error
        return resolveError(res, "");
      }
    } catch (IOException e) {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      String msg = "IOException initializing importer at " + importerFile.getAbsolutePath() + ":" + errors.toString();
      LoggerFactory.getLogger(ImportAdapter.class).error(msg, e);
      return msg;      
    } catch (InterruptedException e) {
      return "InterruptedException initializing importer";
    }
  }
  
  /**
   * Run the importer with the given command and optional parameters
   */
  public static String call(File binDir, String product, String params) {
    // Works like init, except the command word is taken from product, and params is added as one
    // extra argument only when it is non-empty.
    File importerFile = new File(binDir, "wlImport.exe");
    
    if (!importerFile.canExecute()) {
      String msg = "Cannot find importer at " + importerFile.getAbsolutePath();
      LoggerFactory.getLogger(ImportAdapter.class).error(msg);
      return msg;
    }
        
    // Build the call to the importer
    List<String> args = new ArrayList<String>();
    args.add(importerFile.getAbsolutePath());
    args.add(product);
    
    if (params != null && !params.isEmpty()) {
    	args.add(params);
    }
    
    ProcessBuilder builder = new ProcessBuilder(args);
    builder.directory(binDir);
    builder.redirectErrorStream(true);

    try {
    	Process process = builder.start();
      drain(process.getInputStream());
      int res = exitCode(process.waitFor());
      
      // The same "wave" rule as in init applies: the caller gets the numeric exit code as text
      // instead of an empty string.
      if(product.equals("wave")){
    	  return String.valueOf(res);
      }
      
      if (res == 0) {
      	// Success!
      	return "";
      }
      else {
      	// Error
        return resolveError(res, "");
      }
    } catch (IOException e) {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      String msg = "IOException initializing importer at " + importerFile.getAbsolutePath() + ":" + errors.toString();
      LoggerFactory.getLogger(ImportAdapter.class).error(msg, e);
      return msg;      
    } catch (InterruptedException e) {
      return "InterruptedException initializing importer";
    }
  }

  /**
   * Resolve error code
   */
  public static String resolveError(int result, String lsPath)
  {
    String msg;
    // Only -100 and -1 through -14 have messages. Any other value, including a positive one, gives
    // "Unexpected result value N". For -3 the given path is appended; init and call pass "", so
    // their -3 message ends with the bare trailing space.
    switch (result) {
    case -100:
      msg = "Cancelled";
      break;
    case -14:
    	 msg = Messages.ImportAdapter_14;
    	break;
    case -13:
      msg = Messages.ImportAdapter_13;
      break;
    case -12:
    	msg = Messages.ImportAdapter_12;
    	break;
    case -11:
    	msg = Messages.ImportAdapter_11;
    	break;
    case -10:
    	msg = Messages.ImportAdapter_10;
    	break;
    case -9:
    	msg = Messages.ImportAdapter_9;
    	break;
    case -8:
      msg = Messages.ImportAdapter_8;
      break;
    case -7:
      msg = Messages.ImportAdapter_7;
      break;
    case -6:
      msg = Messages.ImportAdapter_6;
      break;
    case -5:
      msg = Messages.ImportAdapter_5;
      break;
    case -4:
      msg = Messages.ImportAdapter_4;
      break;
    case -3:
      msg = Messages.ImportAdapter_3 + lsPath;
      break;
    case -2:
      msg = Messages.ImportAdapter_2;
      break;
    case -1:
      msg = Messages.ImportAdapter_1;
      break;
    default:
      msg = "Unexpected result value " + result;
      break;
    }
    
    return msg;
  }
}
