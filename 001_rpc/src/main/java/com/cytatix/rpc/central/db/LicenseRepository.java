/*
 * Spring Data repository for License rows, found by UUID license key or by host id. It also counts
 * all licenses and counts those whose canSync flag is true.
 */
package com.cytatix.rpc.central.db;

import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface LicenseRepository extends CrudRepository<License, Long> {
    License findByLicenseKey(UUID licenseKey);

    License findByHostId(String hostId);

    @Query("Select count(*) from License")
    Integer countAllLicense();

    @Query("Select count(*) from License l where l.canSync = true")
    Integer countAllCanSync();
}
