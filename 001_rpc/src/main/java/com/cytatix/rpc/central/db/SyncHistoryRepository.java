/*
 * Spring Data queries over SyncHistory rows, by id order, by syncId, or by sync end time.
 */
package com.cytatix.rpc.central.db;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface SyncHistoryRepository extends CrudRepository<SyncHistory, Long> {
    // Derived query: limited to the single newest entry
    SyncHistory findTopByOrderByIdDesc();

    SyncHistory findBySyncId(UUID syncId);



    /**
     * Filters on syncEnd despite its name. BETWEEN includes both bounds, and a client that synced
     * twice appears twice.
     */
    @Query("SELECT e.clientId FROM SyncHistory e where e.syncEnd between :yesterday and :today")
    List<UUID> findLastByDatePeriodBetween(ZonedDateTime yesterday, ZonedDateTime today);
}
