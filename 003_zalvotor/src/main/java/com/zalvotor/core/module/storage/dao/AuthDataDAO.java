/*
 * Keeps authentication data as a single stored row. addOrUpdate merges an entity with a positive
 * id; otherwise it copies the entity's fields onto the first stored row, or saves the entity when
 * no row exists.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.module.storage.db.GenericHibernateDAO;

import java.util.List;

public class AuthDataDAO extends GenericHibernateDAO<AuthDataEntity, Long> {

    @Override
    protected Class<AuthDataEntity> getEntityClass() {
        return AuthDataEntity.class;
    }

    @Override
    public AuthDataEntity addOrUpdate(AuthDataEntity object, boolean getObject) {
        if (object.getId() > 0) {
            AuthDataEntity merged = getSession().merge(object);
            if (getObject) {
                return findById(merged.getId());
            }
        } else {
            // Only the first row returned by findAll is reused, so repeated saves without an id
            // update that row instead of inserting another.
            List<AuthDataEntity> list = findAll();
            if (list == null || list.isEmpty()) {
                return save(object, getObject);
            }
            AuthDataEntity res = list.get(0);
            res.setUserId(object.getUserId());
            res.setAccessHash(object.getAccessHash());
            res.setLastName(object.getLastName());
            res.setFirstName(object.getFirstName());
            res.setContactInfo(object.getContactInfo());
            res.setToken(object.getToken());
            res.setAuthState(object.getAuthState());
            AuthDataEntity merged = getSession().merge(res);
            if (getObject) {
                return findById(merged.getId());
            }
        }
        // Reached after a merge when getObject is false, so the caller gets null.
        return null;
    }
}
