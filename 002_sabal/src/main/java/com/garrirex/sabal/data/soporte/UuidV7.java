package com.garrirex.sabal.data.soporte;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generador de UUID versión 7 (RFC 9562): 48 bits de milisegundos unix en el prefijo
 * seguido de bits aleatorios. Los UUID v7 nuevos quedan ordenables cronológicamente
 * entre sí.
 */
public final class UuidV7 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private UuidV7() {
    }

    /** UUID v7 con el reloj del sistema. */
    public static UUID generar() {
        return generar(System.currentTimeMillis());
    }

    /** UUID v7 con una marca de tiempo explícita en milisegundos. */
    public static UUID generar(long epocaMillis) {
        byte[] valor = new byte[16];
        RANDOM.nextBytes(valor);
        // The low 48 bits of the milliseconds go big-endian into bytes 0 to 5; higher bits of the
        // long are dropped.
        valor[0] = (byte) (epocaMillis >>> 40);
        valor[1] = (byte) (epocaMillis >>> 32);
        valor[2] = (byte) (epocaMillis >>> 24);
        valor[3] = (byte) (epocaMillis >>> 16);
        valor[4] = (byte) (epocaMillis >>> 8);
        valor[5] = (byte) epocaMillis;
        // Versión 7 en los bits altos del byte 6.
        valor[6] = (byte) (0x70 | (valor[6] & 0x0F));
        // Variante RFC 4122 en los bits altos del byte 8.
        valor[8] = (byte) (0x80 | (valor[8] & 0x3F));

        long msb = 0;
        long lsb = 0;
        // Packs bytes 0 to 7 big-endian into the high long, so byte 0 ends up as the top byte; for
        // example bytes 01 02 ... 08 give 0x0102030405060708.
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (valor[i] & 0xFF);
        }
        // Bytes 8 to 15 form the low long in the same order.
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (valor[i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }
}
