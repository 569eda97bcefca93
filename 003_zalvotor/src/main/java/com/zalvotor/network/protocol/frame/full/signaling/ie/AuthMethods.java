/*
 * Carries one authentication method code as an information element whose value is a fixed 2 bytes.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

/**
 * The authentication method a service asks for, in two bytes.
 */
public class AuthMethods extends InformationElement {
    public static final byte TYPE = (byte) 14;
    private final int authMethod;

    public AuthMethods(int authMethod) {
        this.authMethod = authMethod;
        dataLength = 2;
    }

    public AuthMethods(ByteBuffer buffer) {
        super(buffer);
        // Reads exactly two bytes, relying on the value length being 2, as the outgoing
        // constructor sets it.
        authMethod = buffer.get16bits();
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.AUTHMETHODS;
    }

    public int getAuthMethod() {
        return authMethod;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        // Written as 16 bits, so only the low 16 bits of authMethod go out.
        buffer.put16bits(authMethod);
    }
}
