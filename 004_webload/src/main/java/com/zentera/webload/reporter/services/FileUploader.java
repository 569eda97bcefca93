package com.zentera.webload.reporter.services;

import com.zentera.webload.reporter.database.Database;

import java.io.InputStream;

import javax.ws.rs.core.Response;

/**
 * Receives the files of a load session and imports the session once all of them are there.
 */
public interface FileUploader {
    Response uploadFile(Database database, InputStream fileInputStream, String fileName, int orgId);
}
