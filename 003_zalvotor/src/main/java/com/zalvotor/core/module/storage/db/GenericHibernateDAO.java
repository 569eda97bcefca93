/*
 * Runs the GenericDAO calls on whatever session setSession stored last. Every method needs that
 * session to be open, and the caller handles transactions and closing.
 */
package com.zalvotor.core.module.storage.db;

import org.hibernate.Session;

import java.io.Serializable;
import java.util.List;

/**
 * GenericDAO on a Hibernate session that the caller sets and whose transaction it runs.
 */
public abstract class GenericHibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {

    private Session session;

    protected abstract Class<T> getEntityClass();

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public T findById(ID id) {
        return session.get(getEntityClass(), id);
    }

    @Override
    public List<T> findAll() {
        return session.createQuery("from " + getEntityClass().getName(), getEntityClass()).list();
    }

    @Override
    public List<T> findAllByProperty(String propertyName, Object value) {
        // propertyName goes into the query text and must be an attribute of the entity; only the
        // value is bound as a parameter.
        return session.createQuery("from " + getEntityClass().getName() + " where " + propertyName + " = :value",
                getEntityClass()).setParameter("value", value).list();
    }

    @Override
    public T addOrUpdate(T object, boolean getObject) {
        // merge returns the managed copy; the object passed in stays detached.
        T merged = session.merge(object);
        return getObject ? merged : null;
    }

    @Override
    public T save(T object, boolean getObject) {
        session.persist(object);
        return getObject ? object : null;
    }

    @Override
    public void delete(T object) {
        // Merging first lets a detached object be removed.
        session.remove(session.merge(object));
    }
}
