/*
 * Carries a user as stored data. After the DTOWithId fields it writes the user id as a
 * variable-length integer, then the contact and the two names as strings, and parse reads them
 * back in that same order. The order in serialize and parse must match exactly, since each read
 * takes whatever comes next in the buffer.
 */
package com.zalvotor.model.dto.idm;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

/**
 * A registered user: the numeric user id given at sign-up, the contact it signs in with and its
 * names; a null user id goes out as 0.
 */
public class User extends DTOWithId {
    private Long userId;
    private String contactInfo;
    private String firstName;
    private String lastName;

    @Override
    public DTOType getType() {
        return DTOType.USER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // toLong writes a null id as 0, and parse cannot tell that 0 apart, so a null id comes
        // back as 0.
        dataLength += buffer.putVarInt(toLong(userId, 0));
        dataLength += buffer.putString(contactInfo);
        dataLength += buffer.putString(firstName);
        dataLength += buffer.putString(lastName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        userId = buffer.getVarInt();
        contactInfo = buffer.getString();
        firstName = buffer.getString();
        lastName = buffer.getString();
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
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
}
