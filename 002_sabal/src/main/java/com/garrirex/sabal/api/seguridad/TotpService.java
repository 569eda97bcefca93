package com.garrirex.sabal.api.seguridad;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementación propia de TOTP según RFC 6238, usando solo la JDK.
 *
 * <p>Parámetros fijos: HMAC-SHA1, intervalo de 30 segundos, 6 dígitos. Son los valores predeterminados que usan
 * las apps autenticadoras estándar.</p>
 */
public final class TotpService {

    private static final String ALGORITMO_HMAC = "HmacSHA1";
    private static final int PASO_SEGUNDOS = 30;
    private static final int DIGITOS = 6;
    private static final int TOLERANCIA_PASOS = 1; // acepta el código de los 30s anteriores/posteriores al actual
    private static final int BYTES_SECRETO = 20; // 160 bits

    private final SecureRandom random = new SecureRandom();

    /** Genera un secreto TOTP nuevo, codificado en Base32 (lo que las apps autenticadoras esperan). */
    public String generarSecretoBase32() {
        byte[] secreto = new byte[BYTES_SECRETO];
        random.nextBytes(secreto);
        return Base32.codificar(secreto);
    }

    /** Código de 6 dígitos para el instante actual, dado un secreto. */
    public String codigoActual(String secretoBase32) {
        return generarCodigo(secretoBase32, contadorPara(System.currentTimeMillis() / 1000L));
    }

    /**
     * Verifica un código ingresado contra un secreto, aceptando una ventana de ±1 intervalo de tiempo para compensar
     * pequeños desajustes de reloj entre el servidor y el teléfono del usuario.
     */
    public boolean verificar(String secretoBase32, String codigoIngresado) {
        // A null code or anything other than exactly six ASCII digits is rejected before any HMAC
        // work, so constanteIgual never sees a null.
        if (codigoIngresado == null || !codigoIngresado.matches("\\d{6}")) {
            return false;
        }
        long contadorActual = contadorPara(System.currentTimeMillis() / 1000L);
        // This checks three steps: the previous one, the current one and the next one. A code
        // therefore stays valid for 60 to 90 seconds, depending on when it was typed.
        for (int desvio = -TOLERANCIA_PASOS; desvio <= TOLERANCIA_PASOS; desvio++) {
            String esperado = generarCodigo(secretoBase32, contadorActual + desvio);
            if (constanteIgual(esperado, codigoIngresado)) {
                return true;
            }
        }
        return false;
    }

    /**
     * URI otpauth:// estándar, lista para convertirla a QR y que el usuario la escanee con su app autenticadora.
     */
    public String uriDeAprovisionamiento(String secretoBase32, String nombreUsuario) {
        String etiqueta = URLEncoder.encode("Sabal:" + nombreUsuario, StandardCharsets.UTF_8);
        return "otpauth://totp/" + etiqueta
                + "?secret=" + secretoBase32
                + "&issuer=Sabal"
                + "&algorithm=SHA1"
                + "&digits=" + DIGITOS
                + "&period=" + PASO_SEGUNDOS;
    }

    private long contadorPara(long segundosEpoch) {
        return segundosEpoch / PASO_SEGUNDOS;
    }

    String generarCodigo(String secretoBase32, long contador) {
        byte[] secreto = Base32.decodificar(secretoBase32);

        // El contador se codifica como un entero de 64 bits en big-endian (RFC 4226).
        byte[] datosContador = new byte[8];
        // The bytes are filled from the last index backwards, so the low byte of the counter lands
        // at index 7. For counter 1 the result is seven zero bytes followed by 0x01.
        for (int i = 7; i >= 0; i--) {
            datosContador[i] = (byte) (contador & 0xFF);
            contador >>= 8;
        }

        byte[] hash = hmacSha1(secreto, datosContador);

        // Dynamic Truncation (RFC 4226, sección 5.3).
        int desplazamiento = hash[hash.length - 1] & 0x0F;
        // Masking the top byte with 0x7F clears the sign bit, so binario is never negative and the
        // modulo below gives a value from 0 to 999999.
        int binario = ((hash[desplazamiento] & 0x7F) << 24)
                | ((hash[desplazamiento + 1] & 0xFF) << 16)
                | ((hash[desplazamiento + 2] & 0xFF) << 8)
                | (hash[desplazamiento + 3] & 0xFF);

        int modulo = (int) Math.pow(10, DIGITOS);
        int codigo = binario % modulo;
        // The format pads with zeros so a code such as 42 becomes "000042" and always matches the
        // \d{6} check.
        return String.format("%0" + DIGITOS + "d", codigo);
    }

    /**
     * Both the key and the Mac use the same algorithm name. A checked GeneralSecurityException is
     * wrapped in an unchecked exception, so callers never need to declare it.
     */
    private byte[] hmacSha1(byte[] clave, byte[] datos) {
        try {
            Mac mac = Mac.getInstance(ALGORITMO_HMAC);
            mac.init(new SecretKeySpec(clave, ALGORITMO_HMAC));
            return mac.doFinal(datos);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo calcular HMAC-SHA1 para TOTP", e);
        }
    }

    /** Comparación en tiempo constante para evitar ataques por canal temporal al comparar códigos. */
    private boolean constanteIgual(String a, String b) {
        // A length mismatch returns early. Codes produced here always have six characters, so only
        // the loop below runs in practice.
        if (a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }
}
