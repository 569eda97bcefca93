/*
 * Holds one RSA public key, decoded from Base64 X.509 text, and encrypts with it; initPublicKey
 * must run before encrypt. The key id is only stored and handed back.
 */
package com.zalvotor.security;

import javax.crypto.Cipher;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Encrypts with the services' RSA public key (Base64 X.509 form) under OAEP with SHA-256; the key
 * id tells the service which of its keys to decrypt with.
 */
public class RSAEncryptor {

    public static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private PublicKey publicKey;
    private int keyID;

    public void initPublicKey(String base64Key) throws Exception {
        publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
    }

    public byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // OAEP with SHA-256 bounds one call's input: a 2048-bit key takes at most 256 − 2·32 − 2 =
        // 190 bytes, and more makes doFinal throw.
        return cipher.doFinal(data);
    }

    public int getKeyID() {
        return keyID;
    }

    public void setKeyID(int keyID) {
        this.keyID = keyID;
    }
}
