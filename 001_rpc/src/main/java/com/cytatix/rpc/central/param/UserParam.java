/*
 * Carries the fields of a user-creation request: identity, password, an optional expiration, the
 * enabled and locked flags, and role names. The two flags are primitives, so a body that leaves
 * them out reads as false, while the object fields, roles and expiration among them, stay null
 * when absent.
 */
package com.cytatix.rpc.central.param;

import java.util.Date;
import java.util.List;

/**
 * Request body of a user creation.
 */
public class UserParam {
    private String email;
    private String firstName;
    private String lastName;
    private String password;
    /**
     * May be null; the account tests create users with no expiration, and those users can log in.
     */
    private Date expiration;
    private boolean enabled;
    private boolean locked;
    /**
     * Role names as plain strings; the account tests show that an unknown name such as owner makes
     * the creation fail.
     */
    private List<String> roles;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
