/*
 * Makes the CacheDAO base operate on DeliverableTypeEntity by naming that class as its entity
 * type.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.DeliverableTypeEntity;

public class DeliverableTypeDAO extends CacheDAO<DeliverableTypeEntity> {

    @Override
    protected Class<DeliverableTypeEntity> getEntityClass() {
        return DeliverableTypeEntity.class;
    }
}
