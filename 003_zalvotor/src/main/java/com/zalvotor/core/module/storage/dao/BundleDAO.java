/*
 * Binds the CacheDAO base to BundleEntity by supplying its class for inherited operations.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.BundleEntity;

public class BundleDAO extends CacheDAO<BundleEntity> {

    @Override
    protected Class<BundleEntity> getEntityClass() {
        return BundleEntity.class;
    }
}
