/*
 * Spring Data repository for Role rows, adding a lookup of a single role by its name.
 */
package com.cytatix.rpc.central.authentication;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

@Component
public interface RoleRepository extends CrudRepository<Role, Long> {
    Role findByName(String role);
}
