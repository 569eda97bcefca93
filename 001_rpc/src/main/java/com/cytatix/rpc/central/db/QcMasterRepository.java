/*
 * Spring Data repository for QcMaster rows, looked up by qcNumber.
 */
package com.cytatix.rpc.central.db;

import org.springframework.data.repository.CrudRepository;

public interface QcMasterRepository extends CrudRepository<QcMaster, Long> {

    QcMaster findByQcNumber(String s);

}
