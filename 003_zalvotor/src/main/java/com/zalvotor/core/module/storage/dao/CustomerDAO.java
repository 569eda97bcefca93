/*
 * Ties the generic CacheDAO behaviour to CustomerEntity through the entity class it returns.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.CustomerEntity;

public class CustomerDAO extends CacheDAO<CustomerEntity> {

    @Override
    protected Class<CustomerEntity> getEntityClass() {
        return CustomerEntity.class;
    }
}
