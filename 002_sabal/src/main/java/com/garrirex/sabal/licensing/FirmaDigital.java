/*
 * Checks that an Ed25519 signature matches a UTF-8 text and a public key, all given as Base64
 * text. Every failure, from null input to bad Base64 or a malformed key, is reduced to a false
 * result rather than an exception.
 */
package com.garrirex.sabal.licensing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** Verificación de firmas Ed25519 (clave pública de 32 bytes y firma, ambas en Base64). */
public final class FirmaDigital {

    private FirmaDigital() {}

    /** true solo si la firma corresponde a esos datos y a esa clave; cualquier dato mal formado es false. */
    public static boolean verificar(String datosCanonicos, String firmaBase64, String clavePublicaBase64) {
        // Nulls are rejected here, before any decoding.
        if (datosCanonicos == null || firmaBase64 == null || clavePublicaBase64 == null) {
            return false;
        }
        // Invalid Base64 raises IllegalArgumentException and a key of the wrong size fails in the
        // key constructor. Both are runtime exceptions, so both end up as false.
        try {
            Ed25519Signer verificador = new Ed25519Signer();
            verificador.init(false, new Ed25519PublicKeyParameters(Base64.getDecoder().decode(clavePublicaBase64), 0));
            byte[] datos = datosCanonicos.getBytes(StandardCharsets.UTF_8);
            verificador.update(datos, 0, datos.length);
            // Signs the same UTF-8 bytes that `CodigoDeBaja.generar` signed, so the canonical text
            // must match character for character.
            return verificador.verifySignature(Base64.getDecoder().decode(firmaBase64));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
