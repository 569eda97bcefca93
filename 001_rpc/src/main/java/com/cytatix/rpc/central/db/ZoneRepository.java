package com.cytatix.rpc.central.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

/** Repository for all {@link ZoneEntity}s. */
public interface ZoneRepository extends CrudRepository<ZoneEntity, Long> {
    /**
     * Retrieve a single Zone by name.
     *
     * @param name The name of the Zone to be retrieved.
     * @param site The {@link Site} of the zone.
     * @return The zone specified.
     */
    ZoneEntity findByNameAndSite(String name, Site site);

    /**
     * Retrieve all Zones associated with the given Site.
     *
     * @param site The Site entity.
     * @return The Zones of the given Site.
     */
    List<ZoneEntity> findAllBySite(Site site);

    /**
     * This returns null when no zone has the given UUID.
     */
    ZoneEntity findByUuid(UUID uuid);

    /**
     * A derived delete loads the matching zones and removes them one by one. It needs a
     * transaction, which this annotation provides when the caller has none.
     */
    @Transactional
    void deleteBySite(Site site);

    /**
     * Return the count of Zones for all Sites.
     *
     * @return The total numbers of Zones.
     */
    @Query("select count(*) from zone")
    Integer countZones();

    /**
     * Find all Zones with date_modified later than the given timestamp.
     *
     * @param dateModified The minimum date_modified to query for modified Zones.
     * @return The Zones modified since the given timestamp.
     */
    @Query("SELECT z FROM zone z WHERE z.dateModified > ?1")
    List<ZoneEntity> findByDateModified(ZonedDateTime dateModified);

    /**
     * Find all Zones with date_sync more recent than the given timestamp.
     *
     * @param dateSync The minimum date_sync to query for modified Zones.
     * @return The Zones synced since the given timestamp.
     */
    @Query("SELECT z FROM zone z WHERE z.dateSync > ?1")
    List<ZoneEntity> findByDateSync(ZonedDateTime dateSync);
}
