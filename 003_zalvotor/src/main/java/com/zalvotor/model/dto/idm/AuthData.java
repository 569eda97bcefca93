/*
 * Carries one user's identity and authentication progress: a numeric id and access hash, contact
 * and name fields, a temporary code, a token, a State step and an AuthType. serialize writes these
 * in a fixed order: the id as a varint, the hash as eight bytes, six strings, then the state and
 * type as single-byte codes, and then commits. parse reads them back in that same order. The two
 * nested enums turn the byte codes back into constants and fall back to defaults for unknown
 * codes.
 */
package com.zalvotor.model.dto.idm;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * Class that represents the IDM logic two factor authentication
 */
public class AuthData extends AbstractDTO {
    private long userId;
    private long accessHash;
    private String contactInfo;
    private String username;
    private String firstName;
    private String lastName;
    private String tmpCode;
    private String token;

    /**
     * Steps of the authentication flow; each step has a short code that is written as one byte on
     * the wire.
     */
    public enum State {
        NO_AUTH(1),
        CODE_VALIDATION(2),
        REGISTERED(3),
        LOGGED_IN(4),
        LOGGED_OUT(5);

        private final short id;

        State(int id) {
            this.id = (short) id;
        }

        public short getId() {
            return id;
        }

        /**
         * Codes 2 to 5 map to their own constants, while 1 and any other code fall to NO_AUTH. For
         * example, reverse(3) gives REGISTERED and reverse(9) gives NO_AUTH.
         */
        public static State reverse(Short event) {
            switch (event) {
                case 2:
                    return CODE_VALIDATION;
                case 3:
                    return REGISTERED;
                case 4:
                    return LOGGED_IN;
                case 5:
                    return LOGGED_OUT;
                default:
                    return NO_AUTH;
            }
        }
    }

    public enum AuthType {
        EMAIL(1),
        TELEGRAM(2);

        private final short id;

        AuthType(int id) {
            this.id = (short) id;
        }

        public short getId() {
            return id;
        }

        /**
         * A null code is checked first and returns EMAIL. Only 2 gives TELEGRAM; every other code
         * gives EMAIL.
         */
        public static AuthType reverse(Short event) {
            if (event == null)
                return EMAIL;
            switch (event) {
                case 2:
                    return TELEGRAM;
                default:
                    return EMAIL;
            }
        }
    }

    /**
     * Both fields start with defaults, and the setters below replace null with those same
     * defaults, so serialize can call getId on them.
     */
    private State state = State.NO_AUTH;
    private AuthType authType = AuthType.EMAIL;

    @Override
    public DTOType getType() {
        return DTOType.AUTH_DATA;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // userId goes out as a varint, while accessHash takes a fixed eight bytes, so parse must
        // use the matching getVarInt and get64bits in the same order.
        dataLength += buffer.putVarInt(userId);
        dataLength += buffer.put64bits(accessHash);
        dataLength += buffer.putString(contactInfo);
        dataLength += buffer.putString(username);
        dataLength += buffer.putString(firstName);
        dataLength += buffer.putString(lastName);
        dataLength += buffer.putString(tmpCode);
        dataLength += buffer.putString(token);
        dataLength += buffer.put8bits(state.getId());
        dataLength += buffer.put8bits(authType.getId());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        userId = buffer.getVarInt();
        accessHash = buffer.get64bits();
        contactInfo = buffer.getString();
        username = buffer.getString();
        firstName = buffer.getString();
        lastName = buffer.getString();
        tmpCode = buffer.getString();
        token = buffer.getString();
        state = State.reverse(buffer.get8bits());
        authType = AuthType.reverse(buffer.get8bits());
    }

    /**
     * Checks only contactInfo, lastName and firstName, through the inherited hasValue; username,
     * tmpCode and token are not required here.
     */
    public boolean validToCreate() {
        return hasValue(contactInfo) &&
                hasValue(lastName) &&
                hasValue(firstName);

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

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public State getState() {
        return state;
    }

    /**
     * A null state is stored as NO_AUTH, so that state.getId() in serialize always has a constant
     * to read.
     */
    public void setState(State state) {
        if (state != null)
            this.state = state;
        else
            this.state = State.NO_AUTH;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        if (authType != null)
            this.authType = authType;
        else
            this.authType = AuthType.EMAIL;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        AuthData authData = (AuthData) o;
        // tmpCode and token are left out of both equals and hashCode, so two records that differ
        // only in those fields are equal and hash alike.
        return userId == authData.userId &&
                accessHash == authData.accessHash &&
                Objects.equals(contactInfo, authData.contactInfo) &&
                Objects.equals(username, authData.username) &&
                Objects.equals(firstName, authData.firstName) &&
                Objects.equals(lastName, authData.lastName) &&
                state == authData.state &&
                authType == authData.authType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, accessHash, contactInfo, username, firstName, lastName, state, authType);
    }
}
