/*
 * Checks the two ciphers the client relies on: AES for messages, and RSA for handing the AES key
 * to the service.
 */
package com.zalvotor.security;

import com.zalvotor.stub.ServiceKey;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class EncryptorTest {

    @Test
    void aesRoundTripsWithTheSameKeyOnlyAndNeverRepeatsItself() throws Exception {
        AESEncryptor sender = new AESEncryptor();
        sender.generateKey();
        byte[] plain = "Sotuv #1".getBytes(StandardCharsets.UTF_8);
        byte[] first = sender.encrypt(plain);
        // Encrypting the same text twice gives different bytes, so ciphertexts cannot be compared
        // for equality.
        assertFalse(Arrays.equals(first, sender.encrypt(plain)));

        AESEncryptor receiver = new AESEncryptor();
        receiver.setKey(sender.getKey());
        assertArrayEquals(plain, receiver.decrypt(first));

        // The round trip is checked before first is altered. After that, one flipped bit must make
        // decryption throw.
        first[first.length - 1] ^= 1;
        assertThrows(Exception.class, () -> receiver.decrypt(first));
        AESEncryptor stranger = new AESEncryptor();
        stranger.generateKey();
        assertThrows(Exception.class, () -> stranger.decrypt(sender.encrypt(plain)));
    }

    @Test
    void rsaWithTheConfiguredPublicKeyOpensWithTheServicesPrivateKey() throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/config.properties")) {
            config.load(in);
        }
        RSAEncryptor rsa = new RSAEncryptor();
        rsa.initPublicKey(config.getProperty("sec.enc.rsa.pub.key"));
        AESEncryptor aes = new AESEncryptor();
        aes.generateKey();

        byte[] hash = rsa.encrypt(aes.getKey());
        assertEquals(256, hash.length);
        assertArrayEquals(aes.getKey(), ServiceKey.load().decrypt(hash));
    }
}
