/*
 * Holds a contact's additional info, email address and phone number, and writes them to or reads
 * them from a ByteBuffer as three strings following the inherited header. serialize counts each
 * string's bytes into dataLength and commits the total. parse must read the strings in the same
 * order. Equality and hashing use the inherited id together with all three strings.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Contact extends DTOWithId {

    private String additionalInfo;
    private String emailAddress;
    private String phoneNumber;

    @Override
    public DTOType getType() {
        return DTOType.CONTACT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // The parent serialize runs first so the header and length slot exist before the string
        // bytes are added.
        super.serialize(buffer);
        this.dataLength += buffer.putString(this.additionalInfo);
        this.dataLength += buffer.putString(this.emailAddress);
        this.dataLength += buffer.putString(this.phoneNumber);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        // Reading out of order would silently swap fields, because the strings are not tagged.
        super.parse(buffer);
        this.additionalInfo = buffer.getString();
        this.emailAddress = buffer.getString();
        this.phoneNumber = buffer.getString();
    }

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    public void setAdditionalInfo(final String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Contact contact = (Contact) o;
        // Two contacts with identical details but different ids are unequal.
        return Objects.equals(getId(), contact.getId())
                && Objects.equals(this.additionalInfo, contact.additionalInfo)
                && Objects.equals(this.emailAddress, contact.emailAddress)
                && Objects.equals(this.phoneNumber, contact.phoneNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), this.additionalInfo, this.emailAddress, this.phoneNumber);
    }
}
