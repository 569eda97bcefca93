/*
 * Builds a single SessionFactory on first use and hands that same factory to every caller.
 */
package com.zalvotor.core.module.storage.db;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The one session factory, built on first use from hibernate.cfg.xml on the class path.
 */
public final class HibernateUtil {

    private static SessionFactory sessionFactory;

    private HibernateUtil() {
    }

    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            // If building throws, the field stays null and the next call tries again.
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory;
    }
}
