/*
 * Specialises CacheDAO for MembershipEntity by returning that class for the inherited operations.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.MembershipEntity;

public class MembershipDAO extends CacheDAO<MembershipEntity> {

    @Override
    protected Class<MembershipEntity> getEntityClass() {
        return MembershipEntity.class;
    }
}
