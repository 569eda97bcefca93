/*
 * Adapts a User to Spring Security's UserDetails so the framework can check a login. The
 * constructor resolves the user's role links into authorities once, and the other methods read
 * straight through to the User on each call.
 */
package com.cytatix.rpc.central.security;

import com.cytatix.rpc.central.authentication.RoleRepository;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRole;
import com.cytatix.rpc.central.authentication.UserRoleRepository;
import com.cytatix.rpc.central.util.Expired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Security view of a User. The authorities are the plain role names (admin, user, sync) and the
 * username is the lower-cased email; an expired, locked or disabled user is refused at login.
 */
public class UserDetailsImpl implements UserDetails {

    private final User user;
    /**
     * Filled once by the constructor and returned as is; a user with no role links gets an empty
     * list.
     */
    private final List<GrantedAuthority> authorities = new ArrayList<>();

    public UserDetailsImpl(User user, RoleRepository roleRepository, UserRoleRepository userRoleRepository) {
        this.user = user;
        // Each link's role is looked up again by id; a link whose role is no longer found is
        // skipped rather than raising an error, so the user simply lacks that authority.
        for (UserRole userRole : userRoleRepository.findByUser(user)) {
            roleRepository.findById(userRole.getRole().getId())
                    .ifPresent(role -> authorities.add(new SimpleGrantedAuthority(role.getName())));
        }
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        // The account test logs in with the lower-cased form of a mixed-case email, which matches
        // this name.
        return user.getLowerCaseEmail();
    }

    @Override
    public boolean isAccountNonExpired() {
        return !Expired.isExpired(user.getExpiration());
    }

    @Override
    public boolean isAccountNonLocked() {
        return !user.isLocked();
    }

    @Override
    public boolean isCredentialsNonExpired() {
        // Passwords never expire here; of the four checks, only expiration, the locked flag and
        // the enabled flag can refuse a login.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return user.isEnabled();
    }
}
