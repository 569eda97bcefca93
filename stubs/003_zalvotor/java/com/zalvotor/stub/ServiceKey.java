package com.zalvotor.stub;

import com.zalvotor.security.RSAEncryptor;

import javax.crypto.Cipher;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the services' RSA private
 * key, which opens the session key a client sends when it registers.
 */
public final class ServiceKey {

    private final int id;
    private final PrivateKey privateKey;

    private ServiceKey(int id, PrivateKey privateKey) {
        this.id = id;
        this.privateKey = privateKey;
    }

    /**
     * Reads service-key.properties from the class path.
     */
    public static ServiceKey load() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = ServiceKey.class.getResourceAsStream("/service-key.properties")) {
            if (in == null) {
                throw new IOException("service-key.properties is not on the class path");
            }
            properties.load(in);
        }
        byte[] encoded = Base64.getDecoder().decode(properties.getProperty("private.key"));
        return new ServiceKey(Integer.parseInt(properties.getProperty("key.id")),
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
    }

    public int getId() {
        return id;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(RSAEncryptor.TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
