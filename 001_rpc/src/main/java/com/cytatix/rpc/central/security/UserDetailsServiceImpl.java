/*
 * Supplies Spring Security with a user record for a login name, matching the e-mail
 * case-insensitively through the repository's lower-case lookup. The found User is wrapped in a
 * UserDetailsImpl that is also handed both role repositories. The DaoAuthenticationProvider built
 * in WebSecurityConfig calls this service first and checks the password afterwards.
 */
package com.cytatix.rpc.central.security;

import com.cytatix.rpc.central.authentication.RoleRepository;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;
import com.cytatix.rpc.central.authentication.UserRoleRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class UserDetailsServiceImpl implements UserDetailsService {
    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final UserRoleRepository userRoleRepository;

    @Autowired
    private UserDetailsServiceImpl(UserRepository userRepository, RoleRepository roleRepository, UserRoleRepository userRoleRepository) {
        this.userRepository = userRepository;
        this.roleRepository = roleRepository;
        this.userRoleRepository = userRoleRepository;
    }

    @Override
    public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
        User user  = userRepository.findByLowerCaseEmail(email.toLowerCase());
        // A missing user becomes UsernameNotFoundException, which DaoAuthenticationProvider by
        // default reports as bad credentials, so the caller cannot tell an unknown name from a
        // wrong password.
        if(user == null){
            throw new UsernameNotFoundException("Could not find user");
        }

        return new UserDetailsImpl(user,roleRepository,userRoleRepository);
    }
}
