/*
 * Spring Data CRUD repository for Setting entities, with lookup by name and a non-null list of
 * all.
 */
package com.cytatix.rpc.central.db;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.NonNull;

public interface SettingRepository extends CrudRepository<Setting, Long> {
    Setting findByName(String name);

    @Override
    @NonNull
    List<Setting> findAll();
}
