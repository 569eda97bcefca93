/*
 * Spring Data repository over DeletedReference records, each of which has a referenceType and a
 * dateModified. It lists them all, lists them by type, or lists those modified after a sync time,
 * and it purges those older than a cutoff.
 */
package com.cytatix.rpc.central.db;

import com.cytatix.rpc.central.enums.ReferenceType;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DeletedReferenceRepository extends CrudRepository<DeletedReference, Long> {

    @Query("select d from DeletedReference d order by d.referenceType")
    List<DeletedReference> getAllDeletedReferences();

    List<DeletedReference> findByReferenceType(ReferenceType moduleRef);

    /**
     * Sorted by referenceType in descending order, the reverse of the order
     * getAllDeletedReferences uses.
     */
    @Query("select d from DeletedReference d where d.dateModified > :lastSync order by d.referenceType desc")
    List<DeletedReference> findSinceLastSync(ZonedDateTime lastSync);

    @Transactional
    @Modifying
    @Query("delete from DeletedReference d where d.dateModified < :lastSync")
    void cleanUpOldRecords(ZonedDateTime lastSync);

}
