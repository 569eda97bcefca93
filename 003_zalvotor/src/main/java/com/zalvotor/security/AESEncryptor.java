/*
 * Encrypts and decrypts byte arrays under one AES key held by the instance, and generateKey or
 * setKey must run before encrypt, decrypt or getKey. encrypt draws a new IV for each call and puts
 * it in front of its output, and decrypt reads it back from there, so the output of one is the
 * input of the other.
 */
package com.zalvotor.security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * AES-128 in GCM mode; each encrypted message is a fresh 12-byte IV followed by the cipher text
 * and its 16-byte tag.
 */
public class AESEncryptor {

    private static final int IV_LENGTH = 12;
    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    public void generateKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
    }

    /**
     * Uses a key received from the other side instead of a generated one.
     */
    public void setKey(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] getKey() {
        return key.getEncoded();
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes the output 12 + n + 16 bytes, so a 10-byte message gives 38.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal throws when the tag doesn't verify, which happens with a wrong key or altered
        // data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
