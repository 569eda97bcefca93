/*
 * Ties each information element type to its wire code and to the constructor that parses it, so
 * SignalingFrame can turn a code into an element. Each Parser is a subclass constructor taking a
 * ByteBuffer. Those constructors read the type and length header through InformationElement, so
 * the buffer must sit on the type byte, not after it. fromType gives null for an unlisted code,
 * which the frame parser treats as an element to skip.
 */
package com.zalvotor.network.protocol.frame.full.signaling;

import com.zalvotor.network.protocol.frame.full.signaling.ie.AccessHash;
import com.zalvotor.network.protocol.frame.full.signaling.ie.AuthMethods;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CalledContext;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CalledNumber;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CallingNumber;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Cause;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Jwt;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Refresh;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Username;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Version;
import com.zalvotor.util.ByteBuffer;

import java.util.Arrays;

/**
 * Information element types with their wire code and the parser of their value.
 */
public enum InformationElementType {
    CALLED_NUMBER(CalledNumber.TYPE, CalledNumber::new),
    CALLING_NUMBER(CallingNumber.TYPE, CallingNumber::new),
    CALLED_CONTEXT(CalledContext.TYPE, CalledContext::new),
    USERNAME(Username.TYPE, Username::new),
    VERSION(Version.TYPE, Version::new),
    AUTHMETHODS(AuthMethods.TYPE, AuthMethods::new),
    JWT_RESULT(Jwt.TYPE, Jwt::new),
    ACCESS_HASH(AccessHash.TYPE, AccessHash::new),
    REFRESH(Refresh.TYPE, Refresh::new),
    CAUSE(Cause.TYPE, Cause::new);

    /**
     * Builds an element from a buffer positioned at its type byte.
     */
    public interface Parser {
        InformationElement parse(ByteBuffer buffer) throws Exception;
    }

    private final byte type;
    private final Parser parser;

    InformationElementType(byte type, Parser parser) {
        this.type = type;
        this.parser = parser;
    }

    public byte getType() {
        return type;
    }

    public InformationElement parse(ByteBuffer buffer) throws Exception {
        // Advances the buffer past everything the element's constructor reads.
        return parser.parse(buffer);
    }

    /**
     * Null for a code that is not listed.
     */
    public static InformationElementType fromType(int type) {
        // A linear scan over all constants, done once for each element parsed.
        return Arrays.stream(values()).filter(t -> t.type == type).findFirst().orElse(null);
    }
}
