package com.cytatix.rpc.central.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/** Repository for all {@link Site}s. */
public interface SiteRepository extends CrudRepository<Site, Long> {
    /**
     * Retrieve a single Site by the site's name.
     *
     * @param name The name of the Site to be retrieved.
     * @return The Site with the given name.
     */
    Site findByName(String name);

    /**
     * This returns null when no Site has the given UUID.
     */
    Site findByUuid(UUID uuid);

    /**
     * Return the count of all Sites.
     *
     * @return The total number of Sites.
     */
    @Query("select count(*) from site")
    Integer countSites();

    /**
     * Find all Sites with date_modified later than the given timestamp.
     *
     * @param dateModified The minimum date_modified to query for modified Sites.
     * @return The Sites modified since the given timestamp.
     */
    @Query("SELECT s FROM site s WHERE s.dateModified > ?1")
    List<Site> findByDateModified(ZonedDateTime dateModified);

    /**
     * Find all Sites with date_sync more recent than the given timestamp.
     *
     * @param dateSync The minimum date_sync to query for modified Sites.
     * @return The Sites synced since the given timestamp.
     */
    @Query("SELECT s FROM site s WHERE s.dateSync > ?1")
    List<Site> findByDateSync(ZonedDateTime dateSync);
}
