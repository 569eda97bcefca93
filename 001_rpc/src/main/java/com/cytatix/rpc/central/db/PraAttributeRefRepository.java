/*
 * Spring Data repository for PraAttributeRef rows: it returns all of them sorted by attributeId
 * ascending, or one looked up by its attributeId.
 */
package com.cytatix.rpc.central.db;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface PraAttributeRefRepository extends CrudRepository<PraAttributeRef, Long> {

    @Query("Select pra from PraAttributeRef pra order by pra.attributeId")
    List<PraAttributeRef> findAllOrderByAttributeId();

    PraAttributeRef findByAttributeId(Long attributeId);

}
