/*
 * Carries a key id and an encrypted key as one information element: a 32-bit key id followed by
 * the raw bytes.
 */
package com.zalvotor.network.protocol.frame.full.signaling.ie;

import com.zalvotor.network.protocol.frame.full.signaling.InformationElement;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.util.ByteBuffer;

/**
 * The peer's AES key encrypted with the service's RSA public key: the 32-bit id of that key, then
 * the encrypted bytes.
 */
public class AccessHash extends InformationElement {
    public static final byte TYPE = (byte) 17;
    private final int keyId;
    private final byte[] hash;

    public AccessHash(int keyId, byte[] hash) {
        this.keyId = keyId;
        this.hash = hash;
        // The value length counts the 4-byte key id plus the bytes; for example, a 256-byte hash
        // gives 260.
        dataLength = (short) (4 + hash.length);
    }

    public AccessHash(ByteBuffer buffer) {
        super(buffer);
        keyId = (int) buffer.get32bits();
        // The byte count is recovered as dataLength minus the 4 bytes already read for the key id.
        hash = buffer.getBytes(dataLength - 4);
    }

    @Override
    public InformationElementType getType() {
        return InformationElementType.ACCESS_HASH;
    }

    public int getKeyId() {
        return keyId;
    }

    public byte[] getHash() {
        return hash;
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        super.serialize(buffer);
        buffer.put32bits(keyId);
        buffer.putBytes(hash);
    }
}
