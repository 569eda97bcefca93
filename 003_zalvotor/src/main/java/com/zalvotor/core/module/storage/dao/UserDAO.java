/*
 * Saves or updates users matched by their userId property. addOrUpdate merges an entity with a
 * positive id; otherwise it updates the first row sharing the entity's userId, or saves the entity
 * as new when no row matches.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.UserEntity;
import com.zalvotor.core.module.storage.db.GenericHibernateDAO;

import java.util.List;

public class UserDAO extends GenericHibernateDAO<UserEntity, Long> {

    @Override
    protected Class<UserEntity> getEntityClass() {
        return UserEntity.class;
    }

    @Override
    public UserEntity addOrUpdate(UserEntity object, boolean getObject) {
        if (object.getId() > 0) {
            UserEntity merged = getSession().merge(object);
            if (getObject) {
                return findById(merged.getId());
            }
        } else {
            // The match is on userId rather than id, so a caller without the database id still
            // updates the existing user.
            List<UserEntity> list = findAllByProperty("userId", object.getUserId());
            if (list == null || list.isEmpty()) {
                return save(object, getObject);
            }
            UserEntity res = list.get(0);
            // Only rid, names, contact info and password are copied, and the stored row's other
            // fields keep their values.
            res.setRid(object.getRid());
            res.setFirstName(object.getFirstName());
            res.setLastName(object.getLastName());
            res.setContactInfo(object.getContactInfo());
            res.setPassword(object.getPassword());
            UserEntity merged = getSession().merge(res);
            if (getObject) {
                return findById(merged.getId());
            }
        }
        return null;
    }
}
