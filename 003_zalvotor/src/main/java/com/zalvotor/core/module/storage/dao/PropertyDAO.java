/*
 * Points the inherited CacheDAO operations at PropertyEntity through the class it returns.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.PropertyEntity;

public class PropertyDAO extends CacheDAO<PropertyEntity> {

    @Override
    protected Class<PropertyEntity> getEntityClass() {
        return PropertyEntity.class;
    }
}
