/*
 * Persists the authentication data for one user, built from an AuthData DTO, with an eagerly
 * loaded one-to-one link to a UserEntity. tmpCode and copiedCount are transient and live only in
 * memory. copy duplicates every field and raises copiedCount by one. Because equals and hashCode
 * include that counter, a copy never equals its source.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.idm.AuthData;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import java.util.Objects;

@Entity
public class AuthDataEntity extends AbstractEntity {
    private long userId;
    private long accessHash;
    @Column(nullable = false)
    private String contactInfo;
    @Column(nullable = false)
    private String lastName;
    @Column(nullable = false)
    private String firstName;
    @Transient
    private String tmpCode;
    /**
     * Counts how many copy steps lie between this instance and the one first built or loaded; it
     * is transient, so every loaded entity starts at 0.
     */
    @Transient
    private int copiedCount = 0;
    /**
     * The token column is sized for 432 characters and must not be null when the entity is saved.
     */
    @Column(nullable = false, length = 432)
    private String token;
    /**
     * Stored by constant name, so renaming an AuthData.State or AuthType constant stops existing
     * rows from mapping back to a value.
     */
    @Enumerated(EnumType.STRING)
    private AuthData.State authState;
    @Enumerated(EnumType.STRING)
    private AuthData.AuthType authType;
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_entity_id")
    private UserEntity user;


    public AuthDataEntity() {
    }

    /**
     * Copies only the DTO fields; id, rid and user stay unset, and copiedCount stays 0.
     */
    public AuthDataEntity(AuthData authData) {
        this.userId = authData.getUserId();
        this.accessHash = authData.getAccessHash();
        this.contactInfo = authData.getContactInfo();
        this.lastName = authData.getLastName();
        this.firstName = authData.getFirstName();
        this.tmpCode = authData.getTmpCode();
        this.token = authData.getToken();
        this.authState = authData.getState();
        this.authType = authData.getAuthType();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(long accessHash) {
        this.accessHash = accessHash;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getTmpCode() {
        return tmpCode;
    }

    public void setTmpCode(String tmpCode) {
        this.tmpCode = tmpCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AuthData.State getAuthState() {
        return authState;
    }

    public void setAuthState(AuthData.State authState) {
        this.authState = authState;
    }

    public AuthData.AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthData.AuthType authType) {
        this.authType = authType;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    /**
     * Shallow copy: the result holds the same UserEntity reference and keeps id and rid, so saving
     * it targets the same row. Example: copying an entity with copiedCount 0 gives one with 1, and
     * copying that gives 2. The three compare unequal under equals even when all persisted fields
     * match.
     */
    public static AuthDataEntity copy(AuthDataEntity authData) {
        AuthDataEntity newAuthData = new AuthDataEntity();
        newAuthData.setId(authData.getId());
        newAuthData.setRid(authData.getRid());
        newAuthData.setUserId(authData.getUserId());
        newAuthData.setAccessHash(authData.getAccessHash());
        newAuthData.setContactInfo(authData.getContactInfo());
        newAuthData.setLastName(authData.getLastName());
        newAuthData.setFirstName(authData.getFirstName());
        newAuthData.setTmpCode(authData.getTmpCode());
        newAuthData.setToken(authData.getToken());
        newAuthData.setAuthState(authData.getAuthState());
        newAuthData.setAuthType(authData.getAuthType());
        newAuthData.setUser(authData.getUser());
        newAuthData.copiedCount = authData.copiedCount + 1;
        return newAuthData;
    }

    /**
     * Compares userId, accessHash, both names, contactInfo, both enums and copiedCount. id, rid,
     * token, tmpCode and user are ignored, so two rows with different ids can still be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthDataEntity that = (AuthDataEntity) o;
        return userId == that.userId && accessHash == that.accessHash && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(contactInfo, that.contactInfo) && authState == that.authState && authType == that.authType && copiedCount == that.copiedCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, accessHash, firstName, lastName, contactInfo, authState, authType, copiedCount);
    }
}
