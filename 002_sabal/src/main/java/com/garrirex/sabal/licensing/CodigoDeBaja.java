/*
 * Builds and serializes a signed record of a licence being released from this machine. `generar`
 * decodes the installation's Ed25519 private key, derives its public key, signs the canonical form
 * of the other fields and returns a new record that carries the signature. `canonicoSinFirma` is
 * the exact text that is signed, and `aJson` is that same text with the signature appended. A
 * holder of the code can therefore check it with `FirmaDigital.verificar(canonicoSinFirma(),
 * firma, clavePublicaInstalacion)` without any other key.
 */
package com.garrirex.sabal.licensing;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Código de baja de una licencia en este equipo: instalación, licencia, entidad y fecha, firmados
 * con la clave de la instalación. Lleva la clave pública de la instalación para que el fabricante
 * compruebe la firma antes de reactivar la licencia en otra máquina.
 */
public record CodigoDeBaja(String instalacionId, String licenciaId, String entidadNombre, LocalDate fecha,
                           String clavePublicaInstalacion, String firma) {

    public static CodigoDeBaja generar(String instalacionId, String licenciaId, String entidadNombre,
                                       LocalDate fecha, String clavePrivadaBase64) {
        // The decoded bytes are read from offset 0 as the Ed25519 private key. The public key
        // embedded in the code is derived from it, so a code never carries a key that did not sign
        // it.
        Ed25519PrivateKeyParameters privada =
                new Ed25519PrivateKeyParameters(Base64.getDecoder().decode(clavePrivadaBase64), 0);
        String publica = Base64.getEncoder().encodeToString(privada.generatePublicKey().getEncoded());
        // An unsigned copy with a null signature exists only to produce the canonical text.
        // `canonicoSinFirma` never reads `firma`, so the null never reaches the signed bytes.
        CodigoDeBaja sinFirma = new CodigoDeBaja(instalacionId, licenciaId, entidadNombre, fecha, publica, null);
        byte[] datos = sinFirma.canonicoSinFirma().getBytes(StandardCharsets.UTF_8);
        Ed25519Signer firmante = new Ed25519Signer();
        firmante.init(true, privada);
        firmante.update(datos, 0, datos.length);
        return new CodigoDeBaja(instalacionId, licenciaId, entidadNombre, fecha, publica,
                Base64.getEncoder().encodeToString(firmante.generateSignature()));
    }

    /** Los campos firmados, en orden fijo. */
    public String canonicoSinFirma() {
        // The field order and spelling are part of the signature: changing either makes every code
        // signed earlier fail verification. The public key is not escaped because Base64 text
        // contains no quote or backslash.
        return "{\"instalacionId\":\"" + escapar(instalacionId) + "\",\"licenciaId\":\"" + escapar(licenciaId)
                + "\",\"entidadNombre\":\"" + escapar(entidadNombre) + "\",\"fecha\":\"" + fecha
                + "\",\"clavePublicaInstalacion\":\"" + clavePublicaInstalacion + "\"}";
    }

    public String aJson() {
        String sinFirma = canonicoSinFirma();
        // Drops the closing brace of the canonical text and appends the signature, so the JSON
        // starts with the exact signed bytes.
        return sinFirma.substring(0, sinFirma.length() - 1) + ",\"firma\":\"" + firma + "\"}";
    }

    private static String escapar(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. A null field becomes an empty string, which means null and "" sign
        // identically.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
