/*
 * Spring Data repository for Module rows. It looks modules up by zone, rack, name or uuid,
 * bulk-deletes them by zone, counts them all, and has two incremental queries that return modules
 * whose dateModified or dateSync is after a given time.
 */
package com.cytatix.rpc.central.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ModuleRepository extends CrudRepository<Module, Long> {

    /**
     * Runs the same lookup as findByZoneAndName, with the arguments in the opposite order.
     */
    Module findByNameAndZone(String Name, ZoneEntity z);

    Module findByZoneAndName(ZoneEntity zone, String name);

    Module findByZoneAndRackAndName(ZoneEntity zone, Rack rack, String name);

    List<Module> findAllByZone(ZoneEntity zone);

    List<Module> findAllByRack(Rack rack);

    Module findByUuid(UUID uuid);

    @Transactional
    void deleteByZone(ZoneEntity zone);

    @Query("select count(*) from Module")
    Integer countModules();

    /**
     * Strictly later only: a module stamped exactly at lastSync is not returned.
     */
    @Query("SELECT m FROM Module m WHERE m.dateModified > ?1")
    List<Module> findByDateModified(ZonedDateTime lastSync);

    @Query("SELECT m FROM Module m WHERE m.dateSync > ?1")
    List<Module> findByDateSync(ZonedDateTime lastSync);
}
