/*
 * Runs the central side of a client synchronization. It merges a client's site, zone, rack and
 * module tree from a JSON file in the sync directory into the central tables, bulk-loads the
 * client's connection rows into temp_conn and merges them into conn, and writes the central
 * changes since a client's last sync back out as files. Sync state lives in fields shared with a
 * SyncTimer thread: syncId names the running sync, and if syncHeartBeat is not refreshed through
 * resetHeartBeat within 20 seconds the timer marks the sync history aborted and clears syncId.
 * Incoming connection data needs the module reference file loaded before the connection file,
 * because module ids in the connection rows are remapped through that table. Each native SQL step
 * runs and commits in its own transaction, so a failure stops partway with the earlier steps
 * already committed.
 */
package com.cytatix.rpc.central.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.cytatix.rpc.central.config.AppConfig;
import com.cytatix.rpc.central.db.Backup;
import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.db.DeletedReference;
import com.cytatix.rpc.central.db.DeletedReferenceRepository;
import com.cytatix.rpc.central.db.Module;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.Rack;
import com.cytatix.rpc.central.db.RackRepository;
import com.cytatix.rpc.central.db.Site;
import com.cytatix.rpc.central.db.SiteRepository;
import com.cytatix.rpc.central.db.SyncHistory;
import com.cytatix.rpc.central.db.SyncHistoryRepository;
import com.cytatix.rpc.central.db.SyncTable;
import com.cytatix.rpc.central.db.SyncTableRepository;
import com.cytatix.rpc.central.db.ZoneEntity;
import com.cytatix.rpc.central.db.ZoneRepository;
import com.cytatix.rpc.central.enums.ReferenceType;
import com.cytatix.rpc.central.rest.SynchronizeController;
import com.cytatix.rpc.central.tempdb.TempConnRepository;
import com.cytatix.rpc.central.tempdb.TempModuleRef;
import com.cytatix.rpc.central.tempdb.TempModuleRefRepository;
import com.cytatix.rpc.central.util.DeleteUtil;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Synchronize {
    private static final Logger logger = LoggerFactory.getLogger(Synchronize.class);
    private final SiteRepository siteRepository;
    private final ZoneRepository zoneRepository;
    private final ModuleRepository moduleRepository;
    private final RackRepository rackRepository;
    private DeletedReferenceRepository deletedReferenceRepository;
    private DataSource dataSource;
    private final EntityManager em;
    private boolean isProcessing = false;
    /**
     * Read by SyncTimer only for its abort log message.
     */
    private UUID clientId = null;
    /**
     * Identifies the running sync, null when there is none. SyncTimer compares it with the id it
     * captured, loadConnections uses it to find the SyncHistory row, and an aborted sync sets it
     * back to null.
     */
    private UUID syncId;

    private ConnectionRepository connectionRepository;

    /**
     * Epoch milliseconds of the last heartbeat; the timer aborts once the clock passes this value
     * plus 20000.
     */
    private long syncHeartBeat = 0;

    private final SyncHistoryRepository syncHistoryRepository;

    private final SyncTableRepository syncTableRepository;

    /**
     * Replaced by each startSyncTimer call, so stopSyncTimer only reaches the most recent timer.
     */
    SyncTimer syncTimer;




    @Autowired
    public Synchronize(SiteRepository siteRepository, ZoneRepository zoneRepository, ModuleRepository moduleRepository, DataSource dataSource, RackRepository rackRepository, EntityManager em, SyncHistoryRepository syncHistoryRepository, SyncTableRepository syncTableRepository) {
        this.siteRepository = siteRepository;
        this.zoneRepository = zoneRepository;
        this.moduleRepository = moduleRepository;
        this.rackRepository = rackRepository;
        this.dataSource = dataSource;
        this.em = em;
        this.syncHistoryRepository = syncHistoryRepository;
        this.syncTableRepository = syncTableRepository;
    }

    @Autowired
    public void setDeletedReferenceRepository(DeletedReferenceRepository deletedReferenceRepository) {
        this.deletedReferenceRepository = deletedReferenceRepository;
    }

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Each call moves the abort deadline to 20 seconds from now; the timer reads this value every
     * 2 seconds.
     */
    public void resetHeartBeat() {
        this.syncHeartBeat = System.currentTimeMillis();
        logger.info("Heartbeat reset : {} ", System.currentTimeMillis());
    }

    public long getLastSyncHeartBeat() {
        return syncHeartBeat;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setProcessing(boolean processing) {
        isProcessing = processing;
    }

    public UUID getClientId() {
        return clientId;
    }

    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    /**
     * The new timer takes the syncId at construction, so setSyncId has to be called first; the
     * timer's loop calls equals on that id.
     */
    public void startSyncTimer() {
        syncTimer = new SyncTimer(this);
        Backup backup = new Backup();
        // A failed backup is logged and the sync carries on.
        try {
            backup.backupDatabase();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // The heartbeat is set after the backup, so time spent backing up does not count toward
        // the 20-second window.
        syncHeartBeat = System.currentTimeMillis();
        syncTimer.start();
    }

    /**
     * Only sets the flag. The thread sees it at the top of its next loop, so it can still finish
     * one sleep and heartbeat check, about 2 seconds, before it stops.
     */
    public void stopSyncTimer() {
        syncTimer.stopTimer();
    }

    /**
     * Polls every 2 seconds and ends when stopped, when syncId changes, or when the heartbeat is
     * more than 20 seconds old; only the last case writes to SyncHistory.
     */
    private static class SyncTimer extends Thread {
        private final Synchronize synchronize;
        private boolean stopTimer = false;
        // The sync this timer watches; a later sync gets its own timer.
        private final UUID syncId;

        private SyncTimer(Synchronize synchronize) {
            this.synchronize = synchronize;
            this.syncId = synchronize.getSyncId();
        }

        public void stopTimer() {
            this.stopTimer = true;
        }

        @Override
        public void run() {
            logger.info("Synchronization timer thread started");
            // The loop exits as soon as the sync id is cleared or another sync has started, so start the
            // timer only after setSyncId.
            while (syncId.equals(synchronize.getSyncId())) {
                if (stopTimer)  {
                    stopTimer = false;
                    break;
                }
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread with this exception and does
                    // not mark the sync aborted.
                    throw new RuntimeException(e);
                }
                // The sync may have ended or been replaced during the sleep; continue re-tests the
                // loop condition, which then exits without touching SyncHistory.
                if (!syncId.equals(synchronize.getSyncId())) {
                    logger.info("Synchronization timer thread running");
                    continue;
                }
                // Example: with the heartbeat at 100000, the checks at 118000 and 120000 pass and
                // the check at 122000 aborts, so an abort lands 20 to about 22 seconds after the
                // last heartbeat.
                long lastSyncHeartBeat = synchronize.getLastSyncHeartBeat() + (20 * 1000);

                if (System.currentTimeMillis() > lastSyncHeartBeat) {
                    logger.info("SyncTimer {} : {} - {}", synchronize.getSyncId(), System.currentTimeMillis(), synchronize.getLastSyncHeartBeat() + (20*1000));
                    logger.info("Client [{}] is not connected to the server, process aborted ... ", synchronize.getClientId());
                    SyncHistoryRepository syncHistoryRepo = synchronize.syncHistoryRepository;
                    // Looked up by the current syncId, which the check above found equal to this
                    // timer's id.
                    SyncHistory syncHistory = syncHistoryRepo.findBySyncId(synchronize.getSyncId());
                    if (syncHistory != null) {
                        syncHistory.setSyncStatus(SyncStatus.aborted);
                        syncHistory.setSyncEnd(ZonedDateTime.now(ZoneId.of("GMT")));
                        syncHistoryRepo.save(syncHistory);
                    }
                    // Clearing syncId ends the sync for the rest of the class and for any other
                    // timer still watching it.
                    synchronize.setSyncId(null);
                    break;
                } else {
                    logger.info("Synchronization timer thread running");
                }
            }
            logger.info("Synchronization timer thread stopped");
        }
    }

    /**
     * Maps one client site onto a central site and returns the central one. It adds an entry to
     * szrmResponse when a new uuid is created or when the client's uuid is paired with an existing
     * central site.
     */
    private Site updateSite(Site site, SZRMResponse szrmResponse) throws IOException {
        Site s = null;

        // No uuid means the site was never synced: a central site with the same name is reused,
        // otherwise the site is inserted under a fresh uuid. Reuse by name adds no response entry.
        if (site.getUuid() == null) {
            s = siteRepository.findByName(site.getName());
            if (s == null) {
                // The client's id is kept before setId(null) clears it, because the response entry
                // pairs the new uuid with it.
                long srcId = site.getId();
                site.setUuid(UUID.randomUUID());
                // With a null id, save inserts a new row instead of updating a central row that
                // has the client's id.
                site.setId(null);
                site.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                siteRepository.save(site);
                s = site;

                szrmResponse.getList().add(new SZRMResponseDetails(
                        site.getUuid(),
                        site.getName(),
                        ReferenceType.SITE,
                        null,
                        srcId
                ));
            }
        } else {
            Site dstSite = siteRepository.findByUuid(site.getUuid());
            if (dstSite != null) {
                // A rename is applied only when the client sent a dateModified that is later than
                // the central one, or the central one is null. Example: central Lab A modified at
                // 09:00 and client Lab B modified at 10:00 gives Lab B, unless another central
                // site already has that name.
                if (!dstSite.getName().equals(site.getName())) {
                    if (site.getDateModified() != null) {
                        dstSite.setName(site.getName());
                        if ((dstSite.getDateModified() == null) ||
                                site.getDateModified().isAfter(dstSite.getDateModified())) {
                            dstSite.setDateModified(site.getDateModified());
                            // check for duplicate site name in dst db
                            Site s1 = siteRepository.findByName(site.getName());
                            // A name clash ends loadSZRM with an IOException whose message is the
                            // DuplicateError JSON, holding the type, the client id and the name.
                            if (s1 != null) {
                                DuplicateError duplicateError = new DuplicateError("site", site.getId(), site.getName());
                                throw new IOException(duplicateError.toJsonString());
                            }
                            dstSite.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                            siteRepository.save(dstSite);
                        }
                    }
                }
                s = dstSite;
            } else {
                // The uuid is unknown centrally. A central site with the same name wins, and the
                // response pairs its uuid with the client's uuid and id; otherwise the client's
                // site is inserted with its own uuid and no entry is added.
                dstSite = siteRepository.findByName(site.getName());
                if (dstSite != null) {
                    s = dstSite;
                    szrmResponse.getList().add(new SZRMResponseDetails(
                            dstSite.getUuid(),
                            site.getName(),
                            ReferenceType.SITE,
                            site.getUuid(),
                            site.getId()
                    ));
                } else {
                    // The client's uuid is kept, so later syncs find this row with findByUuid.
                    s = site;
                    s.setId(null);
                    s.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                    siteRepository.save(s);
                }
            }
        }

        return s;
    }

    /**
     * Applies updateSite's rules to a zone, with every name lookup limited to site s and new zones
     * attached to s. A zone found by uuid keeps its current site.
     */
    private ZoneEntity updateZone(Site s, ZoneEntity zoneEntity, SZRMResponse szrmResponse) throws IOException {
        ZoneEntity z = null;

        if (zoneEntity.getUuid() == null) {
            z = zoneRepository.findByNameAndSite(zoneEntity.getName(), s);
            if (z == null) {
                long srcId = zoneEntity.getId();
                zoneEntity.setUuid(UUID.randomUUID());
                zoneEntity.setId(null);
                zoneEntity.setSite(s);
                zoneEntity.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                zoneRepository.save(zoneEntity);
                z = zoneEntity;

                szrmResponse.getList().add(new SZRMResponseDetails(
                        zoneEntity.getUuid(),
                        zoneEntity.getName(),
                        ReferenceType.ZONE,
                        null,
                        srcId
                ));
            }
        } else {
            ZoneEntity dstZone = zoneRepository.findByUuid(zoneEntity.getUuid());
            if (dstZone != null) {
                if (!dstZone.getName().equals(zoneEntity.getName())) {
                    if (zoneEntity.getDateModified() != null) {
                        dstZone.setName(zoneEntity.getName());
                        if ((dstZone.getDateModified() == null) ||
                                zoneEntity.getDateModified().isAfter(dstZone.getDateModified())) {
                            dstZone.setDateModified(zoneEntity.getDateModified());
                            ZoneEntity z1 = zoneRepository.findByNameAndSite(zoneEntity.getName(), s);
                            if (z1 != null) {
                                DuplicateError duplicateError = new DuplicateError("zone", zoneEntity.getId(), zoneEntity.getName());
                                throw new IOException(duplicateError.toJsonString());
                            }
                            dstZone.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                            zoneRepository.save(dstZone);
                        }
                    }
                }
                z = dstZone;
            } else {
                dstZone = zoneRepository.findByNameAndSite(zoneEntity.getName(), s);
                if (dstZone != null) {
                    z = dstZone;
                    szrmResponse.getList().add(new SZRMResponseDetails(
                            dstZone.getUuid(),
                            zoneEntity.getName(),
                            ReferenceType.ZONE,
                            zoneEntity.getUuid(),
                            zoneEntity.getId()
                    ));
                } else {
                    z = zoneEntity;
                    z.setId(null);
                    z.setSite(s);
                    z.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                    zoneRepository.save(z);
                }
            }
        }

        return z;
    }

    /**
     * Follows the same rules as updateSite, with names unique within the zone. An unchanged name
     * can still carry a newer barcode. That branch also applies when the central dateModified is null.
     */
    private Rack updateRack(ZoneEntity z, Rack rack, SZRMResponse szrmResponse) throws IOException {
        if (rack.getUuid() == null) {
            Rack r = rackRepository.findByZoneAndName(z, rack.getName());
            if (r == null) {
                // The client's id for the response entry, read before the rack is reused as the
                // new central row and its id is cleared.
                long srcId = rack.getId();
                r = rack;
                r.setUuid(UUID.randomUUID());
                r.setId(null);
                r.setZone(z);
                r.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                rackRepository.save(r);

                szrmResponse.getList().add(new SZRMResponseDetails(
                        rack.getUuid(),
                        rack.getName(),
                        ReferenceType.RACK,
                        null,
                        srcId
                ));
            }
            // This is the same-named central rack when one exists, otherwise the inserted client
            // rack; a name match adds no response entry.
            return r;
        } else {
            Rack r = rackRepository.findByUuid(rack.getUuid());
            if (r != null) {
                if (!r.getName().equals(rack.getName())) {
                    if (rack.getDateModified() != null) {
                        r.setName(rack.getName());
                        if ((r.getDateModified() == null) ||
                                rack.getDateModified().isAfter(r.getDateModified())) {
                            r.setDateModified(rack.getDateModified());
                            Rack z1 = rackRepository.findByZoneAndName(z, rack.getName());
                            if (z1 != null) {
                                DuplicateError duplicateError = new DuplicateError("rack", rack.getId(), rack.getName());
                                throw new IOException(duplicateError.toJsonString());
                            }
                            r.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                            rackRepository.save(r);
                        }
                    }
                } else if (rack.getDateModified() != null) {
                    if ((r.getDateModified() == null) || rack.getDateModified().isAfter(r.getDateModified())) {
                        r.setDateModified(rack.getDateModified());
                        r.setBarcode(rack.getBarcode());
                        r.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                        rackRepository.save(r);
                    }
                }
            } else {
                Rack dstRack = rackRepository.findByZoneAndName(z, rack.getName());
                if (dstRack != null) {
                    r = dstRack;
                    szrmResponse.getList().add(new SZRMResponseDetails(
                            dstRack.getUuid(),
                            rack.getName(),
                            ReferenceType.RACK,
                            rack.getUuid(),
                            rack.getId()
                    ));
                } else {
                    r = rack;
                    r.setId(null);
                    r.setZone(z);
                    r.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                    rackRepository.save(r);
                }
            }
            return r;
        }
    }

    /**
     * Matches a client module within zone z and rack r, where r may be null, using the same uuid,
     * name and date rules as updateRack, including the barcode-only update. The rack is set on new
     * rows only when r is non-null.
     */
    private Module updateModule(ZoneEntity z, Module module, Rack r, SZRMResponse szrmResponse) throws IOException {
        Module m = null;
        if (module.getUuid() == null) {
            m = moduleRepository.findByZoneAndRackAndName(z, r, module.getName());
            if (m == null) {
                long srcId = module.getId();
                module.setUuid(UUID.randomUUID());
                module.setId(null);
                module.setZone(z);
                if (r != null) {
                    module.setRack(r);
                }
                module.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                moduleRepository.save(module);
                m = module;
                szrmResponse.getList().add(new SZRMResponseDetails(
                        module.getUuid(),
                        module.getName(),
                        ReferenceType.MODULE,
                        null,
                        srcId
                ));
            }

        } else {
            Module dstModule = moduleRepository.findByUuid(module.getUuid());
            if (dstModule != null) {
                if (!dstModule.getName().equals(module.getName())) {
                    if (module.getDateModified() != null) {
                        dstModule.setName(module.getName());
                        if ((dstModule.getDateModified() == null) ||
                                module.getDateModified().isAfter(dstModule.getDateModified())) {
                            dstModule.setDateModified(module.getDateModified());
                            Module m1 = moduleRepository.findByZoneAndRackAndName(z, r, module.getName());
                            if (m1 != null) {
                                DuplicateError duplicateError = new DuplicateError("module", module.getId(), module.getName());
                                throw new IOException(duplicateError.toJsonString());
                            }
                            dstModule.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                            moduleRepository.save(dstModule);
                        }
                    }
                } else if (module.getDateModified() != null) {
                    if ((dstModule.getDateModified() == null) || module.getDateModified().isAfter(dstModule.getDateModified())) {
                        dstModule.setDateModified(module.getDateModified());
                        dstModule.setBarcode(module.getBarcode());
                        dstModule.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                        moduleRepository.save(dstModule);
                    }
                }
                m = dstModule;
            } else {
                dstModule = moduleRepository.findByZoneAndRackAndName(z, r, module.getName());
                if (dstModule != null) {
                    m = dstModule;
                    szrmResponse.getList().add(new SZRMResponseDetails(
                            dstModule.getUuid(),
                            module.getName(),
                            ReferenceType.MODULE,
                            module.getUuid(),
                            module.getId()
                    ));
                } else {
                    m = module;
                    m.setId(null);
                    m.setZone(z);
                    if (r != null) {
                        m.setRack(r);
                    }
                    // A failed insert is logged with the module name and then rethrown unchanged.
                    try {
                        m.setDateSync(ZonedDateTime.now(ZoneId.of("GMT")));
                        moduleRepository.save(m);
                    } catch (Exception exp) {
                        logger.error(exp.getMessage(), exp);
                        logger.info("module name = {}", module.getName());
                        throw exp;
                    }
                }
            }
        }

        return m;
    }

    /**
     * Both paths are made absolute and normalized before Path.startsWith, which compares whole
     * name elements. Example: directory /data/sync/ with ../etc/x normalizes to /data/etc/x and is
     * rejected, and /data/sync2/x does not count as inside /data/sync.
     */
    private static boolean isInSyncDirectory(String directory, File file) {
        Path base = new File(directory).toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Reads an SZRM file from the sync directory and merges its tree parent first, so each zone,
     * rack and module is matched under the central row its parent resolved to. It then applies the
     * file's deleted references and returns the uuid and id pairings gathered along the way.
     */
    public SZRMResponse loadSZRM(String filename) throws IOException {
        String syncDirectory = AppConfig.getAppConfig().getSyncFileDirectory() + "/";
        File file = FileUtils.getFile(syncDirectory + filename);
        if (!isInSyncDirectory(syncDirectory, file)) {
            throw new IOException("Invalid sync file name: " + filename);
        }
        // JavaTimeModule lets Jackson read the java.time date fields.
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        SZRMData data = mapper.readValue(file, SZRMData.class);
        SZRMResponse szrmResponse = new SZRMResponse();

        // Maps client rack id to central rack across every zone in the file; modules look up their
        // rack here by the client rack id they carry.
        Map<Long, Rack> rackMap = new HashMap<>();

        // skip the file if its first site has already been deleted
        List<Site> list = data.getSites();
        // When the file's first site matches a SITE deletion already stored centrally, nothing
        // from the file is applied and an empty response is returned. Only the first site is
        // checked.
        if ((list != null) && (!list.isEmpty())) {
            Site s1 = list.get(0);
            List<DeletedReference> deletedReferences = deletedReferenceRepository.findByReferenceType(ReferenceType.SITE);
            if ((deletedReferences != null) && (!deletedReferences.isEmpty())) {
                for (DeletedReference deletedReference : deletedReferences) {
                    if (deletedReference.getRefenceUuid().equals(s1.getUuid())) {
                        return szrmResponse;
                    }
                }
            }
        }

        for (Site site : data.getSites()) {
            Site s = updateSite(site, szrmResponse);

            if ((site.getZones() != null) && (!site.getZones().isEmpty())) {
                for (ZoneEntity zoneEntity : site.getZones()) {
                    ZoneEntity z = updateZone(s, zoneEntity, szrmResponse);

                    List<Rack> rackList = zoneEntity.getRacks();
                    if ((rackList != null) && (!rackList.isEmpty())) {
                        for (Rack rack : rackList) {
                            // Read before updateRack, which clears the id of a rack it inserts, so
                            // the map stays keyed by the id that the client's modules use.
                            Long rackId = rack.getId();
                            Rack r = updateRack(z, rack, szrmResponse);
                            rackMap.put(rackId, r);
                        }
                    }

                    List<Module> moduleList = zoneEntity.getModules();
                    if ((moduleList != null) && (!moduleList.isEmpty())) {
                        for (Module module : moduleList) {
                            // This zone's racks were handled just above, so a module finds its
                            // rack only if that rack appeared earlier in the file; otherwise r
                            // stays null.
                            Rack r = null;
                            if (module.getRack() != null) {
                                r = rackMap.get(module.getRack().getId());
                            }
                            updateModule(z, module, r, szrmResponse);
                        }
                    }

                }
            }
        }

        // process the deleted references
        if ((data.getDeletedReferences() != null) && (!data.getDeletedReferences().isEmpty())) {
            // Ids are cleared so the references are stored as new rows. Each target is deleted
            // only when its last modification is strictly before the deletion time. A target with
            // a null dateModified counts as never modified and is deleted.
            for (DeletedReference deletedReference : data.getDeletedReferences()) {
                deletedReference.setId(null);
            }
            // The references are saved before any delete is applied; each one is then matched to
            // its target by type and uuid.
            deletedReferenceRepository.saveAll(data.getDeletedReferences());
            for (DeletedReference deletedReference : data.getDeletedReferences()) {
                if (deletedReference.getReferenceType() == ReferenceType.MODULE) {
                    Module module = moduleRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (module != null) {
                        // Example: a module last modified at 09:00 with a deletion dated 10:00 is
                        // deleted; one edited at 10:30 is kept.
                        if ((module.getDateModified() == null) || module.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteModule(module);
                        }
                    }
                } else if (deletedReference.getReferenceType() == ReferenceType.RACK) {
                    Rack rack = rackRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (rack != null) {
                        if ((rack.getDateModified() == null) || rack.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteRack(rack);
                        }
                    }
                } else if (deletedReference.getReferenceType() == ReferenceType.ZONE) {
                    ZoneEntity zone = zoneRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (zone != null) {
                       if ((zone.getDateModified() == null) || zone.getDateModified().isBefore(deletedReference.getDateModified())) {
                           DeleteUtil.getInstance().deleteZone(zone);
                       }
                    }
                } else if (deletedReference.getReferenceType() == ReferenceType.SITE) {
                    Site site = siteRepository.findByUuid(deletedReference.getRefenceUuid());
                    if (site != null) {
                        if ((site.getDateModified() == null) || site.getDateModified().isBefore(deletedReference.getDateModified())) {
                            DeleteUtil.getInstance().deleteSite(site);
                        }
                    }
                }
            }
        }

        logger.info("");

        return szrmResponse;
    }

    @Autowired
    public void setConnectionRepository(ConnectionRepository connectionRepository) {
        this.connectionRepository = connectionRepository;
    }

    /**
     * JSON wrapper holding a single moduleRefs list; genConn4Synchronization writes this shape and
     * loadTempModuleRef reads it.
     */
    private static class ModuleRef {
        List<TempModuleRef> moduleRefs;

        public List<TempModuleRef> getModuleRefs() {
            return moduleRefs;
        }

        public void setModuleRefs(List<TempModuleRef> moduleRefs) {
            this.moduleRefs = moduleRefs;
        }
    }

    private TempModuleRefRepository tempModuleRefRepository;

    @Autowired
    public void setTempModuleRefRepository(TempModuleRefRepository tempModuleRefRepository) {
        this.tempModuleRefRepository = tempModuleRefRepository;
    }

    /**
     * Replaces the temp module reference table with the refs from the client's file and then calls
     * setDstModuleIds. loadConnections reads this table, so this method has to run first.
     */
    public void loadTempModuleRef(String filename) {
        String syncDirectory = AppConfig.getAppConfig().getSyncFileDirectory() + "/";
        File file = FileUtils.getFile(syncDirectory + filename);
        if (!isInSyncDirectory(syncDirectory, file)) {
            throw new IllegalArgumentException("Invalid sync file name: " + filename);
        }
        ObjectMapper mapper = new ObjectMapper();
        ModuleRef moduleRef;
        // A read or parse failure is thrown before deleteAll, so the table keeps its previous
        // contents.
        try {
            moduleRef = mapper.readValue(file, ModuleRef.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("Deleting Module reference file");
        tempModuleRefRepository.deleteAll();
        // A file that holds JSON null or an empty list leaves the table empty and skips
        // setDstModuleIds.
        if (moduleRef != null) {
            if ((moduleRef.getModuleRefs() != null) && (!moduleRef.getModuleRefs().isEmpty())) {
                logger.info("Loading Module reference file");
                for (TempModuleRef tempModuleRef : moduleRef.getModuleRefs()) {
                    // Ids are cleared so that saveAll inserts each ref as a new row.
                    tempModuleRef.setId(null);
                }
                tempModuleRefRepository.saveAll(moduleRef.getModuleRefs());

                tempModuleRefRepository.setDstModuleIds();
                logger.debug("Load temp module ref");
            }
        }
    }

    private TempConnRepository tempConnRepository;

    @Autowired
    public void setTempConnRepository(TempConnRepository tempConnRepository) {
        this.tempConnRepository = tempConnRepository;
    }

    /**
     * Bulk-imports the client's connection file into TEMP_CONN with the database import procedure,
     * stamps every row's changets with the current GMT time, and merges the rows into conn. The
     * file path is built with the platform's separator.
     */
    public void loadConnections(String filename) throws SQLException {
        // Names that resolve outside the sync directory are rejected before anything is cleared.
        String userDirectory = new File(AppConfig.getAppConfig().getSyncFileDirectory()).getAbsolutePath();
        if (!isInSyncDirectory(userDirectory, new File(userDirectory + File.separator + filename))) {
            throw new SQLException("Invalid sync file name: " + filename);
        }
        logger.info("Loading connections ... ");
        tempConnRepository.deleteAll(); // clean up first
        Connection connection = dataSource.getConnection();
        // Derby's SYSCS_IMPORT_DATA reads the file into RPC.TEMP_CONN, pairing file columns 1 to
        // 10 with the listed columns in order, the same order genConn4Synchronization writes. The
        // three nulls keep the default comma delimiter, double-quote character delimiter and
        // codeset, and the final 1 is the replace flag.
        CallableStatement cs =
                connection.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_DATA (" +
                        "'RPC', " +
                        "'TEMP_CONN', " +
                        "'MODULE_ID, ID, BARCODE, FACE,PORT_NUMBER,C_INDEX,CABLE_ID,CABLE_TYPE,SCANTS,CHANGETS', " +
                        "'1,2,3,4,5,6,7,8,9,10', " +
                        "?, " +
                        "null, " +
                        "null, " +
                        "null," +
                        "1" +
                        ")");
        cs.setString(1, userDirectory + File.separator + filename);
        cs.execute();
        cs.close();
        connection.close();

        // Every imported row gets this load's time as changets, replacing the file's value. Rows
        // later inserted into conn carry that time, so a connection delta for any last sync before
        // this load includes them.
        String changeTsUpdate = "update temp_conn set changets = ?";
        Query<?> q1 = (Query<?>) em.createNativeQuery(changeTsUpdate);
        q1.setParameter(1, ZonedDateTime.now(ZoneId.of("GMT")));
        q1.getSession().getTransaction().begin();
        q1.executeUpdate();
        q1.getSession().getTransaction().commit();

        SyncHistory history = syncHistoryRepository.findBySyncId(syncId);
        if (history != null) {
            // Records the row count as imported, before any rows are dropped below.
            history.setDesktopCaptures((int) tempConnRepository.count());
            syncHistoryRepository.save(history);
        }

        if (tempConnRepository.count() > 0) { // need to replace the module id with the id in central db
            tempConnRepository.updateAllModuleIds();

            // The count of reference rows left without a central module id decides whether
            // connections with a null module_id have to be removed.
            long nullCount = tempModuleRefRepository.getCountOfNullModuleIds();
            if (nullCount > 0) {
                // drop the connections whose module could not be mapped
                String s = "delete from temp_conn where module_id is null";
                Query<?> q = (Query<?>) em.createNativeQuery(s);
                q.getSession().beginTransaction();
                q.executeUpdate();
                q.getSession().getTransaction().commit();
            }


            // Per module, face and port, the central row wins only when it is strictly newer by
            // scants; the next delete drops the central row when the client row is as new or
            // newer. Example: central 10:05 against client 10:00 drops the client row, while 10:00
            // against 10:05, or equal times, drop the central row. Afterwards no slot with scants
            // set on both sides is in both tables.
            String deleteTempConn = "delete from temp_conn tc where exists (" +
                    "select 1 from conn c " +
                    " where c.module_id = tc.module_id and c.face = tc.face and c.port_number = tc.port_number " +
                    " and (c.scants > tc.scants))";
            Query<?> query1 = (Query<?>) em.createNativeQuery(deleteTempConn);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            String deleteConn = "delete from conn c where exists (" +
                    "select 1 from temp_conn tc " +
                    " where c.module_id = tc.module_id and c.face = tc.face and c.port_number = tc.port_number " +
                    " and (c.scants <= tc.scants))";
            query1 = (Query<?>) em.createNativeQuery(deleteConn);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // A non-empty barcode can sit at only one port. Central rows whose barcode also
            // appears in an equally new or newer client row lose the barcode, and their scants
            // becomes the latest client scants for that barcode. Example: central X at 10:00 and
            // client X at 10:20 on another port clear X centrally, with scants 10:20.
            String updateConnBarcode = "Update conn c set c.barcode = '', c.scants = (select max(tc.scants) from temp_conn tc where tc.barcode = c.barcode) " +
                    "where exists (select 1 from temp_conn tc where tc.barcode != '' and c.barcode != '' " +
                    "and c.barcode = tc.barcode " +
                    "and c.scants <= tc.scants)";
            query1 = (Query<?>) em.createNativeQuery(updateConnBarcode);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // The reverse pass clears client rows whose barcode is held by a strictly newer
            // central row. Central rows that lost the barcode in the pass above no longer match,
            // so ties stay with the client.
            String updateConnBarcode1 = "Update temp_conn tc set tc.barcode = '', tc.scants = (select max(c.scants) from conn c where c.barcode = tc.barcode) " +
                    "where exists (select 1 from conn c where tc.barcode != '' and c.barcode != '' " +
                    "and c.barcode = tc.barcode " +
                    "and c.scants > tc.scants)";
            query1 = (Query<?>) em.createNativeQuery(updateConnBarcode1);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();

            // Every remaining temp_conn row is inserted. The slot deletes above keep these rows
            // from sharing a module, face and port with a conn row, and the id column is left out
            // of the column list.
            String insertNewConnRecords =
                    "insert into conn " +
                    " (" +
                    "    barcode, " +
                    "    c_index, " +
                    "    cable_id, " +
                    "    cable_type, " +
                    "    module_id, " +
                    "    port_number, " +
                    "    scanTS, " +
                    "   changeTS, " +
                    "   face " +
                    "  ) " +
                    " select " +
                    "    temp_conn.barcode as barcode, " +
                    "    temp_conn.c_index as c_index, " +
                    "    temp_conn.cable_id as cable_id, " +
                    "    temp_conn.cable_type as cable_type, " +
                    "    temp_conn.module_id as module_id, " +
                    "    temp_conn.port_number as port_number, " +
                    "    temp_conn.scanTS as scanTS, " +
                    "   temp_conn.changeTS as changeTS " +
                    "   ,temp_conn.face " +
                    "  from temp_conn ";
            query1 = (Query<?>) em.createNativeQuery(insertNewConnRecords);
            query1.getSession().getTransaction().begin();
            query1.executeUpdate();
            query1.getSession().getTransaction().commit();



            logger.info("Loading connections successful... ");
        }

    }

    /**
     * Merges temp_conn into conn in six steps, each committed on its own: outdated slots are
     * replaced, new slots are added, and older duplicate barcode holders at c_index 0 are turned
     * into empty ports. The temp_check and temp_implied scratch tables are emptied before use, so
     * rows from an earlier run are not counted.
     */
    public void mergeData() throws ConstraintViolationException {
        // first step is to locate and record all fields in conn that are outdated compared to temp_conn
        String emptyTempcheck = "delete from temp_check";
        Query<?> query = (Query<?>) em.createNativeQuery(emptyTempcheck);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // A temp_conn row wins its slot when it has a newer scanTS, the same scanTS with an empty
        // barcode where conn has one, or a newer changeTS. Example: with the same scanTS, conn
        // barcode X and an empty temp barcode, the slot is recorded and becomes empty.
        String tempCheck = "insert into temp_check (conn_id, tconn_id) " +
                "select " +
                "conn.id as conn_id, " +
                "temp_conn.id as tconn_id " +
                "from conn inner join temp_conn on " +
                "conn.module_id = temp_conn.module_id and " +
                "conn.port_number = temp_conn.port_number and " +
                "conn.face = temp_conn.face " +
                "and (conn.scanTS < temp_conn.scanTS or (conn.scanTS = temp_conn.scanTS and conn.barcode <> '' and temp_conn.barcode = '') or conn.changeTS < temp_conn.changeTS)";

        query = (Query<?>) em.createNativeQuery(tempCheck);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // second step is to remove all fields that are outdated
        String deleteOutdatedInfoFromConnection = "delete from conn where id in (select conn_id from temp_check)";
        query = (Query<?>) em.createNativeQuery(deleteOutdatedInfoFromConnection);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // third step is to insert the newer temp_conn records for them into conn with the change time set to current time
        String insertImpliedConnRecords =
                "insert into conn " +
                " ( " +
                " barcode, " +
                "    c_index, " +
                "    face, " +
                "   cable_id, " +
                "    cable_type, " +
                "    module_id, " +
                "    port_number, " +
                "   scanTS, " +
                "   changeTS " +
                " ) " +
                " select " +
                "    barcode, " +
                "    c_index, " +
                "    face, " +
                "    cable_id, " +
                "    cable_type, " +
                "    module_id, " +
                "    port_number, " +
                "    scanTS, " +
                "    CURRENT_TIMESTAMP as changeTS " +
                "  from temp_check inner join temp_conn " +
                " on " +
                "   temp_check.tconn_id = temp_conn.id";
        // This has to run before step four: once the replaced slots are back in conn, the left
        // join there skips them and they are not inserted twice.
        query = (Query<?>) em.createNativeQuery(insertImpliedConnRecords);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // fourth step is to insert brand new records

        String insertNewConnRecords =
                "insert into conn " +
                        " (" +
                        "    barcode, " +
                        "    c_index, " +
                        "    cable_id, " +
                        "    cable_type, " +
                        "    module_id, " +
                        "    port_number, " +
                        "    scanTS, " +
                        "   changeTS, " +
                        "   face " +
                        "  ) " +
                        " select " +
                        "    temp_conn.barcode as barcode, " +
                        "    temp_conn.c_index as c_index, " +
                        "    temp_conn.cable_id as cable_id, " +
                        "    temp_conn.cable_type as cable_type, " +
                        "    temp_conn.module_id as module_id, " +
                        "    temp_conn.port_number as port_number, " +
                        "    temp_conn.scanTS as scanTS, " +
                        "   CURRENT_TIMESTAMP as changeTS " +
                        "   ,temp_conn.face " +
                        "  from temp_conn " +
                        "  left outer join conn " +
                        "   on " +
                        "     conn.module_id = temp_conn.module_id and " +
                        "     conn.port_number = temp_conn.port_number " +
                        "     and conn.face = temp_conn.face " +
                        " inner join (select coalesce(max(id),0) as m from conn) as A " +
                        "   on true " +
                        " where " +
                        "    conn.id is null";
        // Only temp_conn rows with no conn row at the same module, port and face are inserted, so
        // a slot where conn was newer keeps its conn row.
        query = (Query<?>) em.createNativeQuery(insertNewConnRecords);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        /*
        fifth step is to find all implied connections:
        records with c_index 0 that share their barcode with a newer record
        */

        String emptyTempImplied = "delete from temp_implied";
        query = (Query<?>) em.createNativeQuery(emptyTempImplied);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        // A connection at c_index 0 is implied away when another conn row carries the same non-empty barcode
        // and is newer by scanTS or changeTS. On equal scanTS the lower module_id * 1000 +
        // port_number loses, so exactly one of two tied rows is removed. That tie-break only
        // orders ports uniquely while port numbers stay below 1000.
        String setTempImplied =
                "insert into temp_implied (conn_id, module_id, port_number, scanTS, face) " +
                        " select distinct " +
                        "    A.id as conn_id, " +
                        "   A.module_id as module_id, " +
                        "   A.port_number as port_number, " +
                        "   A.scanTS as scanTS, " +
                        "   A.face as face " +
                        " from " +
                        "   conn A inner join conn as B " +
                        " on " +
                        "   A.barcode = B.barcode and " +
                        "   A.barcode <> '' and " +
                        "   A.id <> B.id and " +
                        "   A.c_index = 0 " +
                        " where " +
                        "   A.scanTS < B.scanTS or " +
                        "   A.changeTS < B.changeTS or " +
                        "   (A.scanTS = B.scanTS and ((A.module_id * 1000 + A.port_number) < (B.module_id * 1000 + B.port_number)))";
        // distinct gives one row per removed conn row, even when several newer rows share its
        // barcode. Tie-break example: module 3 port 5 scores 3005 and module 3 port 12 scores
        // 3012, so the port 5 row is removed.
        query = (Query<?>) em.createNativeQuery(setTempImplied);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();

        String deleteImplied =
                "delete from conn where id in (select conn_id from temp_implied)";

        // The implied rows are removed here and rebuilt as empty ports by the next step.
        query = (Query<?>) em.createNativeQuery(deleteImplied);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();
        /*
        sixth step is to insert the removed implied records back into conn as empty ports
        with ids following the current max id and the change time set to current time
         */
        String insertDeletedImpliedRecords =
                "insert into conn  " +
                " ( " +
                "   id, " +
                "   barcode, " +
                "    c_index, " +
                "    cable_id, " +
                "    cable_type, " +
                "    module_id, " +
                "    port_number, " +
                "    face, " +
                "    scanTS, " +
                "   changeTS " +
                " ) " +
                " select " +
                "    A.m + row_number() over () as id, " +
                "   '' as barcode, " +
                "    0 as c_index, " +
                "    '' as cable_id, " +
                "    '' as cable_type, " +
                "    temp_implied.module_id as module_id, " +
                "   temp_implied.port_number as port_number, " +
                "   temp_implied.face as face, " +
                "   temp_implied.scanTS as scanTS, " +
                "   CURRENT_TIMESTAMP as changeTS " +
                " from temp_implied inner join (select coalesce(max(id),0) as m from conn) as A " +
                "   on true";
        // Ids continue from the max id left after the delete. Example: max id 500 and three
        // implied rows give ids 501, 502 and 503, and an empty conn starts from 0. Each row keeps
        // the removed row's scanTS, with changeTS set to now.
        query = (Query<?>) em.createNativeQuery(insertDeletedImpliedRecords);
        query.getSession().getTransaction().begin();
        query.executeUpdate();
        query.getSession().getTransaction().commit();
        em.close();
    }

    /**
     * Writes the connection rows changed after lastSyncDate as comma-separated lines, plus one
     * module reference for each module those rows use, into the two sync files named by
     * SynchronizeController.
     */
    public void genConn4Synchronization(ZonedDateTime lastSyncDate) throws IOException {
        // Reference ids are numbered from 1 in order of first appearance; since the rows come
        // ordered by module id, the reference ids rise with the module id.
        Long id = 1L;
        logger.debug("Synchronization : Creating Connection delta ...");


String nativeQueryString2 = "select module.id as mid, module.uuid as muuid," +
        "conn.id as cid, conn.barcode as cbc," +
        "conn.face as cf, conn.port_number as cpn, conn.c_index as cidx, conn.cable_id, " +
"conn.cable_type as ctype, conn.scants as scants, conn.changets as chgts " +
"from module inner join conn on " +
"module.id = conn.module_id " +
"where (conn.changets > :timestamp) " +
"order by module.id ";



        jakarta.persistence.Query q = em.createNativeQuery(nativeQueryString2);
        q.setParameter("timestamp", lastSyncDate);
        List<Object[]> list = q.getResultList().stream().toList();
        em.close();
        List<String> lines = new ArrayList<>();
        Map<Long, TempModuleRef> moduleInfo = new TreeMap<>();
        for (Object[] obj : list) {
            StringBuilder connBuilder = new StringBuilder();
            // Column 1, the module uuid, is skipped, and columns 3 and 7, the barcode and
            // cable_id, are wrapped in double quotes. This gives the ten fields loadConnections
            // imports, each followed by a comma; a null in any other column leaves its field
            // empty.
            for (int i = 0; i < obj.length; i++) {
                if (i == 1) {
                    continue;
                }

                if (i == 3 || i == 7) {
                    connBuilder.append("\"").append(obj[i]).append("\"");
                } else {
                    if (obj[i] != null) {
                        connBuilder.append(obj[i].toString());
                    }
                }
                connBuilder.append(",");
            }

            lines.add(connBuilder.toString());

            // Example: rows for modules 7, 7 and 12 give ref 1 for module 7 and ref 2 for module
            // 12. A module id that findById cannot load gets no ref.
            if (!moduleInfo.containsKey(obj[0])) {
                Optional<Module> optional = moduleRepository.findById((Long) obj[0]);
                if (optional.isPresent()) {
                    Module m = optional.get();
                    TempModuleRef tempModuleRef = new TempModuleRef(id++, (Long) obj[0], m.getUuid());
                    moduleInfo.put(tempModuleRef.getSrcModuleId(), tempModuleRef);
                }
            }

        }

        File file = new File(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + SynchronizeController.getConnectionFilename());
        FileUtils.writeLines(file, lines);

        ObjectMapper mapper = new ObjectMapper();
        ModuleRef moduleRef = new ModuleRef();
        moduleRef.setModuleRefs(moduleInfo.values().stream().toList());

        mapper.writeValue(new File(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + SynchronizeController.getModulerefFilename()), moduleRef);

        logger.info("Module reference file {} generated", SynchronizeController.getModulerefFilename());
        logger.info("Connection file {} generated", SynchronizeController.getConnectionFilename());

    }

    private List<DeletedReference> getDeletedReferences(ZonedDateTime lastSyncDate) {
       return deletedReferenceRepository.findSinceLastSync(lastSyncDate);
    }

    /**
     * Builds a tree of sites, zones, racks and modules from what each findByDateSync returns, plus
     * modules with connections scanned since lastSyncDate. It writes that tree, with the deleted
     * references since then, to the SZRM file. A changed child pulls in its parents, loaded by id
     * when they are not in the delta themselves.
     */
    public void genSZRM4Synchronization(ZonedDateTime lastSyncDate) throws IOException {
        logger.debug("Synchronization : Creating SZRM delta ...");
        List<Module> modules = moduleRepository.findByDateSync(lastSyncDate);
        List<Site> siteList = siteRepository.findByDateSync(lastSyncDate);
        List<Rack> rackList = rackRepository.findByDateSync(lastSyncDate);
        List<ZoneEntity> zoneList = zoneRepository.findByDateSync(lastSyncDate);

        Map<Long, Site> siteMap = new TreeMap<>();
        for (Site site : siteList) {
            siteMap.put(site.getId(), site);
            // Child lists are replaced with empty ones, so only children gathered below are
            // written, not every child already loaded.
            site.setZones(new ArrayList<>());
        }

        Map<Long, ZoneEntity> zoneMap = new TreeMap<>();
        for (ZoneEntity zone : zoneList) {
            zone.setRacks(new ArrayList<>());
            zone.setModules(new ArrayList<>());
            zoneMap.put(zone.getId(), zone);
        }

        Map<Long, Rack> rackMap = new TreeMap<>();
        for (Rack rack : rackList) {
            if (zoneMap.containsKey(rack.getZone().getId())) {
                ZoneEntity zone = zoneMap.get(rack.getZone().getId());
                if (zone.getRacks() == null) {
                    zone.setRacks(new ArrayList<>());
                }
                zone.getRacks().add(rack);
            } else {
                // A zone that did not change is loaded so its changed rack has a parent in the
                // tree; the zone starts with only this rack.
                Optional<ZoneEntity> optional = zoneRepository.findById(rack.getZone().getId());
                if (optional.isPresent()) {
                    ZoneEntity z = optional.get();
                    z.setRacks(new ArrayList<>());
                    z.getRacks().add(rack);

                    zoneMap.put(z.getId(), z);
                }
            }
            rackMap.put(rack.getId(), rack);
        }

        // the set keyed by module id removes duplicate modules
        Comparator<Module> comparator = Comparator.comparing(Module::getId);
        TreeSet<Module> moduleSet = new TreeSet<>(comparator);

        // get all modules with recently scanned connections
        List<Module> modulesLastScan = connectionRepository.findAllModulesByScanTs(lastSyncDate);

        // modules is added first, so when both lists hold the same module id, the instance from
        // modules is the one kept.
        moduleSet.addAll(modules);
        moduleSet.addAll(modulesLastScan);

        for (Module module : moduleSet) {
            if (zoneMap.containsKey(module.getZone().getId())) {
                ZoneEntity zone = zoneMap.get(module.getZone().getId());
                if (zone.getModules() == null) {
                    zone.setModules(new ArrayList<>());
                }
                // When the module's rack is not already in the tree, it is loaded and added to
                // this zone, so the rack is written alongside the module.
                if (module.getRack() != null) {
                    Rack r = null;
                    if (!rackMap.containsKey(module.getRack().getId())) {
                        Optional<Rack> optional = rackRepository.findById(module.getRack().getId());
                        if (optional.isPresent()) {
                            r = optional.get();

                            rackMap.put(r.getId(), r);

                            if (zone.getRacks() == null) {
                                zone.setRacks(new ArrayList<>());
                            }
                            zone.getRacks().add(r);
                        }
                    }
                }
                zone.getModules().add(module);
            } else {
                Optional<ZoneEntity> optional = zoneRepository.findById(module.getZone().getId());
                if (optional.isPresent()) {
                    ZoneEntity z = optional.get();
                    z.setModules(new ArrayList<>());
                    z.getModules().add(module);
                    zoneMap.put(z.getId(), z);
                    if (module.getRack() != null) {
                        Rack r = null;
                        if (!rackMap.containsKey(module.getRack().getId())) {
                            Optional<Rack> optional1 = rackRepository.findById(module.getRack().getId());
                            if (optional1.isPresent()) {
                                r = optional1.get();

                                rackMap.put(r.getId(), r);

                                if (z.getRacks() == null) {
                                    z.setRacks(new ArrayList<>());
                                }
                                z.getRacks().add(r);
                            }
                        }
                    }
                }
            }
        }

        for (ZoneEntity zone : zoneMap.values()) {
            // Zones are linked into sites the same way, and an unchanged site is loaded by id when
            // needed.
            if (siteMap.containsKey(zone.getSite().getId())) {
                Site site = siteMap.get(zone.getSite().getId());
                if (site.getZones() == null) {
                    site.setZones(new ArrayList<>());
                }
                site.getZones().add(zone);
            } else {
                Optional<Site> optional = siteRepository.findById(zone.getSite().getId());
                if (optional.isPresent()) {
                    Site site = optional.get();
                    site.setZones(new ArrayList<>());
                    site.getZones().add(zone);

                    siteMap.put(site.getId(), site);
                }
            }
        }

        SZRMData data = new SZRMData();
        // JavaTimeModule lets Jackson write the java.time fields.
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

        data.setSites(siteMap.values().stream().toList());
        data.setDeletedReferences(getDeletedReferences(lastSyncDate));
        mapper.writeValue(new File(AppConfig.getAppConfig().getSyncFileDirectory() + "/" + SynchronizeController.getSzrmFilename()), data);

        logger.debug("Synchronization site : {}", data.getSites());
    }

    /**
     * The module references load first because loadConnections maps module ids through them.
     */
    public void syncTheData(String moduleRef, String connection, UUID clientId) throws SQLException {
        loadTempModuleRef(moduleRef);
        loadConnections(connection);
    }

    /**
     * A client with no SyncTable row gets the current time, so its connection delta, which selects
     * changets after this time, is empty.
     */
    public ZonedDateTime getLastSyncDate(UUID clientId) {
        SyncTable syncTable = syncTableRepository.findByClientId(clientId);
        if (syncTable == null) {
            return ZonedDateTime.now(ZoneId.of("GMT"));
        }
        return syncTable.getLastSync();
    }

    /**
     * Creates the SyncTable row on a client's first sync and sets lastSync to the current GMT
     * time.
     */
    public void setLastSyncDate(UUID clientId) {
        SyncTable syncTable = syncTableRepository.findByClientId(clientId);
        if (syncTable == null) {
            syncTable = new SyncTable();
            syncTable.setClientId(clientId);
        }
        logger.info("Synch complete sync id : {} - updated lastsync to {}", syncId, ZonedDateTime.now(ZoneId.of("GMT")));
        syncTable.setLastSync(ZonedDateTime.now(ZoneId.of("GMT")));
        syncTableRepository.save(syncTable);
    }

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }


    /**
     * Ascending order limited to one result gives the earliest lastSync among all clients, which
     * is passed to cleanUpOldRecords.
     */
    public void cleanUpDeletedReferences() {
        Query q = (Query) em.createQuery("Select st.lastSync from SyncTable st order by st.lastSync");
        q.setMaxResults(1);
        ZonedDateTime oldestLastSync = (ZonedDateTime) q.getSingleResult();

        if (oldestLastSync != null) {
           deletedReferenceRepository.cleanUpOldRecords(oldestLastSync);
        }
    }
}
