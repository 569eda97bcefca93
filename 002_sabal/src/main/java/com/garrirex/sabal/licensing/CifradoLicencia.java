/*
 * Decrypts a license file bound to one installation. The key is the SHA-256 hash of the UTF-8
 * bytes of the installation GUID, and the decoded data holds a 12-byte GCM nonce followed by the
 * ciphertext with its 128-bit tag. GCM checks the tag in doFinal, so a different GUID or any
 * altered byte fails instead of producing garbage text.
 */
package com.garrirex.sabal.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * El archivo {@code licencia.lic} viene cifrado para una instalación: AES-256-GCM con la clave
 * SHA-256 del GUID de instalación, en Base64 de {@code iv (12 bytes) || cifrado}. En otra
 * instalación el descifrado falla.
 */
public final class CifradoLicencia {

    private static final int LARGO_IV = 12;
    private static final int BITS_ETIQUETA = 128;

    private CifradoLicencia() {}

    public static String descifrar(String contenidoLic, String guidInstalacion) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so a file with wrapped lines still decodes.
            byte[] datos = Base64.getMimeDecoder().decode(contenidoLic.strip());
            byte[] clave = MessageDigest.getInstance("SHA-256").digest(guidInstalacion.getBytes(StandardCharsets.UTF_8));
            Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
            cifrador.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clave, "AES"),
                    new GCMParameterSpec(BITS_ETIQUETA, Arrays.copyOf(datos, LARGO_IV)));
            // Data shorter than 12 bytes gives a negative length, which doFinal rejects; that also
            // ends in the message below.
            byte[] plano = cifrador.doFinal(datos, LARGO_IV, datos.length - LARGO_IV);
            return new String(plano, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException(
                    "El archivo de licencia no corresponde a esta instalación o está dañado.", e);
        }
    }
}
