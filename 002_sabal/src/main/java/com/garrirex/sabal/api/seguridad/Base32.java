/*
 * Converts between bytes and RFC 4648 Base32 text for TOTP secrets. codificar emits one character
 * per 5 bits and pads with '=' to a multiple of 8 characters. decodificar accepts lowercase
 * letters, spaces and padding, and rebuilds bytes 8 bits at a time.
 */
package com.garrirex.sabal.api.seguridad;

import java.io.ByteArrayOutputStream;

/**
 * Codificación Base32 (RFC 4648), que es el formato estándar que entienden las apps
 * autenticadoras (Google Authenticator, Authy, etc.) para la clave secreta de TOTP.
 */
final class Base32 {

    private static final String ALFABETO = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Base32() {
    }

    static String codificar(byte[] datos) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bitsEnBuffer = 0;
        for (byte b : datos) {
            // Older bits eventually shift out of the int. At most 12 unread bits are ever pending,
            // so the low bits read by the masks are always intact.
            buffer = (buffer << 8) | (b & 0xFF);
            bitsEnBuffer += 8;
            while (bitsEnBuffer >= 5) {
                bitsEnBuffer -= 5;
                sb.append(ALFABETO.charAt((buffer >> bitsEnBuffer) & 0x1F));
            }
        }
        if (bitsEnBuffer > 0) {
            // The 1 to 4 leftover bits are left-aligned with zero bits into one last character.
            // For example, 1 byte gives one full character plus one from the remaining 3 bits,
            // followed by six '='.
            sb.append(ALFABETO.charAt((buffer << (5 - bitsEnBuffer)) & 0x1F));
        }
        while (sb.length() % 8 != 0) {
            sb.append('=');
        }
        return sb.toString();
    }

    static byte[] decodificar(String texto) {
        String limpio = texto.trim().toUpperCase().replace("=", "").replace(" ", "");
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        int buffer = 0;
        int bitsEnBuffer = 0;
        for (char c : limpio.toCharArray()) {
            // Any character outside the alphabet, including the digits 0, 1, 8 and 9, raises
            // IllegalArgumentException.
            int valor = ALFABETO.indexOf(c);
            if (valor < 0) {
                throw new IllegalArgumentException("Carácter Base32 inválido: " + c);
            }
            buffer = (buffer << 5) | valor;
            bitsEnBuffer += 5;
            if (bitsEnBuffer >= 8) {
                bitsEnBuffer -= 8;
                salida.write((buffer >> bitsEnBuffer) & 0xFF);
            }
        }
        // Fewer than 8 trailing bits are dropped, so a 2-character input returns exactly 1 byte.
        return salida.toByteArray();
    }
}
