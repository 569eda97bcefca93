/*
 * Base for cache DAOs. Each method opens its own session from HibernateUtil, points the inherited
 * DAO at that session where needed, and closes it before returning.
 */
package com.zalvotor.core.module.storage.dao;

import com.zalvotor.core.model.AbstractEntity;
import com.zalvotor.core.module.storage.db.GenericHibernateDAO;
import com.zalvotor.core.module.storage.db.HibernateUtil;
import org.hibernate.Session;
import org.hibernate.Transaction;

import java.util.List;

/**
 * Local copy of one kind of server data; each call runs in its own session and transaction, and
 * saveAll replaces the stored rows with the given list.
 */
public abstract class CacheDAO<E extends AbstractEntity> extends GenericHibernateDAO<E, Long> {

    public List<E> loadAll() {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            setSession(session);
            // The session closes on return, so the entities come back detached.
            return findAll();
        }
    }

    public void saveAll(List<E> list) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            setSession(session);
            Transaction transaction = session.beginTransaction();
            try {
                // Bulk delete of every row of this entity type, so an empty list leaves the table
                // empty.
                session.createMutationQuery("delete from " + getEntityClass().getName()).executeUpdate();
                list.forEach(entity -> save(entity, false));
                transaction.commit();
            } catch (RuntimeException e) {
                // Undoes the delete as well as any inserts, so the old rows stay, then rethrows.
                transaction.rollback();
                throw e;
            }
        }
    }

    public long getMaxUpdatedAt() {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            Long max = session.createQuery("select max(updatedAt) from " + getEntityClass().getName(), Long.class)
                    .uniqueResult();
            // max gives null on an empty table, which becomes 0.
            return max != null ? max : 0L;
        }
    }
}
