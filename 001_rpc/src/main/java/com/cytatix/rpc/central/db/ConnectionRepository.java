/*
 * Spring Data repository for Connection rows under the entity name Conn. It has derived finders by
 * module, face, port number, barcode and cIndex, plus JPQL and native queries for counts, bulk
 * deletes, modules scanned after a time and barcode prefixes.
 */
package com.cytatix.rpc.central.db;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ConnectionRepository extends CrudRepository<Connection, Long> {

    List<Connection> findAllByModule(Module module);

    List<Connection> findBycIndexAndBarcode(Integer cIndex, String barcode);

    Connection findByModuleAndFaceAndPortNumber(Module module, Integer face, Long portNumber);

    List<Connection> findByBarcode(String barcode);

    List<Connection> findByModuleAndFace(Module module, Integer face);

    List<Connection> findByModuleAndPortNumber(Module module, Long portNumber);

    /**
     * Native SQL, so it names the physical table and columns. The arguments go in the order module
     * id, port number, face.
     */
    @Query(value = "Select c.* from Conn c where c.module_id = :moduleId and c.port_number = :portNumber and c.face = :face", nativeQuery = true)
    Connection findByPortId(Long moduleId, Long portNumber, Integer face);

    @Query("Select c from Conn c where c.module in :ids")
    List<Connection> fetchConnectionsByModules(@Param("ids") List<Module> ids);

    /**
     * Returns the connection with the highest id, or null when the table is empty.
     */
    Connection getFirstByOrderByIdDesc();

    List<Connection> findByBarcodeStartsWith(String prefix);

    Long countAllByModule(Module module);

    /**
     * A derived delete loads the matching rows and removes them one by one, which is why it needs
     * a transaction.
     */
    @Transactional
    void deleteByModule(Module module);

    @Transactional
    void deleteByBarcode(String barcode);

    /**
     * Counts only rows whose barcode is not empty, so connections still holding the default empty
     * barcode are excluded.
     */
    @Query("select count(*) from Conn where barcode != ''")
    Integer countConnections();

    /**
     * Each module appears once even when several of its connections were scanned after the
     * timestamp. The comparison is strict, so a scan exactly at the timestamp is left out.
     */
    @Query("Select distinct c.module from Conn c where c.scanTS > :timestamp")
    List<Module> findAllModulesByScanTs(ZonedDateTime timestamp);

    /**
     * Returns the distinct first eight characters of each non-empty barcode for the given module
     * ids; a barcode ABCDEFGH123456 gives the entry ABCDEFGH.
     */
    @Query(value = "select distinct substr(c.barcode,1,8) from Conn c where c.module_id in :ids and c.barcode != ''", nativeQuery = true)
    List<String> findAllBarcodesByIds(@Param("ids") List<Long> ids);

    /**
     * Counts every connection of those modules, including rows with an empty barcode, unlike
     * countConnections.
     */
    @Query("select count(c) from Conn c where c.module.id in :moduleIds")
    Integer countConnectionsByModuleIds(@Param("moduleIds") List<Long> ids);
}
