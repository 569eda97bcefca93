/*
 * Carries a token as a length-prefixed byte element. One constructor wraps bytes to send, the
 * other reads them back from a buffer, and serialize writes the base header and then the raw
 * bytes.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

import java.util.Base64;

public class Jwt extends InformationElement {
    public static final byte TYPE = (byte) 16;
    private final byte[] token;

    /**
     * Keeps the caller's array itself, so later changes to it show in getToken and serialize. The
     * length is cast to short, so an array over 32767 bytes wraps.
     */
    public Jwt(byte[] token) throws Exception {
        this.token = token;
        dataLength = (short) token.length;
    }

    public Jwt(ByteBuffer buffer) throws Exception {
        super(buffer);
        try {
            token = buffer.getBytes(dataLength);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.JWT_RESULT;
    }

    public byte[] getToken() {
        return token;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.putBytes(token);
    }

    @Override
    public String toString() {
        return String.format("JWTResult(token=%s)", Base64.getUrlEncoder().encodeToString(token));
    }
}
