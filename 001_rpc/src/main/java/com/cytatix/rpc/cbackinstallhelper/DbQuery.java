/*
 * Runs Derby system-catalog queries through an EntityManager that the caller supplies. It lists
 * tables and columns, tests whether a table exists, and drops a table's constraints and indexes.
 * The lookup methods close the EntityManager they are given, so it cannot be used after them. The
 * two drop methods each run one transaction on it and leave it open.
 */
package com.cytatix.rpc.cbackinstallhelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbQuery {
    private static final Logger logger = LoggerFactory.getLogger(DbQuery.class);

    // Drop all indexes on the table
    public void deleteTableIndexes(String tableName, EntityManager em) {
    	logger.info("Before deleting table indices on table : {}", tableName);
        // The inner select finds the table's id by exact name, and the outer one keeps only
        // conglomerates flagged as indexes.
        String strQ = "Select c.CONGLOMERATENAME from sys.SYSCONGLOMERATES c where c.isindex = true and c.tableid = (select s.tableid from sys.SYSTABLES s where s.tablename = :tabName)";
        Query query = em.createNativeQuery(strQ);
        query.setParameter("tabName",tableName);
        List<String> list2 = query.getResultList();
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        // All drops share the one transaction committed below; a drop that throws is logged at
        // warn level and the loop moves on to the next name.
        for (String name : list2){
            try {
                // A name containing a hyphen is quoted as a delimited identifier, and any other
                // goes in bare: a-b becomes drop index "a-b", while ab becomes drop index ab.
                if (name.contains("-"))
                    strQ = "drop index \""+ name+"\"";
                else
                    strQ = "drop index "+ name;
                query = em.createNativeQuery(strQ);
                query.executeUpdate();
            } catch (Exception e) {
				logger.warn(e.getMessage());
            }
        }
        tx.commit();
        logger.info("After deleting indices");
    }

    //Get columns from table
    public List<String> getTableColumns(String tableName, EntityManager em) {
        String strQ = "Select COLUMNNAME from sys.SYSCOLUMNS where referenceid = (select tableid from sys.SYSTABLES where tablename = :tabName )";
           Query query = em.createNativeQuery(strQ);
           query.setParameter("tabName",tableName);
           logger.info("before creating query the query");
           List<String> cols = query.getResultList();
           logger.info("After running the query");
           // Closes the caller's EntityManager before returning the list.
           em.close();
           return cols;
    }

    public boolean isTableExist(String tableName, EntityManager em) {
        boolean isExist = false;
            try {
                String strQ = "select tablename from sys.SYSTABLES where tablename = :tabName";
                Query query = em.createNativeQuery(strQ);
                query.setParameter("tabName",tableName);
                // When no row matches, getSingleResult throws NoResultException, which the catch
                // below turns into false.
                Object result = query.getSingleResult();
                em.close();
                if (result != null) {
                    isExist = true;
                }
            } catch (NoResultException e) {
                isExist = false;
            }
        return isExist;
    }

    public List<String> getTableNames(String password, EntityManager em) {
        // The query has no filter, so every row of the table catalog comes back.
        String strQ = "Select TABLENAME from sys.SYSTABLES";
        
		Query query = em.createNativeQuery(strQ);
		logger.info("before creating query the query");
		List<String> cols = query.getResultList();
		logger.info("After running the query");
		em.close();
		return cols;
    }
    
    public void deleteConstraints(String tableName, EntityManager em) {
    	 
    	// Each row holds the name and the type, but only the name, objs[0], is used below.
    	String strQ = "Select constraintname, type from sys.sysconstraints where tableid = (Select tableid from sys.SYSTABLES where tablename = :tableName)";
         Query query = em.createNativeQuery(strQ);
         query.setParameter("tableName",tableName);
         List<Object[]> list = query.getResultList();
         EntityTransaction tx = em.getTransaction();
         tx.begin();
         for (Object[] objs : list){
             try {
                 // The constraint name is always quoted, while the table name is inserted exactly
                 // as passed.
                 strQ = "alter table "+ tableName+ " drop CONSTRAINT \""+ objs[0] +"\"";
                 query = em.createNativeQuery(strQ);
                 query.executeUpdate();
             } catch (Exception e) {
                 logger.warn(e.getMessage());
             }
         }
         tx.commit();
     }
}
