/*
 * Points the inherited CacheDAO operations at CountryEntity by returning that entity class.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.CountryEntity;

public class CountryDAO extends CacheDAO<CountryEntity> {

    @Override
    protected Class<CountryEntity> getEntityClass() {
        return CountryEntity.class;
    }
}
