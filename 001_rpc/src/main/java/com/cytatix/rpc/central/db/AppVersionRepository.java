/*
 * Spring Data repository with only the inherited CRUD operations on AppVersion rows.
 */
package com.cytatix.rpc.central.db;

import org.springframework.data.repository.CrudRepository;

public interface AppVersionRepository extends CrudRepository<AppVersion, Long> {

}
