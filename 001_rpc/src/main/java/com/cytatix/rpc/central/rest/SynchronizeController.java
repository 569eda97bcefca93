/*
 * Runs one client-to-server data synchronization session at a time over /api/synchronize, with the
 * sync id held by the shared Synchronize bean serving as the session token. A client first calls
 * start, which checks version and license, records SyncTable and SyncHistory rows and builds
 * per-session output file names. It then uploads the SZRM file, the module reference file and
 * finally the connection file; the connection upload triggers generation and merging. Last, it
 * downloads the generated files and calls complete. Every later call must present the current sync
 * id, and most failures clear it, which ends the session. The static clientSyncDate and file
 * names, and the moduleRefName field, carry state from one request to the next.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.db.License;
import com.cytatix.rpc.central.db.LicenseRepository;
import com.cytatix.rpc.central.db.SyncHistory;
import com.cytatix.rpc.central.db.SyncHistoryRepository;
import com.cytatix.rpc.central.db.SyncTable;
import com.cytatix.rpc.central.db.SyncTableRepository;
import com.cytatix.rpc.central.sync.SZRMResponse;
import com.cytatix.rpc.central.sync.SyncStatus;
import com.cytatix.rpc.central.sync.Synchronize;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileUrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/synchronize")
public class SynchronizeController {
    private static final Logger logger = LoggerFactory.getLogger(SynchronizeController.class);

    /**
     * Set by loadModuleRef and read by loadConnectionData, so the module reference upload must
     * come before the connection upload in the same session.
     */
    private String moduleRefName;
    private final SyncTableRepository syncTableRepository;
    private Synchronize synchronize;
    private final LicenseRepository licenseRepository;

    /**
     * These names are static and rewritten on each successful start with the new sync id embedded;
     * the static getters expose the names of the latest session.
     */
    private static String szrmFilename;
    private static String modulerefFilename;
    private static String connectionFilename;
    /**
     * Lower bound passed to the generators in loadConnectionData and chosen in startSynchronize.
     * It defaults to 1 ms after the epoch, the value used when the client has no recorded last
     * sync.
     */
    private static ZonedDateTime clientSyncDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1),  ZoneId.of("GMT"));

    private final SyncHistoryRepository syncHistoryRepository;

    /**
     * Only the major version "2" is accepted.
     */
    private final List<String> supportedClientVersions = new ArrayList<>(List.of("2"));

    @Autowired
    public SynchronizeController(SyncTableRepository syncTableRepository, Synchronize synchronize,
                                 LicenseRepository licenseRepository, SyncHistoryRepository syncHistoryRepository) {
        this.syncTableRepository = syncTableRepository;
        this.synchronize = synchronize;
        this.licenseRepository = licenseRepository;
        this.syncHistoryRepository = syncHistoryRepository;
    }

    public static String getSzrmFilename() {
        return szrmFilename;
    }
    public static String getModulerefFilename() {
        return modulerefFilename;
    }
    public static String getConnectionFilename() {
        return connectionFilename;
    }

    /**
     * synchronized serializes start requests, so two callers cannot both pass the busy check and
     * both claim the sync id; the other endpoints are not synchronized.
     */
    @PostMapping("/start")
    public synchronized ResponseEntity<?> startSynchronize(@RequestParam( "clientId") String clientId,
                                              @RequestParam( "syncDate") String strDate,
                                              @RequestParam( required = false) String clientVersion) {
        // Examples: no version gives major "2", an epoch-millisecond date and a bare UUID reply,
        // and "2.0.4" behaves the same. "2.1" is accepted as major "2", but its date is parsed as
        // ISO-8601 zoned text and the reply is a SyncStartData. "3.0" gets 400.
        boolean version2 = false;
        String versionReceived;
        ZonedDateTime syncDate;

        if(clientVersion == null || clientVersion.isEmpty()) {
            // no version given: treated as a version 2 client
            versionReceived = "2";
            version2 = true;
        }else{
            // major version is the part before the first dot
            String[] versionParts = clientVersion.split("\\.");
            versionReceived = versionParts[0];
            if(clientVersion.startsWith("2.0")) {
                version2 = true;
            }
        }
        if (!supportedClientVersions.contains(versionReceived)) {
            logger.error("Client version {} not supported ", clientVersion);
            return new ResponseEntity<>("Client version not supported", HttpStatus.BAD_REQUEST);
        }
        if (version2) {
            // Long.parseLong throws NumberFormatException on non-numeric text, and
            // ZonedDateTime.parse throws DateTimeParseException on malformed text; either
            // exception leaves the handler.
            Instant dateInstant = Instant.ofEpochMilli(Long.parseLong(strDate));
            syncDate = ZonedDateTime.ofInstant(dateInstant, ZoneId.of("GMT"));
        } else {
            syncDate = ZonedDateTime.parse(strDate);
        }

        // A non-null id means a session is already open, so the caller gets 226 IM_USED and
        // nothing is changed.
        if (synchronize.getSyncId() != null) {
            logger.info("Busy in synchronization with host with id : {}", clientId);
            return ResponseEntity.status(HttpStatus.IM_USED).body("In synchronization");
        }

        //get license info
        License license = licenseRepository.findByHostId(clientId.toLowerCase());
        // Without a license, or with canSync false, control falls through to 401. Further on,
        // UUID.fromString throws IllegalArgumentException when clientId is not a UUID.
        if (null != license && license.isCanSync()) {
            SyncTable syncTable;
            syncTable = syncTableRepository.findByClientId(UUID.fromString(clientId));
            // A new client, or one with no recorded last sync, falls back to 1 ms after the epoch.
            // Otherwise the earlier of the client's date and the stored last sync is used. For
            // example, a client date one day before lastSync wins, while one a day after loses to
            // lastSync.
            if(syncTable==null) {
                syncTable = new SyncTable();
                syncTable.setClientId(clientId);
                clientSyncDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1),  ZoneId.of("GMT"));
            }else{
                if(syncTable.getLastSync() != null) {
                    if(syncDate.isBefore(syncTable.getLastSync())){
                        clientSyncDate = syncDate;
                    }else{
                        clientSyncDate = syncTable.getLastSync();
                    }
                }else{
                    clientSyncDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1),  ZoneId.of("GMT"));
                }
            }
            // Claiming the id here makes concurrent start requests see the session as busy and
            // lets the other endpoints validate against it.
            synchronize.setSyncId(UUID.randomUUID());

            logger.info("Sync Date        : {}", syncDate);
            logger.info("Sync Table Date  : {}", syncTable.getLastSync());
            logger.info("Client Sync Date : {}", clientSyncDate);
            logger.info("Client Id        : {}", clientId);
            logger.info("SyncId Id        : {}", synchronize.getSyncId());
            logger.info("Client Version   : {}", clientVersion);

            // The same start time becomes both the history record's period end and its sync start.
            syncTable.setSyncStarted(ZonedDateTime.now(ZoneId.of("GMT")));
            syncTable.setSyncId(synchronize.getSyncId());
            syncTableRepository.save(syncTable);
            SyncHistory syncHistory = new SyncHistory();
            syncHistory.setSyncId(synchronize.getSyncId());
            // nameUUIDFromBytes derives a name-based UUID from the string's bytes, so this history
            // client id differs from the UUID.fromString value stored in SyncTable and
            // Synchronize.
            syncHistory.setClientId(UUID.nameUUIDFromBytes(clientId.getBytes()));
            syncHistory.setDatePeriodStart(syncDate);
            syncHistory.setDatePeriodEnd(syncTable.getSyncStarted());
            syncHistory.setSyncStatus(SyncStatus.processing);
            syncHistory.setSyncStart(syncTable.getSyncStarted());
            syncHistoryRepository.save(syncHistory);
            // Each output name is the configured base name plus ".<syncId>.json" (".csv" for
            // connections). For example, base "szrm" gives "szrm.<uuid>.json", which keeps the
            // files of different sessions apart.
            szrmFilename = AppConfig.getAppConfig().getSzrmFilename() + "." + synchronize.getSyncId().toString() + ".json";
            modulerefFilename = AppConfig.getAppConfig().getModulerefFilename() + "." + synchronize.getSyncId().toString() + ".json";
            connectionFilename = AppConfig.getAppConfig().getConnectionFilename() + "." + synchronize.getSyncId().toString() + ".csv";
            synchronize.setClientId(UUID.fromString(clientId));
            // The timer started here is reset by heartBeat and stopped by complete.
            synchronize.startSyncTimer();

            // Clients on 2.0 receive only the sync id; other accepted clients also receive the
            // chosen clientSyncDate as text.
            if (version2) {
                return ResponseEntity.ok(synchronize.getSyncId());
            }
            SyncStartData response = new SyncStartData(synchronize.getSyncId(), clientSyncDate.toString());

            return ResponseEntity.ok(response);
        } else {
            logger.info("License type ist not allowed for host with id : {}", clientId);
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    /**
     * Response body for clients not on 2.0, serialized through its getters.
     */
    private static class SyncStartData
    {
        private UUID syncId;
        private String syncDate;

        public SyncStartData(UUID syncId, String syncDate) {
            this.syncId = syncId;
            this.syncDate = syncDate;
        }

        public UUID getSyncId() {
            return syncId;
        }

        public void setSyncId(UUID syncId) {
            this.syncId = syncId;
        }

        public String getSyncDate() {
            return syncDate;
        }

        public void setSyncDate(String syncDate) {
            this.syncDate = syncDate;
        }
    }
    @PostMapping("/abort")
    public ResponseEntity<?> abortSync(@RequestParam("syncId") UUID syncId) {

        // Only the current id can abort. The history row is marked aborting with an end time, then
        // the id is cleared so a new start is accepted. The response body is the now-null id.
        if (synchronize.getSyncId()!= null && synchronize.getSyncId().equals(syncId)) {
            SyncHistory syncHistory = syncHistoryRepository.findBySyncId(syncId);
            if(syncHistory != null) {
                syncHistory.setSyncStatus(SyncStatus.aborting);
                syncHistory.setSyncEnd(ZonedDateTime.now(ZoneId.of("GMT")));
                syncHistoryRepository.save(syncHistory);
            }
            logger.warn("Synchronization with id : {} aborted", syncId);
            synchronize.setSyncId(null);
            return ResponseEntity.ok(synchronize.getSyncId());
        }

        return new ResponseEntity<>("Invalid syncId", HttpStatus.BAD_REQUEST);
    }

    @PostMapping("/heartBeat")
    public ResponseEntity<?> updateHeartBeat(@RequestParam("syncId") String syncId){
        // UUID.fromString throws IllegalArgumentException on a malformed id before the validity
        // check runs.
        if(!isValidSyncId(UUID.fromString(syncId))){
            return new ResponseEntity<>("Invalid syncId",HttpStatus.BAD_REQUEST);
        }
        logger.info("Heartbeat sync id : {}", syncId);
        UUID sId = UUID.fromString(syncId);
        if(UUID.fromString(syncId).equals(sId)){
            synchronize.resetHeartBeat();
        }
        return ResponseEntity.ok(synchronize.getSyncId());
    }

    @PostMapping("/complete")
    public ResponseEntity<?> synchComplete(@RequestParam("clientId") String clientId,
                                           @RequestParam("syncId") UUID syncId) {
        logger.info("Synch complete sync id : {} - client id : {}", syncId, clientId);

        // After validation, the last-sync date is stored for the session's client and the history
        // is marked fulfilled. The timer is then stopped and the id cleared before
        // cleanUpDeletedReferences runs.
        if (!isValidSyncId(syncId)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("syncId not match");
        }
        synchronize.setLastSyncDate(synchronize.getClientId());

        SyncHistory syncHistory = syncHistoryRepository.findBySyncId(syncId);
        if(syncHistory != null) {
            syncHistory.setSyncStatus(SyncStatus.fulfilled);
            syncHistory.setSyncEnd(ZonedDateTime.now(ZoneId.of("GMT")));
            syncHistoryRepository.save(syncHistory);
        }

        synchronize.stopSyncTimer();
        synchronize.setSyncId(null);
        synchronize.cleanUpDeletedReferences();
        return ResponseEntity.ok("");
    }

    /**
     * Spring also injects Synchronize through this method after the constructor, overwriting the
     * field.
     */
    @Autowired
    private void setSynchronize(Synchronize synchronize) {
        this.synchronize = synchronize;
    }

    @PostMapping("loadSZRM")
    public ResponseEntity<?> loadSZRM(@RequestParam("file") MultipartFile file,
                                      @RequestParam("clientId") UUID clientId,
                                      @RequestParam UUID syncId) {

        if (!isValidSyncId(syncId)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("syncId not match");
        }

        try {
            // CREATE with TRUNCATE_EXISTING replaces the whole content of an existing file of the
            // same name.
            Files.write(resolveInSyncDirectory(file.getOriginalFilename()), file.getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            logger.info("File {} was uploaded successfully by user {}",
                    file.getOriginalFilename(),
                    SecurityContextHolder.getContext().getAuthentication().getName());
        } catch (IOException e) {
            // A failed write clears the sync id, so the whole session has to be started again.
            logger.error(e.getMessage(), e);
            synchronize.setSyncId(null);
            logger.info("File upload of SZRM file : {} failed for host id : {}", file.getOriginalFilename(), clientId);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        try {
            // The uploaded file is read back by its original name. A load IOException also ends
            // the session and returns its message with 400.
            SZRMResponse szrmResponse = synchronize.loadSZRM(file.getOriginalFilename());
            return ResponseEntity.ok(szrmResponse);
        } catch (IOException e) {
            synchronize.setSyncId(null);
            logger.info(e.getMessage(), e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    @PostMapping("loadModuleRef")
    public ResponseEntity<?> loadModuleReference(@RequestParam("file") MultipartFile file,
                                                 @RequestParam("clientId") UUID clientId,
                                                 @RequestParam UUID syncId) {

        if (!isValidSyncId(syncId)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("syncId not match");
        }

        try {
            Files.write(resolveInSyncDirectory(file.getOriginalFilename()), file.getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            logger.info("File {} was uploaded successfully by user {}",
                    file.getOriginalFilename(),
                    SecurityContextHolder.getContext().getAuthentication().getName());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            synchronize.setSyncId(null);
            logger.info("File upload of Module reference file : {} failed for host id : {}", file.getOriginalFilename(), clientId);
            return new ResponseEntity<>("File upload failed", HttpStatus.BAD_REQUEST);
        }
        // Remembered for loadConnectionData, which passes it to syncTheData.
        moduleRefName = file.getOriginalFilename();

        return ResponseEntity.ok("");
    }

    @PostMapping("loadConnectionData")
    public ResponseEntity<?> loadConnectionData(@RequestParam("file") MultipartFile file,
                                                @RequestParam("clientId") String clientId,
                                                @RequestParam UUID syncId) {
        if (!isValidSyncId(syncId)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("syncId not match");
        }

        try {
            Files.write(resolveInSyncDirectory(file.getOriginalFilename()), file.getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            logger.info("File {} was uploaded successfully by user {}",
                    file.getOriginalFilename(),
                    SecurityContextHolder.getContext().getAuthentication().getName());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            synchronize.setSyncId(null);
            logger.info("File upload of Connection file : {} failed for host id : {}", file.getOriginalFilename(), clientId);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        // UUID.fromString throws IllegalArgumentException for a non-UUID clientId, after the file
        // has already been written.
        UUID clientUuid = UUID.fromString(clientId);
        try {
            // SZRM and connection output are generated from clientSyncDate before syncTheData
            // merges the uploaded module reference and connection files for the client. Any
            // IOException or SQLException ends the session with 400.
            synchronize.genSZRM4Synchronization(clientSyncDate);
            synchronize.genConn4Synchronization(clientSyncDate);
            synchronize.syncTheData(moduleRefName, file.getOriginalFilename(), clientUuid);
        } catch (IOException | SQLException e) {
            logger.error(e.getMessage(), e);
            synchronize.setSyncId(null);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        // The reply lists the three per-session names built in start, which the client then
        // requests from /files/{fileName}.
        SyncFiles syncFiles = new SyncFiles(
                getSzrmFilename(),
                getModulerefFilename(),
                getConnectionFilename()
                );
        return ResponseEntity.ok(syncFiles);
    }


    @GetMapping("/files/{fileName}")
    public ResponseEntity<?> downloadFile(@PathVariable String fileName,
                                          @RequestParam("clientId") UUID clientId,
                                          @RequestParam UUID syncId) {

        if (!isValidSyncId(syncId)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("syncId not match");
        }

        String path = AppConfig.getAppConfig().getSyncFileDirectory();
        try {
            // This call only rejects names that leave the directory, through an IOException that
            // becomes 404 and clears the session. The resource itself is built from the raw
            // directory and name.
            resolveInSyncDirectory(fileName);
            FileUrlResource resource = new FileUrlResource(path + "/" + fileName);

            if (resource.exists() && resource.isFile() && resource.isReadable()) {
                return ResponseEntity
                        .ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                        .body(resource);
            } else {
                // A missing or unreadable file also ends the session.
                synchronize.setSyncId(null);
                return new ResponseEntity<>(fileName, HttpStatus.NOT_FOUND);
            }
        } catch (IOException e) {
            synchronize.setSyncId(null);
            return new ResponseEntity<>(fileName, HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Resolves a file name inside the sync file directory
     */
    private static Path resolveInSyncDirectory(String fileName) throws IOException {
        if (fileName == null) {
            throw new IOException("Missing file name");
        }
        String directory = AppConfig.getAppConfig().getSyncFileDirectory();
        // Normalizing both paths collapses ".." segments, so names such as "../x" or "a/../../x"
        // resolve outside base and are rejected. Names that normalize to the directory itself,
        // such as "." or "a/..", are rejected too.
        Path base = Path.of(directory).toAbsolutePath().normalize();
        Path target = Path.of(directory, fileName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("File name outside sync directory: " + fileName);
        }
        return target;
    }

    /**
     * Function checking if receivedSyncId is our current Uuid
     */
    private boolean isValidSyncId(UUID syncId) {
        // When no session is open the current id is null, so every id is rejected.
        if (synchronize.getSyncId() != null && synchronize.getSyncId().equals(syncId)) {
            return true;
        } else {
            logger.warn("Invalid syncId: {} ignored - current syncId: {}", syncId, synchronize.getSyncId());
        }
        return false;
    }

    /**
     * Download names returned by loadConnectionData, serialized through the getters.
     */
    private static class SyncFiles {
        private final String szrmFile;
        private final String mrefFile;
        private final String connFile;

        public SyncFiles(String szrmFile, String mrefFile, String connFile) {
            this.szrmFile = szrmFile;
            this.mrefFile = mrefFile;
            this.connFile = connFile;
        }

        public String getSzrmFile() {
            return szrmFile;
        }

        public String getMrefFile() {
            return mrefFile;
        }

        public String getConnFile() {
            return connFile;
        }
    }
}
