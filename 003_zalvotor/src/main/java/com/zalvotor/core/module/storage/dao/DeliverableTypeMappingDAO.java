/*
 * Returns DeliverableTypeMappingEntity as the entity class, so all operations inherited from
 * CacheDAO apply to that entity.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.DeliverableTypeMappingEntity;

public class DeliverableTypeMappingDAO extends CacheDAO<DeliverableTypeMappingEntity> {

    @Override
    protected Class<DeliverableTypeMappingEntity> getEntityClass() {
        return DeliverableTypeMappingEntity.class;
    }
}
