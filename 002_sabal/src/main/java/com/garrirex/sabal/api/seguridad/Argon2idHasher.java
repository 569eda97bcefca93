/*
 * Hashes passwords with Argon2id and later checks them against a self-describing text string.
 * `hash` draws a fresh random salt, runs `calcular` with the class cost constants, and packs salt,
 * hash and costs through `formatear`. `verificar` reverses this: `parsear` splits the stored
 * string, `calcular` reruns with the stored costs and salt, and the two byte arrays are compared.
 * Because the costs travel inside the string, changing the constants affects only new hashes, and
 * older hashes still verify.
 */
package com.garrirex.sabal.api.seguridad;

import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/** Hash de contraseñas con Argon2id, el formato estándar moderno (RFC 9106). */
public final class Argon2idHasher {

    /**
     * Memory cost in KiB: 19 * 1024 = 19456 KiB, about 19 MiB used by each hash computation.
     */
    private static final int MEMORIA_KIB = 19 * 1024;
    private static final int ITERACIONES = 2;
    private static final int PARALELISMO = 1;
    private static final int LARGO_SAL = 16;
    private static final int LARGO_HASH = 32;

    /**
     * One SecureRandom instance, shared by every call to hash, supplies the 16 salt bytes.
     */
    private final SecureRandom random = new SecureRandom();

    /** Genera un hash nuevo para la contraseña indicada, con sal aleatoria propia. */
    public String hash(char[] contrasena) {
        byte[] sal = new byte[LARGO_SAL];
        random.nextBytes(sal);
        byte[] hash = calcular(contrasena, sal, MEMORIA_KIB, ITERACIONES, PARALELISMO);
        return formatear(sal, hash, MEMORIA_KIB, ITERACIONES, PARALELISMO);
    }

    /**
     * Verifica una contraseña contra un hash ya almacenado. Usa comparación de tiempo
     * constante, para que quien pruebe a adivinar contraseñas por repetidos intentos no
     * se entere de nada por cuánto se tarda en responder.
     */
    public boolean verificar(char[] contrasena, String hashCodificado) {
        Partes p = parsear(hashCodificado);
        // The costs are taken from the stored string, not from the class constants, so a hash made
        // with other settings is recomputed with those same settings.
        byte[] calculado = calcular(contrasena, p.sal, p.memoriaKib, p.iteraciones, p.paralelismo);
        return constantTimeEquals(calculado, p.hash);
    }

    private byte[] calcular(char[] contrasena, byte[] sal, int memoriaKib, int iteraciones, int paralelismo) {
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(memoriaKib)
                .withIterations(iteraciones)
                .withParallelism(paralelismo)
                .withSalt(sal)
                .build();
        Argon2BytesGenerator generador = new Argon2BytesGenerator();
        generador.init(params);
        // The output length is always LARGO_HASH, so only stored hashes that decode to 32 bytes
        // can ever match.
        byte[] salida = new byte[LARGO_HASH];
        generador.generateBytes(contrasena, salida);
        return salida;
    }

    private String formatear(byte[] sal, byte[] hash, int memoriaKib, int iteraciones, int paralelismo) {
        // Both fields use standard Base64 without padding: the 16-byte salt becomes 22 characters
        // and the 32-byte hash becomes 43.
        Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
        // v=19 is the decimal form of version 0x13 set in calcular, so the default result has the
        // shape $argon2id$v=19$m=19456,t=2,p=1$<sal>$<hash>.
        return "$argon2id$v=19$m=" + memoriaKib + ",t=" + iteraciones + ",p=" + paralelismo
                + "$" + b64.encodeToString(sal) + "$" + b64.encodeToString(hash);
    }

    private Partes parsear(String codificado) {
        // Formato: $argon2id$v=19$m=<KiB>,t=<iter>,p=<paralel>$<sal>$<hash>
        String[] campos = codificado.split("\\$");
        // The leading '$' produces an empty first field, so a well-formed string splits into
        // exactly six parts, with the variant at index 1 and the costs at index 3.
        if (campos.length != 6 || !"argon2id".equals(campos[1])) {
            throw new IllegalArgumentException("Formato de hash Argon2id inválido.");
        }
        String[] costos = campos[3].split(",");
        // substring(2) drops a two-character prefix such as "m=", so "m=19456" gives 19456. Costs
        // are read by position, so they must appear in m, t, p order. A non-numeric value throws
        // NumberFormatException.
        int m = Integer.parseInt(costos[0].substring(2));
        int t = Integer.parseInt(costos[1].substring(2));
        int p = Integer.parseInt(costos[2].substring(2));
        // Invalid Base64 in the salt or hash field makes the decoder throw
        // IllegalArgumentException.
        byte[] sal = Base64.getDecoder().decode(campos[4]);
        byte[] hash = Base64.getDecoder().decode(campos[5]);
        return new Partes(sal, hash, m, t, p);
    }

    private boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        // Every byte pair is XORed and ORed into diff, so the loop visits all bytes wherever a
        // difference occurs; diff stays 0 only when every pair is equal.
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Carries the decoded pieces of a stored hash from parsear into calcular.
     */
    private record Partes(byte[] sal, byte[] hash, int memoriaKib, int iteraciones, int paralelismo) {
    }
}
