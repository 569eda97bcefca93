/*
 * Gives CacheDAO the MemberEntity class that its inherited operations query and persist.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.MemberEntity;

public class MemberDAO extends CacheDAO<MemberEntity> {

    @Override
    protected Class<MemberEntity> getEntityClass() {
        return MemberEntity.class;
    }
}
