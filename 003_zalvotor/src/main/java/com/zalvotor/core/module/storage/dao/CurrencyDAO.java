/*
 * Specialises CacheDAO for CurrencyEntity, whose class drives every inherited lookup and write.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.CurrencyEntity;

public class CurrencyDAO extends CacheDAO<CurrencyEntity> {

    @Override
    protected Class<CurrencyEntity> getEntityClass() {
        return CurrencyEntity.class;
    }
}
