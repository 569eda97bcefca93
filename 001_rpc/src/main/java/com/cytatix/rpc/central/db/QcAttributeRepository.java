/*
 * Spring Data repository for the QcAttribute rows that belong to a QcMaster. It lists them,
 * fetches one by attribute id with or without a name, or deletes all of a master's attributes in
 * one transaction.
 */
package com.cytatix.rpc.central.db;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface QcAttributeRepository extends CrudRepository<QcAttribute, Long> {
    List<QcAttribute> findAllByQcMaster(QcMaster qualityCheck);

    QcAttribute findByQcMasterAndAttributeIdAndName(QcMaster qualityCheck, Long qcAttributeId, String name);

    QcAttribute findByQcMasterAndAttributeId(QcMaster qualityCheck, Long qualityCheckAttId);

    @Transactional
    void deleteByQcMaster(QcMaster qcMaster);
}
