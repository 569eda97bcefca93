/*
 * Supplies DeliverableEntity as the entity class that the inherited CacheDAO operations work on.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.DeliverableEntity;

public class DeliverableDAO extends CacheDAO<DeliverableEntity> {

    @Override
    protected Class<DeliverableEntity> getEntityClass() {
        return DeliverableEntity.class;
    }
}
