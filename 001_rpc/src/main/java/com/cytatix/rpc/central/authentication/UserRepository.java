/*
 * Spring Data repository for User rows, with a derived lookup of one user by its lowerCaseEmail
 * property.
 */
package com.cytatix.rpc.central.authentication;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

@Component
public interface UserRepository extends CrudRepository<User, Long> {
    User findByLowerCaseEmail(String email);
}
