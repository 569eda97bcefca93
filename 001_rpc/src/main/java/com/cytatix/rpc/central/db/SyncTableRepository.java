/*
 * Spring Data repository for SyncTable rows, looked up by client UUID.
 */
package com.cytatix.rpc.central.db;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface SyncTableRepository extends CrudRepository<SyncTable, Long> {
    SyncTable findByClientId(UUID clientId);
}
