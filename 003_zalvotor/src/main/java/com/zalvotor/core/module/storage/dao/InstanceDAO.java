/*
 * Binds CacheDAO to InstanceEntity so its inherited operations read and write that entity.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.InstanceEntity;

public class InstanceDAO extends CacheDAO<InstanceEntity> {

    @Override
    protected Class<InstanceEntity> getEntityClass() {
        return InstanceEntity.class;
    }
}
