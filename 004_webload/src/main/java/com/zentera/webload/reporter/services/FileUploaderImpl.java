/*
 * Saves one uploaded file of an import set, and imports the set once it is complete. uploadFile
 * copies the stream to a temp file and moves it into the org's upload root under "process". It
 * then calls importSession, which asks fileToImport whether the .ls, .dat, .isd and .sdb files
 * with the same base name are all readable there. If so, they move up into the upload root and an
 * ImportAdapter imports the .ls file, giving 201 Created; otherwise the response is 202 Accepted.
 */
package com.zentera.webload.reporter.services;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.database.ImportAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploaderImpl implements FileUploader {
private final Logger log = LoggerFactory.getLogger(FileUploaderImpl.class);

@Inject
private final ConfigService configService;

public FileUploaderImpl(ConfigService configService) {
  this.configService = configService;
}

@Override
public Response uploadFile(Database db, InputStream fileInputStream, String fileName, int orgId) {

  File ourUploadRoot = configService.getUploadRoot(orgId);
  log.debug("Uploading {} to {}", fileName, ourUploadRoot);
  int read = 0;
  byte[] bytes = new byte[1024];

  try {
    File uploadPath = new File(ourUploadRoot, "process");
    File serverFile = new File(uploadPath, fileName);
    // Canonical paths resolve "..", so a name such as "../a.ls" lands outside process and is
    // rejected with 400 before anything is written.
    if (!serverFile.getCanonicalPath().startsWith(uploadPath.getCanonicalPath() + File.separator)) {
      throw new DashboardException("Invalid file name " + fileName, Response.Status.BAD_REQUEST);
    }

    // The copy goes to the default temp directory and is moved into place only after the whole
    // stream is read; File.createTempFile throws IllegalArgumentException for names shorter than
    // three characters, which the IOException handler below does not catch.
    File tempServerFile = File.createTempFile(fileName, "tmp");
    log.debug("tempServerFile:" + tempServerFile.getAbsolutePath());

    OutputStream out = new FileOutputStream(tempServerFile);
    while ((read = fileInputStream.read(bytes)) != -1) {
      out.write(bytes, 0, read);
    }

    out.flush();
    out.close();

    uploadPath.mkdirs();
    if (serverFile.exists()) {
      log.debug("File already exist, replacing...");
      // Deleting first lets renameTo replace an earlier upload of the same name.
      serverFile.delete();
    }

    if (!tempServerFile.renameTo(serverFile)) {
      throw new DashboardException(
          "Cannot rename from " + tempServerFile.getAbsolutePath() + " to " + serverFile.getAbsolutePath());
    }
    log.debug("new serverFile:" + serverFile.getAbsolutePath());
    // Every upload reaches this, but only the upload that completes the set triggers the import.
    return importSession(db, serverFile, orgId);
  } catch (IOException e) {
    log.warn("Error saving " + fileName, e);
    throw new DashboardException("Error saving file " + fileName);
  }
}

private Response importSession(Database db, File serverFile, int orgId) {
  String lsFileName = fileToImport(serverFile, orgId);
  if (lsFileName == null) {
    return Response.accepted(
        Collections.singletonMap("message", "Uploaded file " + serverFile + ". Still waiting for other files to import"))
        .build();
  }

  ImportAdapter importAdapter = new ImportAdapter(configService.getBinDir(), db, lsFileName, orgId);
  try {
    String importedSessionUri = importAdapter.call();
    java.net.URI sessionUri = new URI(importedSessionUri);
    Map<String, String> responseMap = new HashMap<>();

    responseMap.put("message", "All files uploaded and session imported, see " + importedSessionUri);
    responseMap.put("url", importedSessionUri);
    // The session id is the text after the last slash, so a URI ending in /sessions/42 yields 42.
    String sessionid = importedSessionUri.substring(importedSessionUri.lastIndexOf('/') + 1);
    responseMap.put("sessionid", sessionid);
    return Response.created(sessionUri)
        .entity(responseMap)
        .build();
  } catch (Exception e) {
    throw new DashboardException("Error importing", e);
  }
}

/**
 * Synchronized, so the check and the moves for a set run for one upload at a time on this
 * instance. Only the last extension is dropped, so "run.1.dat" gives base "run.1" and the files
 * sought are "run.1.ls", "run.1.dat" and so on.
 */
private synchronized String fileToImport(File serverFile, int orgId) {
  String fileName = serverFile.getName();
  int extIdx = fileName.lastIndexOf(".");
  if (extIdx != -1) {
    fileName = fileName.substring(0, extIdx);
  }

  String path = serverFile.getParentFile().getAbsolutePath();
  boolean foundAll = true;
  String[] reqExtensions = new String[]{"ls", "dat", "isd", "sdb"};
  for (String reqExtesion : reqExtensions) {
    File reqFile = new File(path, fileName + "." + reqExtesion);
    if (!reqFile.canRead()) {
      foundAll = false;
      log.debug("{} - Still waiting for {}", serverFile, reqFile);
    }
  }

  if (foundAll) {
    for (String reqExtesion : reqExtensions) {
      File reqFile = new File(path, fileName + "." + reqExtesion);
      File target = new File(configService.getUploadRoot(orgId), fileName + "." + reqExtesion);
      if (target.exists()) {
        log.warn("File {} import already exists, replacing", target);
        target.delete();
      }
      // If a later move fails, the files already moved stay in the upload root and the exception
      // ends the import.
      if (!reqFile.renameTo(target)) {
        throw new DashboardException("Cannot move " + reqFile.getAbsolutePath() + " to " + target.getAbsoluteFile());
      }
    }
    return configService.getUploadRoot(orgId) + File.separator + fileName + ".ls";
  }
  return null;
}

}
