/*
 * Spring bean that holds the injected JPA EntityManager and exposes it, and itself through a
 * static instance, to code that cannot use injection.
 */
package com.cytatix.rpc.central.util;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;

@Component
@Repository
public class EntityManagerF {
	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Assigned in the constructor; null until Spring creates the bean.
	 */
	private static EntityManagerF instance = null;
	
	@Autowired
	protected EntityManagerF(EntityManager entityManager) {
		this.entityManager = entityManager;
		instance = this;
	}
	
	public static EntityManagerF getInstance() {
		return instance;
	}
	
	public EntityManager getEntityManager() {
		return entityManager;
	}	
}
