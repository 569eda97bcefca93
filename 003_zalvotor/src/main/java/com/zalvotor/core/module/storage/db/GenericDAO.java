package com.zalvotor.core.module.storage.db;

import java.io.Serializable;
import java.util.List;

/**
 * Basic persistence operations for entity type T keyed by ID.
 */
public interface GenericDAO<T, ID extends Serializable> {

    /**
     * Get object by ID
     *
     * @param id ID from the DB
     * @return found object or null
     */
    T findById(ID id);

    /**
     * Method returns list of entities which exists in the dataBase
     *
     * @return list of the all entities
     */
    List<T> findAll();

    /**
     * Get all objects by property name and value.
     *
     * @param propertyName Property name to find
     * @param value Property value to find
     * @return found objects
     */
    List<T> findAllByProperty(String propertyName, Object value);

    /**
     * Method adds new or updates entity in the dataBase
     *
     * @param object entity to insert/update
     * @param getObject true if need to return saved/updated object false
     * otherwise
     * @return object entity saved/updated object or null if getObject is false
     */
    T addOrUpdate(T object, boolean getObject);

    /**
     * Method saves new entity in the dataBase
     *
     * @param object entity to insert
     * @param getObject true if need to return saved object false otherwise
     * @return saved object or null if getObject is false
     */
    T save(T object, boolean getObject);

    /**
     * Method deletes given entity from the dataBase
     *
     * @param object entity to delete
     */
    void delete(T object);

}
