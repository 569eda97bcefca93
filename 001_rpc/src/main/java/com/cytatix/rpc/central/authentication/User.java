/*
 * Persisted account row, read and written through field accessors; only the constructor and
 * setEmail hold logic. The constructor routes the email through setEmail so lowerCaseEmail is
 * derived at creation, stamps a random uuid and dateCreated, and enables the account, leaving
 * locked and expired false and lastLogin and expiration null. Roles are not a column: they stay
 * null until a caller fills them.
 */
package com.cytatix.rpc.central.authentication;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Application user. USER is a reserved word in Derby, so the table is named users. Login looks the
 * user up by lowerCaseEmail, which setEmail keeps in step with the email.
 */
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private UUID uuid;

    private String email;

    /**
     * Derived copy of email used for case-insensitive lookup; for example "JDoe" is stored here as
     * "jdoe".
     */
    private String lowerCaseEmail;

    private String firstName;

    private String lastName;

    // BCrypt hash, never sent in JSON.
    @JsonIgnore
    private String password;

    private Date expiration;

    private Date dateCreated;

    private Date lastLogin;

    /**
     * Primitive booleans default to false, so a user built with the no-arg constructor starts
     * disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    private boolean locked;

    private boolean expired;

    // Role names, filled by the controllers from the user-role rows.
    @Transient
    private List<String> roles;

    public User() {
    }

    // A new enabled user with a fresh uuid.
    public User(String email, String firstName, String lastName, String password) {
        // Goes through setEmail rather than the field so that lowerCaseEmail is filled too.
        setEmail(email);
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        // A random uuid for each new user; the no-arg constructor, which JPA uses when loading
        // rows, leaves it null.
        this.uuid = UUID.randomUUID();
        this.dateCreated = new Date();
        this.enabled = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        // A null email clears the lowercase copy instead of throwing; toLowerCase uses the JVM
        // default locale.
        this.lowerCaseEmail = email == null ? null : email.toLowerCase();
    }

    public String getLowerCaseEmail() {
        return lowerCaseEmail;
    }

    /**
     * Writes only the lowercase copy; setEmail is the path that keeps both fields in step.
     */
    public void setLowerCaseEmail(String lowerCaseEmail) {
        this.lowerCaseEmail = lowerCaseEmail;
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

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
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

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
