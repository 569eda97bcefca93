/*
 * Repository that resolves destination module ids in bulk and counts refs still unresolved.
 */
package com.cytatix.rpc.central.tempdb;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TempModuleRefRepository extends CrudRepository<TempModuleRef, Long> {

    /**
     * Each ref takes the id of the Module with the same uuid, or null when no Module has it.
     */
    @Transactional
    @Modifying
    @Query("Update TempModuleRef t set t.dstModuleId = (select m.id from Module m where m.uuid = t.uuid)")
    void setDstModuleIds();

    /**
     * A nonzero result after setDstModuleIds means some UUIDs matched no Module.
     */
    @Query("select count(tm) from TempModuleRef tm where tm.dstModuleId is null")
    long getCountOfNullModuleIds();
}
