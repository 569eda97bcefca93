/*
 * Repository for staged connections with one bulk update that remaps their module ids.
 */
package com.cytatix.rpc.central.tempdb;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TempConnRepository extends CrudRepository<TempConn, Long> {
    /**
     * Each TempConn takes the dstModuleId of the TempModuleRef whose srcModuleId equals its
     * module_id, or null if none matches, so setDstModuleIds should run first.
     */
    @Transactional
    @Modifying
    @Query("Update TempConn t set t.module_id = (select tm.dstModuleId from TempModuleRef tm where tm.srcModuleId = t.module_id)")
    void updateAllModuleIds();
}
