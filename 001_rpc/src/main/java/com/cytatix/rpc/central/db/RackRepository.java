/*
 * Spring Data repository for Rack rows. It looks racks up by zone and name or by uuid, lists and
 * bulk-deletes them by zone, counts them all, and fetches racks whose dateModified or dateSync is
 * after a given time.
 */
package com.cytatix.rpc.central.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface RackRepository extends CrudRepository<Rack, Long> {

    Rack findByZoneAndName(ZoneEntity zone, String name);

    List<Rack> findAllByZone(ZoneEntity zone);

    Rack findByUuid(UUID uuid);

    @Transactional
    void deleteByZone(ZoneEntity zone);

    @Query("select count(*) from Rack")
    Integer countRacks();

    /**
     * Strictly later only: a rack stamped exactly at lastSync is left out, and the same holds for
     * findByDateSync.
     */
    @Query("SELECT r FROM Rack r WHERE r.dateModified > ?1")
    List<Rack> findByDateModified(ZonedDateTime lastSync);

    @Query("SELECT r FROM Rack r WHERE r.dateSync > ?1")
    List<Rack> findByDateSync(ZonedDateTime lastSync);
}
