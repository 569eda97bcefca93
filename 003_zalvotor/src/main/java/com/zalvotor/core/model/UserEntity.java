/*
 * Local row for a user, built from sign-in data or loaded by JPA. It has plain getters and
 * setters, and getUser turns it into a User DTO.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.idm.User;
import jakarta.persistence.Entity;

/**
 * A user known to this installation; ownUser marks the one signed in here.
 */
@Entity
public class UserEntity extends AbstractEntity {
    private long userId;
    private String firstName;
    private String lastName;
    private String contactInfo;
    /**
     * Only set through setPassword; neither the AuthData constructor nor getUser touches it.
     */
    private String password;
    /**
     * False unless setOwnUser marks it.
     */
    private boolean ownUser;

    public UserEntity() {
        super();
    }

    public UserEntity(AuthData authData) {
        // Uses the empty base constructor, so rid stays null until setRid is called and both times
        // stay 0.
        super();
        // userId comes from AuthData and is separate from the generated local id.
        this.userId = authData.getUserId();
        this.firstName = authData.getFirstName();
        this.lastName = authData.getLastName();
        this.contactInfo = authData.getContactInfo();
    }

    public User getUser() {
        User user = new User();
        // Copies rid and the times, then the four user fields; password and ownUser are left out.
        setDTOWithIdData(user);
        user.setUserId(userId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setContactInfo(contactInfo);
        return user;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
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

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isOwnUser() {
        return ownUser;
    }

    public void setOwnUser(boolean ownUser) {
        this.ownUser = ownUser;
    }
}
