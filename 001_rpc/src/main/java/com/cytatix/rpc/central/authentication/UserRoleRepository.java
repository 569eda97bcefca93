/*
 * Spring Data repository for the UserRole rows that link users to roles: it lists a user's roles,
 * fetches one user-role pairing, or deletes every pairing of a user.
 */
package com.cytatix.rpc.central.authentication;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public interface UserRoleRepository extends CrudRepository<UserRole, Long> {
    List<UserRole> findByUser(User user);
    UserRole findByUserAndRole(User user, Role role);

    /**
     * A derived delete must run inside a transaction, so it carries its own annotation.
     */
    @Transactional
    void deleteByUser(User user);
}
