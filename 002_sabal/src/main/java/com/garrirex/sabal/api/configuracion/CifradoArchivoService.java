package com.garrirex.sabal.api.configuracion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado de archivos y textos con AES-256/GCM y un nonce aleatorio de 12 bytes por operación.
 * GCM es un modo autenticado: al descifrar detecta cualquier manipulación del contenido cifrado.
 *
 * <p>La clave se genera al primer uso y se guarda en {@code clave_cifrado_local.key} dentro del
 * directorio de datos, o sea junto a los archivos que cifra: quien copie el directorio completo
 * se lleva también la clave.
 *
 * <p>Los archivos se procesan por streams, sin leerlos enteros a memoria.
 */
public final class CifradoArchivoService {

    private static final String ALGORITMO = "AES";
    private static final String TRANSFORMACION = "AES/GCM/NoPadding";
    private static final int TAMANO_CLAVE_BITS = 256;
    private static final int TAMANO_IV_BYTES = 12; // estándar GCM
    private static final int TAMANO_TAG_BITS = 128; // tag de autenticación estándar GCM

    private final Path archivoClave;

    public CifradoArchivoService(Path directorioDatos) {
        this.archivoClave = directorioDatos.resolve("clave_cifrado_local.key");
    }

    /**
     * The key file is read back as-is with no length check, so whatever bytes it holds become the
     * AES key; Cipher.init later rejects lengths AES does not accept. Every call reads the file
     * again, so replacing it changes the key for all later operations.
     */
    private SecretKey obtenerOCrearClave() throws GeneralSecurityException, IOException {
        if (Files.exists(archivoClave)) {
            byte[] bytes = Files.readAllBytes(archivoClave);
            return new SecretKeySpec(bytes, ALGORITMO);
        }
        KeyGenerator generador = KeyGenerator.getInstance(ALGORITMO);
        // 256-bit key from a SecureRandom; every value encrypted before that point can only be
        // decrypted with this same file.
        generador.init(TAMANO_CLAVE_BITS, new SecureRandom());
        SecretKey clave = generador.generateKey();
        Files.createDirectories(archivoClave.getParent());
        // The key is written before permissions are narrowed, so for a brief moment the file has
        // the default permissions of the directory.
        Files.write(archivoClave, clave.getEncoded());
        restringirPermisos(archivoClave);
        return clave;
    }

    private void restringirPermisos(Path archivo) {
        // Mejor esfuerzo: donde no hay permisos POSIX la llamada falla y se ignora.
        try {
            Set<PosixFilePermission> soloDueno = EnumSet.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(archivo, soloDueno);
        } catch (UnsupportedOperationException | IOException e) {
            // sin soporte POSIX — no es un error que deba frenar el uso normal
        }
    }

    /**
     * Cifra {@code origen} y escribe el resultado en {@code destino} — formato del archivo de
     * salida: los primeros {@value #TAMANO_IV_BYTES} bytes son el IV/nonce en texto plano (no son
     * secretos — su único trabajo es no repetirse), seguido del contenido cifrado + tag de
     * autenticación de GCM.
     */
    public void cifrarArchivo(Path origen, Path destino) {
        try {
            SecretKey clave = obtenerOCrearClave();
            byte[] iv = new byte[TAMANO_IV_BYTES];
            // A fresh random nonce on every call: reusing a nonce with the same GCM key breaks
            // both confidentiality and authentication.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMACION);
            cipher.init(Cipher.ENCRYPT_MODE, clave, new GCMParameterSpec(TAMANO_TAG_BITS, iv));

            Files.createDirectories(destino.getParent());
            try (OutputStream salidaArchivo = Files.newOutputStream(destino)) {
                // The IV goes out in clear before the cipher stream is opened, so it sits at the
                // head of the file and descifrarArchivo reads it first.
                salidaArchivo.write(iv);
                try (InputStream entrada = Files.newInputStream(origen);
                     CipherOutputStream salidaCifrada = new CipherOutputStream(salidaArchivo, cipher)) {
                    entrada.transferTo(salidaCifrada); // copia por streams, sin tope de memoria
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("No se pudo cifrar " + origen.getFileName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Cifra {@code textoPlano} y devuelve un String Base64. Formato del resultado decodificado:
     * primeros {@value #TAMANO_IV_BYTES} bytes = IV/nonce, despues contenido + tag de GCM — el
     * mismo formato que {@link #cifrarArchivo}, solo que en una sola cadena.
     */
    public String cifrarTexto(String textoPlano) {
        try {
            SecretKey clave = obtenerOCrearClave();
            byte[] iv = new byte[TAMANO_IV_BYTES];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMACION);
            cipher.init(Cipher.ENCRYPT_MODE, clave, new GCMParameterSpec(TAMANO_TAG_BITS, iv));

            // doFinal returns the ciphertext with the tag appended: for 5 bytes of UTF-8 text it
            // yields 21 bytes, and the combined array is 33.
            byte[] cifrado = cipher.doFinal(textoPlano.getBytes(StandardCharsets.UTF_8));
            byte[] combinado = new byte[iv.length + cifrado.length];
            System.arraycopy(iv, 0, combinado, 0, iv.length);
            System.arraycopy(cifrado, 0, combinado, iv.length, cifrado.length);
            return Base64.getEncoder().encodeToString(combinado);
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("No se pudo cifrar el texto: " + e.getMessage(), e);
        }
    }

    /**
     * Contraparte de {@link #cifrarTexto} — recibe el String Base64 y devuelve el texto en claro.
     * NO devuelve {@code null} ante un fallo: un texto corrupto o manipulado hace fallar la
     * verificación del tag de GCM y se lanza una {@link RuntimeException}.
     */
    public String descifrarTexto(String textoCifradoBase64) {
        try {
            SecretKey clave = obtenerOCrearClave();
            // Invalid Base64 throws IllegalArgumentException, which is not caught here and
            // propagates as is.
            byte[] combinado = Base64.getDecoder().decode(textoCifradoBase64);
            // Only the 12-byte nonce is required; a shorter remainder than the 16-byte tag is
            // rejected by doFinal with AEADBadTagException.
            if (combinado.length < TAMANO_IV_BYTES) {
                throw new IllegalArgumentException("Texto cifrado inválido o truncado.");
            }
            byte[] iv = Arrays.copyOfRange(combinado, 0, TAMANO_IV_BYTES);
            byte[] cifrado = Arrays.copyOfRange(combinado, TAMANO_IV_BYTES, combinado.length);
            Cipher cipher = Cipher.getInstance(TRANSFORMACION);
            cipher.init(Cipher.DECRYPT_MODE, clave, new GCMParameterSpec(TAMANO_TAG_BITS, iv));
            // The text is only returned after the tag is verified; a wrong key or any altered byte
            // throws instead.
            return new String(cipher.doFinal(cifrado), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("No se pudo descifrar el texto — está corrupto, fue alterado, o la clave no coincide: "
                + e.getMessage(), e);
        }
    }

    /**
     * Contraparte de {@link #cifrarArchivo} — lee el IV del inicio del archivo y descifra el resto.
     * GCM verifica el tag de autenticación al final del stream: si el archivo fue modificado (o la
     * clave no corresponde), se lanza una {@link RuntimeException} en vez de devolver basura.
     */
    public void descifrarArchivo(Path origen, Path destino) {
        try {
            SecretKey clave = obtenerOCrearClave();
            try (InputStream entradaArchivo = Files.newInputStream(origen)) {
                // readNBytes returns fewer than 12 bytes only when the file ends first, so a
                // shorter length means a truncated file.
                byte[] iv = entradaArchivo.readNBytes(TAMANO_IV_BYTES);
                if (iv.length != TAMANO_IV_BYTES) {
                    throw new IllegalArgumentException("Archivo cifrado inválido o truncado.");
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMACION);
                cipher.init(Cipher.DECRYPT_MODE, clave, new GCMParameterSpec(TAMANO_TAG_BITS, iv));
                // The output is created before decryption, so if the tag fails a partial
                // destination file may remain.
                Files.createDirectories(destino.getParent());
                // El tag de autenticación se verifica cuando el stream termina de leerse, así que
                // un archivo alterado falla en el transferTo.
                try (CipherInputStream entradaDescifrada = new CipherInputStream(entradaArchivo, cipher);
                     OutputStream salida = Files.newOutputStream(destino)) {
                    entradaDescifrada.transferTo(salida);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("No se pudo descifrar " + origen.getFileName()
                + " — el archivo está corrupto, fue alterado, o la clave de cifrado no coincide: " + e.getMessage(), e);
        }
    }
}
