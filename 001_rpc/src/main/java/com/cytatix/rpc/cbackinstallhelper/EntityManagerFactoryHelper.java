/*
 * Builds JPA entity manager factories for the unit "persistence-unit" from DataSourceHelper's
 * Derby settings, overriding the JDBC properties on each call. getEntityManager caches one factory
 * for reuse. createDatabase and updateDatabase each open a factory with a schema-generation
 * action, create and close one EntityManager, then close the factory. updateDatabase first drops
 * the constraints and indexes of four tables through DbQuery, with generation turned off. Only
 * then does it run the update action.
 */
package com.cytatix.rpc.cbackinstallhelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityManagerFactoryHelper {
	private static final Logger logger = LoggerFactory.getLogger(EntityManagerFactoryHelper.class);
    private static EntityManagerFactory emf = null;
    private static String passwd;

    private EntityManagerFactoryHelper() {
    }

    private static void setEntityManagerFactory(String dbPassword) {
    	Map<String, String> map = new HashMap<>();
        map.put("jakarta.persistence.jdbc.user", DataSourceHelper.getHikariConfig().getUsername());
        map.put("jakarta.persistence.jdbc.password", dbPassword);
        map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
        map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl());
		emf = Persistence.createEntityManagerFactory("persistence-unit", map);
    }

    public static EntityManager getEntityManager(String dbPassword) {
        if (emf == null) {
            // The password given on the first call builds the cached factory; later calls reuse it
            // whatever password they pass.
            setEntityManagerFactory(dbPassword);
        }
        return emf.createEntityManager();
    }

    public static void createDatabase(String dbPassword) {
        logger.info("Creating Database");
    	Map<String, String> map = new HashMap<>();
        map.put("jakarta.persistence.jdbc.password", dbPassword);
        map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
        map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl()+";create=true");
        // "create" asks the provider to generate tables from the unit's entities when the factory
        // opens.
        map.put("jakarta.persistence.schema-generation.database.action", "create");
        EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("persistence-unit", map);
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        entityManager.close();
        entityManagerFactory.close();
    }

    public static void updateDatabase(String dbPassword){
        // Runs first, so the update pass meets the four tables with their old constraints and
        // indexes already removed.
        updateIndexes(dbPassword);
        logger.info("Updating Database");
        Map<String, String> map = new HashMap<>();
        map.put("jakarta.persistence.jdbc.user", DataSourceHelper.getHikariConfig().getUsername());
        map.put("jakarta.persistence.jdbc.password", dbPassword);
        map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
        map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl());
        map.put("jakarta.persistence.schema-generation.database.action", "update");
        EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("persistence-unit", map);
		EntityManager entityManager = entityManagerFactory.createEntityManager();
	    entityManager.close();
        entityManagerFactory.close();
    }

    // Drop constraints and indexes of the existing tables before the schema update
    private static void updateIndexes(String dbPassword) {
    	Map<String, String> map = new HashMap<>();
        map.put("jakarta.persistence.jdbc.user", DataSourceHelper.getHikariConfig().getUsername());
        map.put("jakarta.persistence.jdbc.password", dbPassword);
        map.put("jakarta.persistence.jdbc.driver", DataSourceHelper.getHikariConfig().getDriverClassName());
        map.put("jakarta.persistence.jdbc.url", DataSourceHelper.getHikariConfig().getJdbcUrl());
        // With action "none", opening this factory changes no schema; it only supplies the
        // EntityManager for the drops.
        map.put("jakarta.persistence.schema-generation.database.action", "none");
        EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("persistence-unit", map);
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		logger.info("Updating indexes");
	    DbQuery dbQuery = new DbQuery();
        // Tables go in the order site, zone, rack, module; for each, constraints are dropped
        // before its remaining indexes.
        dbQuery.deleteConstraints("site", entityManager);
        dbQuery.deleteTableIndexes("site", entityManager);

        dbQuery.deleteConstraints("zone", entityManager);
        dbQuery.deleteTableIndexes("zone", entityManager);

        dbQuery.deleteConstraints("rack", entityManager);
        dbQuery.deleteTableIndexes("rack", entityManager);

        dbQuery.deleteConstraints("module", entityManager);
        dbQuery.deleteTableIndexes("module", entityManager);
        
	    entityManager.close();
    }

}
