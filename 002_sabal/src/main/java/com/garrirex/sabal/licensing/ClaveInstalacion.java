/*
 * Returns the installation's Ed25519 private key as Base64 text. It reads the key from the given
 * file, or on first use generates a random key and writes it there. Later calls read the same
 * file, so the key stays the same across runs as long as the file remains.
 */
package com.garrirex.sabal.licensing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

/**
 * Clave privada Ed25519 propia de esta instalación (Base64 de 32 bytes), con la que el equipo
 * firma sus códigos de baja. Se crea la primera vez que se pide.
 */
public final class ClaveInstalacion {

    private ClaveInstalacion() {}

    public static String clavePrivadaBase64(Path archivoClave) {
        try {
            if (Files.exists(archivoClave)) {
                // Stripped so that a trailing newline in the file is not part of the returned
                // text.
                return Files.readString(archivoClave).strip();
            }
            String nueva = Base64.getEncoder().encodeToString(
                    new Ed25519PrivateKeyParameters(new SecureRandom()).getEncoded());
            // toAbsolutePath makes getParent non-null even for a bare file name, so
            // createDirectories never receives null.
            Files.createDirectories(archivoClave.toAbsolutePath().getParent());
            Files.writeString(archivoClave, nueva);
            return nueva;
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo leer ni crear la clave de la instalación: " + e.getMessage(), e);
        }
    }
}
