package com.garrirex.sabal.api.configuracion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Aplica {@link CifradoArchivoService} sobre el `.db` de SQLite: {@link #descifrarSiExiste}
 * descifra `data.db.enc` a un `data.db` de trabajo en claro y borra el cifrado;
 * {@link #cifrarSiExiste} vuelve a cifrar `data.db` a `data.db.enc` y borra el archivo en claro.
 * Los errores se propagan como {@link IllegalStateException}.
 */
public final class CifradoBaseDeDatosEnReposo {

    private static final String NOMBRE_BASE_DE_DATOS = "data.db";
    private static final String NOMBRE_BASE_DE_DATOS_CIFRADA = "data.db.enc";

    private CifradoBaseDeDatosEnReposo() {
    }

    public static void descifrarSiExiste(Path directorioDatos) {
        Path cifrado = directorioDatos.resolve(NOMBRE_BASE_DE_DATOS_CIFRADA);
        if (!Files.exists(cifrado)) {
            return;
        }
        try {
            // The encrypted file is only deleted if decryption finishes without throwing; on
            // failure data.db.enc is kept.
            new CifradoArchivoService(directorioDatos).descifrarArchivo(cifrado, directorioDatos.resolve(NOMBRE_BASE_DE_DATOS));
            // After this point data.db only exists in clear until cifrarSiExiste runs.
            Files.delete(cifrado);
        } catch (RuntimeException | IOException e) {
            throw new IllegalStateException("No se pudo descifrar la base de datos", e);
        }
    }

    public static void cifrarSiExiste(Path directorioDatos) {
        Path plano = directorioDatos.resolve(NOMBRE_BASE_DE_DATOS);
        if (!Files.exists(plano)) {
            return;
        }
        try {
            // If encryption fails the plaintext data.db is kept and data.db.enc is removed.
            new CifradoArchivoService(directorioDatos).cifrarArchivo(plano, directorioDatos.resolve(NOMBRE_BASE_DE_DATOS_CIFRADA));
            // The plaintext file is deleted only after cifrarArchivo returns normally, so a
            // failure never leaves the data without either copy.
            Files.delete(plano);
        } catch (RuntimeException | IOException e) {
            // A half-written copy is removed, so the next start keeps the plaintext data.db.
            try { Files.deleteIfExists(directorioDatos.resolve(NOMBRE_BASE_DE_DATOS_CIFRADA)); } catch (IOException ignorado) { /* ignorado */ }
            throw new IllegalStateException("No se pudo cifrar la base de datos", e);
        }
    }
}
