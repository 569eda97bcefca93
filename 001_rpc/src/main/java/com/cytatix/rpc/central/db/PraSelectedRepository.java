/*
 * Spring Data repository for PraSelected rows, which link a User to a PraAttributeRef. It lists a
 * user's selections, fetches one user-attribute pairing, or deletes all of a user's selections in
 * a transaction.
 */
package com.cytatix.rpc.central.db;

import com.cytatix.rpc.central.authentication.User;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PraSelectedRepository extends CrudRepository<PraSelected, Long> {

    List<PraSelected> findByUser(User user);

    PraSelected findByUserAndPraAttribute(User user, PraAttributeRef praAttributeRef);

    /**
     * Groups the selections of all users by the referenced attribute's attributeId.
     */
    @Query("Select distinct p from PraSelected p group by p.praAttribute.attributeId")
    List<PraSelected> findByDistinctPraAttribute();

    @Transactional
    void deleteByUser(User user);
}
