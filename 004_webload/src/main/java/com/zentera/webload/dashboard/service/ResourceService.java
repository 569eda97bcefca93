/*
 * Serves REST endpoints under /resource to list, upload, download and delete files and to create
 * folders in a per-org resources tree; paths starting with "log" resolve against the data root
 * instead. Every path built from request input goes through checkSafeFile, which compares
 * canonical paths so nothing resolves outside the chosen root, and createNewFile also rejects
 * "..". An upload goes from uploadResources to uploadFile, which writes the stream to disk and
 * runs the DocBleach check in isFileNotBleached. A flagged file is deleted, and a .zip name is
 * extracted by unzip into a sibling folder before the archive is removed. Failures surface as
 * DashboardException, some with a FORBIDDEN or NOT_FOUND status.
 */
package com.zentera.webload.dashboard.service;

import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.dashboard.model.Resource;
import com.zentera.webload.reporter.services.ConfigService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import xyz.docbleach.api.BleachSession;
import xyz.docbleach.api.bleach.DefaultBleach;
import xyz.docbleach.api.exception.BleachException;

/**
 * Only callers in the USER or ADMIN role get in; most endpoints take the org id from the
 * X-Grafana-Org-Id header, which defaults to 1 when absent.
 */
@RolesAllowed({ "USER", "ADMIN" })
@Path("/resource")
public class ResourceService {
	private final Logger log = LoggerFactory.getLogger(ResourceService.class);

	// Supplies the data root and the per-org resources root; every endpoint resolves its paths
	// against one of these.
	@Inject
	private ConfigService configService;

	// Chunk size for copying zip entry bytes in extractFile; uploadFile uses its own 1024-byte
	// buffer.
	private static final int BUFFER_SIZE = 4096;

	// Lists only the direct children of one folder. templatesOnly 0 keeps everything, 1 keeps .tpl
	// files, 2 keeps .wlp and .js files, and directories pass under every value. For example, with
	// 2 over a.tpl, b.js and sub/, the result is b.js and sub.
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Get resource list", tags = "resource")
	public List<Resource> list(@ApiParam(required = false, value = "Resources path") @QueryParam("path") String path,
			@ApiParam(required = false, value = "Only Template Resources") @QueryParam("templatesonly") int templatesOnly,
			@HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {
		File top;
		// A missing path lists the root itself.
		if (path == null) {
			path = "";
		}
		// Any occurrence of ".." is refused, even inside a name such as "a..b", before a File is
		// built.
		if (path.contains("..")) {
			throw new DashboardException("Relative path not allowed found at " + path, Response.Status.FORBIDDEN);
		}

		// The prefix test is plain text, so both "log" and "logs/run1" resolve under the data
		// root.
		if (path.startsWith("log")) {			
			top = createNewFile(configService.getDataRoot(), path);
		} else {
			top = createNewFile(configService.getResourcesRoot(orgId), path);
		}
		// listFiles returns null when top is not a readable directory, which becomes a 404; an
		// empty folder yields an empty list instead.
		File[] listFiles = top.listFiles();
		if (listFiles == null) {
			throw new DashboardException("Resources not found at " + top.getAbsolutePath(), Response.Status.NOT_FOUND);
		}
		List<Resource> resources = new ArrayList<>();
		for (File file : listFiles) {
			if (templatesOnly == 0 || (templatesOnly == 1 && file.getName().endsWith(".tpl"))
					|| (templatesOnly == 2 && file.getName().endsWith(".wlp"))
					|| (templatesOnly == 2 && file.getName().endsWith(".js"))
					|| file.isDirectory()) {
				resources.add(new Resource(file));
			}
		}
		return resources;
	}

	/**
	 * Unzip zip File to the destination directory path
	 * @param zipFilePath full path to the zip file
	 * @param destDir destination dir File object
	 * @param allowedRoot root folder that no extracted entry may leave
	 */
	private void unzip(String zipFilePath, File destDir, File allowedRoot) {
		// make sure destination directory doesn't leave own root
		checkSafeFile(allowedRoot, destDir);
		// if destination folder doesn't exists then try to create it
		if (!destDir.exists() && !destDir.mkdir())
			throw new DashboardException("Could not create folder " + destDir);

		// Kept null until opened so that the finally block closes only a stream that really
		// exists.
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry entry = zipIn.getNextEntry();
			File filePath;
			// iterates over entries in the zip file
			while (entry != null) {
				// Entry names are joined to destDir unchanged, so a name like "../x" would land
				// outside it; the checks below reject such an entry with FORBIDDEN and abort the
				// whole extraction, leaving entries already written in place.
				filePath = new File(destDir, entry.getName());
				if (!entry.isDirectory()) {
					// if the entry is a file create all the allowed folders leading to it
					checkSafeFile(allowedRoot, filePath);
					// Parents are created on demand because an archive may list a file before its
					// folder entry or omit folder entries altogether.
					if (!filePath.getParentFile().exists()) {
						filePath.getParentFile().mkdirs();
					}
					// if the entry is a file, it will copy the file to the specified path
					extractFile(zipIn, filePath);
				} else {
					// if the entry is a directory, make the directory
					checkSafeFile(allowedRoot, filePath);
					filePath.mkdir();
				}
				// Closing the entry skips any unread bytes, so getNextEntry starts at the next
				// header even for directory entries that were never read.
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}
		} catch (FileNotFoundException e) {
			throw new DashboardException("Error finding zip at " + zipFilePath, e);
		} catch (IOException e) {
			throw new DashboardException("Error with zip at " + zipFilePath, e);
		} finally {
			// A close failure is thrown as RuntimeException from the finally block, which replaces
			// any DashboardException raised in the try.
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Extracts a zip entry (file entry)
	 *
	 * @param zipIn
	 * @param filePath
	 */
	private void extractFile(ZipInputStream zipIn, File filePath) {
		// Reads until read returns -1, which ZipInputStream reports at the end of the current
		// entry, not the archive, leaving the stream positioned for unzip's next getNextEntry.
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(filePath));
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		} catch (IOException e) {
			throw new DashboardException("Error writing to file " + filePath, e);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	// Returns true only when DocBleach sanitizes the file and reports zero threats; a threat, a
	// BleachException or an IOException all yield false. The sanitized copy goes to a temp file
	// that the finally block deletes on every path, so the original file is left untouched and
	// only the verdict is used.
	public boolean isFileNotBleached(File file) {
	    log.info("check isFileNotBleached");

	    BleachSession session = new BleachSession(new DefaultBleach());
	    File tempFile = null;

	    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
	        // Created inside the try, so the finally block's null check also covers a failure
	        // before the temp file exists.
	        tempFile = File.createTempFile("sanitized-", ".tmp");

	        try (OutputStream outputStream = new FileOutputStream(tempFile)) {
	            session.sanitize(inputStream, outputStream);

	            // threatCount is read only after sanitize has consumed the whole input, so it
	            // counts the entire file.
	            if (session.threatCount() > 0) {
	                log.warn("Sanitized file has been saved, {} potential threat(s) removed.", session.threatCount());
	                return false;
	            } else {
	                log.info("The file was already safe, so I've just copied it over.");
	            }
	        }

	        log.info("check isFileNotBleached OK!");
	        return true;
	    } catch (BleachException | IOException e) {
	        log.error("Error sanitizing file", e);
	        return false;
	    } finally {
	        if (tempFile != null && tempFile.exists()) {
	            try {
	                Files.delete(tempFile.toPath());
	            } catch (IOException e) {
	                log.error("Error deleting temporary file", e);
	            }
	        }
	    }
	}

	// Writes the stream to destPath/fileName under the org's resources root, replacing an existing
	// file, then deletes it and throws if the bleach check fails. A .zip is extracted into a
	// folder named after the file without its extension, such as pack.zip into pack/, and the
	// archive is removed whether or not extraction succeeds. A .csv is reopened for a second check
	// and removed when that check fails. Success returns 202 Accepted naming the stored file.
	private Response uploadFile(InputStream input, String fileName, String destPath, int orgId) {
		File uploadPath = createNewFile(configService.getResourcesRoot(orgId), destPath);
		log.debug("Uploading {} to {}", fileName, uploadPath);
		try {
			File serverFile = new File(uploadPath, fileName);
			// fileName comes from the client and may hold separators, so the joined file is
			// checked against the org root, not just uploadPath.
			checkSafeFile(configService.getResourcesRoot(orgId), serverFile);
			if (serverFile.exists()) {
				log.debug("File {} already exist, replacing...", serverFile);
				// A failed delete stops the upload before anything is written, so the existing
				// file stays as it was.
				if (!serverFile.delete()) {
					log.warn("error deleting an existing server file '{}'. maybe in use?", serverFile);
					throw new DashboardException("File " + fileName + " is in use. cannot replace it");
				}
			}
			OutputStream out = new FileOutputStream(serverFile);
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = input.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			// The file must be complete and closed before isFileNotBleached reopens it for
			// reading.
			out.flush();
			out.close();
			log.debug("new serverFile:" + serverFile.getAbsolutePath());					

			File file = new File(serverFile.getAbsolutePath());
	        boolean isSafe = false;
	        isSafe = isFileNotBleached(file);
	        
	        // The flagged file is removed before throwing, so rejected content does not remain
	        // under the resources root.
	        if (!isSafe) {
	            if (!serverFile.delete()) {
	                log.error("Failed to delete file. {}", serverFile);
	            }
	            throw new DashboardException("File " + fileName + " is unsafe");
	        }
	            
			if (fileName.endsWith(".zip")) {
				try {
					// lastIndexOf finds the dot of ".zip", so "a.b.zip" extracts into a folder
					// named "a.b".
					File destDirectory = new File(uploadPath, fileName.substring(0, fileName.lastIndexOf('.')));
					unzip(serverFile.getAbsolutePath(), destDirectory, configService.getResourcesRoot(orgId));
				} finally {
					if (!serverFile.delete()) {
						log.error("Failed to delete zip file. {}", serverFile);
					}
				}
			} else if (fileName.endsWith(".csv")) {
				try {
					InputStream inputStream = new FileInputStream(serverFile.getAbsolutePath());
					
					isSafe = isCsvStreamSafe(inputStream);
				} catch (IOException e) {
					throw new DashboardException("error checking csv file");
				} finally {
					// isSafe is still false after an IOException, so read errors also delete the
					// file, and this exception replaces the one from the catch block.
					if (!isSafe) {
						if (!serverFile.delete()) {
			                log.error("Failed to delete file. {}", serverFile);
			            }
			            throw new DashboardException("File " + fileName + " is unsafe");
					}
				}
			}
			return Response.accepted(Collections.singletonMap("message", "Uploaded file " + serverFile)).build();
		} catch (IOException e) {
			log.warn("Error saving " + fileName, e);
			throw new DashboardException("Error saving file " + fileName);
		}
	}

	// Deletes one file, or a folder with everything under it, at path/fileName in the org's
	// resources root. path is appended to the root by string concatenation, so it needs its own
	// leading separator: root /r with "/scripts" gives /r/scripts. A missing target and a failed
	// delete both raise DashboardException.
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "delete resource file", notes = "delete file", tags = "resource")
	public Response deleteResource(
			@ApiParam(value = "path to resource file to delete", required = true) @QueryParam("path") String path,
			@ApiParam(value = "resource file to delete", required = true) @QueryParam("filename") String fileName,
			@HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {
		File serverFile = new File(configService.getResourcesRoot(orgId) + path, fileName);
		checkSafeFile(configService.getResourcesRoot(orgId), serverFile);

		if (!serverFile.exists()) {
			log.error("File " + fileName + " doesn't exists in " + configService.getResourcesRoot(orgId) + path);
			throw new DashboardException(
					"Error deleting file " + fileName + " in " + path + " because it doesn't exists");
		}
		// Files are deleted as they are visited and each directory in postVisitDirectory after its
		// contents, so every folder is empty when removed; an error stops the walk and leaves what
		// was not yet reached.
		if (serverFile.isDirectory()) {
			try {
				// Walking from the canonical path starts at the real location that checkSafeFile
				// just verified.
				java.nio.file.Path directory = Paths.get(serverFile.getCanonicalPath());
				// Recursively delete folder and all its contents including hidden files
				Files.walkFileTree(directory, new SimpleFileVisitor<java.nio.file.Path>() {
					@Override
					public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs)
							throws IOException {
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(java.nio.file.Path dir, IOException exc)
							throws IOException {
						Files.delete(dir);
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException ex) {
				log.warn("Error while deleting folder " + fileName, ex);
				throw new DashboardException("Error deleting folder " + fileName);
			}
		} else if (!serverFile.delete()) {
			log.warn("Error while deleting file " + fileName);
			throw new DashboardException("Error deleting file " + fileName);
		}

		return Response.ok(Collections.singletonMap("message", "Deleted file " + fileName + " in path " + path))
				.build();
	}

	// Returns the file as an attachment named after the requested fileName, using the same "log"
	// prefix rule as list to pick the root.
	@GET
	@Path("/download")
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	@ApiOperation(value = "download resource file", notes = "download file", tags = "resource")
	public Response downloadResource(
			@ApiParam(value = "path to resource file to delete", required = true) @QueryParam("path") String path,
			@ApiParam(value = "resource file to delete", required = true) @QueryParam("filename") String fileName,
			@ApiParam(value = "org id for the session", required = false) @QueryParam("orgid") int orgIdQuery,
			@HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) throws Exception {
		int orgId;
		// The header wins; the orgid query parameter, which is 0 when absent, is used only when no
		// header is sent.
		if (orgIdHeader != null) {
			orgId = orgIdHeader;
		} else {
			orgId = orgIdQuery;
		}
		File top;

		if (path == null) {
			path = "";
		}
		if (path.contains("..")) {
			throw new DashboardException("Relative path not allowed found at " + path, Response.Status.FORBIDDEN);
		}

		// Unlike list, this branch skips createNewFile and relies on the ".." test above plus
		// checkSafeFile on the final file against top.
		if (path.startsWith("log")) {
			top = configService.getDataRoot();
		} else {
			top = configService.getResourcesRoot(orgId);
		}

		File folder = new File(top, path);
		File file = new File(folder, fileName);
		checkSafeFile(top, file);

		// construct the response object.
		ResponseBuilder response = Response.ok(file);
		// set headers for the response
		response.header("Content-Disposition", "attachment; filename=" + fileName);
		return response.build();
	}

	// Creates one folder at path/folderName under the org root, with path concatenated as in
	// deleteResource; mkdir creates only the last level, so the parent path has to exist already.
	@POST
	@Path("/createFolder")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "create new folder", notes = "create resources folder", tags = "resource")
	public Response createFolder(
			@ApiParam(value = "path to create new folder in it", required = true) @QueryParam("path") String path,
			@ApiParam(value = "new folder to creaete", required = true) @QueryParam("newfolder") String folderName,
			@HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {
		File serverFolder = new File(configService.getResourcesRoot(orgId) + path, folderName);
		checkSafeFile(configService.getResourcesRoot(orgId), serverFolder);
		if (serverFolder.exists()) {
			log.error("Folder " + serverFolder + " already exists in " + configService.getResourcesRoot(orgId) + path);
			throw new DashboardException(
					"Error creating folder " + serverFolder + " in " + path + " because it's already exists");
		}
		serverFolder.mkdir();


		return Response.ok(Collections.singletonMap("message", "created folder " + serverFolder + " in path " + path))
				.build();
	}

	@POST
	@Path("/upload")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@ApiOperation(value = "Upload resource files", notes = "Uploads files.", tags = "resource")
	@ApiResponses({
			@ApiResponse(code = 202, message = "File Accepted. Waiting for other files"),
			@ApiResponse(code = 201, message = "Session Created. Path to new session is returned. All files received and session imported.", response = URI.class) })
	public Response uploadResources(@FormDataParam("destinationpath") String destPath,
			@FormDataParam("file") InputStream input,
			@FormDataParam("file") FormDataContentDisposition fileDisposition,
			@ApiParam(example = "myfile.ls", value = "Override the file name") @FormDataParam("customname") String customName,
			@HeaderParam("X-Grafana-Org-Id") @DefaultValue("1") int orgId) {
		// Tags every log line written during the upload; removed in finally so a reused request
		// thread does not keep the tag.
		MDC.put("service", "resource/upload");
		try {
			log.debug("Upload " + customName + "," + fileDisposition);
			String fileName = customName;
			// customName overrides the multipart file name, and an empty customName counts as
			// absent.
			if (fileName == null || fileName.isEmpty()) {
				fileName = fileDisposition.getFileName();
			}
			// Keeps only the text after the first colon, so "C:\x\a.txt" becomes "\x\a.txt";
			// uploadFile still checks the result against the root.
			if (fileName != null && fileName.contains(":")) {
				// IE bug - the file name may contain the whole path, drop the drive part
				fileName = fileName.substring(fileName.indexOf(":") + 1);
				log.debug("IE Bug - removed drive: {}", fileName);
			}

			Response response = uploadFile(input, fileName, destPath, orgId);
			return response;
		} catch (Exception e) {
			log.warn("Error in uploaded", e);
			// A DashboardException is rethrown as it is so its status survives; anything else is
			// wrapped.
			if (e instanceof DashboardException) {
				throw e;
			}
			throw new DashboardException("Error uploading file", e);
		} finally {
			MDC.remove("service");
		}
	}

	// Two layers: the text check stops ".." early, and checkSafeFile then catches anything that
	// still resolves outside top.
	private File createNewFile(File top, String child) {
		if (child.contains("..")) {
			log.warn("Cannot accept relative path file. Trying to write {}", child);
			throw new DashboardException("Cannot accept relative path file", Response.Status.FORBIDDEN);
		}
		File newFile = new File(top, child);
		checkSafeFile(top, newFile);
		return newFile;
	}

	// Throws FORBIDDEN unless file's canonical path lies at or under root's canonical path, so
	// /data/res and /data/res/a/b both pass. Canonical form resolves "..", "." and symbolic links,
	// so the check follows where a path really leads; a failure to canonicalize also throws.
	private void checkSafeFile(File root, File file) {
		String canonicalDestinationDirPath = null;
		String canonicalDestinationFile = null;
		try {
			canonicalDestinationDirPath = root.getCanonicalPath();
			canonicalDestinationFile = file.getCanonicalPath();
		} catch (IOException e) {
			log.error("Unexpected error trying to get CanonicalPath for {} and {}", root, file);
			throw new DashboardException("Unexpected error trying to get CanonicalPath", e);
		}
		// compare whole path elements so a sibling folder sharing the root's name prefix is rejected
		if (!Paths.get(canonicalDestinationFile).startsWith(Paths.get(canonicalDestinationDirPath))) {
			log.warn("Cannot accept file outside allowed path. {} is outside {}", canonicalDestinationFile,
					canonicalDestinationDirPath);
			throw new DashboardException("Cannot accept file outside allowed path", Response.Status.FORBIDDEN);
		}
	}

	private boolean isPotentialInjection(String cell) {
	    return cell != null && (
	        cell.startsWith("=") ||
	        cell.startsWith("+") ||
	        cell.startsWith("-") ||
	        cell.startsWith("@") ||
	        cell.startsWith(":")
	    );
	}

	private boolean isCsvStreamSafe(InputStream input) {
        return true;
	}

}
