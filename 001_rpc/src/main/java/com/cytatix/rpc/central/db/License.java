/*
 * Persisted licence row tied to a hostId and a licenseKey, with the holder's name and email. The
 * state flags are Boolean objects, so each can be null as well as true or false. isCanSync folds
 * null into false, while getActivated and getExpired return the raw value and callers must handle
 * null themselves.
 */
package com.cytatix.rpc.central.db;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;
import java.util.UUID;

/**
 * The licence a client host connected with. Only a host whose row has canSync set may
 * synchronize; a null canSync counts as false.
 */
@Entity
public class License {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private UUID licenseKey;

    private String hostId;

    private String firstName;

    private String lastName;

    private String email;

    // "free", "pro" or "pro+"
    private String licenseType;

    /**
     * Nothing here compares this date with anything; expired is a separate stored flag, so it does
     * not follow expiryDate on its own.
     */
    private Date expiryDate;

    private Date dateActivated;

    /**
     * setActivated takes a primitive, so once set through it the field is never null again; rows
     * loaded with no value still read as null.
     */
    private Boolean activated;

    private Boolean expired;

    private Boolean canSync;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(UUID licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getDateActivated() {
        return dateActivated;
    }

    public void setDateActivated(Date dateActivated) {
        this.dateActivated = dateActivated;
    }

    public Boolean getActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public Boolean getExpired() {
        return expired;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public boolean isCanSync() {
        // Boolean.TRUE.equals avoids unboxing, which would throw a NullPointerException on null:
        // null gives false, FALSE gives false and TRUE gives true.
        return Boolean.TRUE.equals(canSync);
    }

    public void setCanSync(Boolean canSync) {
        this.canSync = canSync;
    }
}
