/*
 * Manages each user's TOTP second factor in SQL, keeping the secret encrypted through
 * CifradoArchivoService and backup codes only as Argon2id hashes. Setup needs two calls in order:
 * iniciar stores a fresh secret with totp_habilitado FALSE and returns it with an otpauth URI and
 * a QR image, then confirmar checks a code against that stored secret, turns the flag on and
 * replaces the backup codes. At login, verificarCodigoDeLogin tries the TOTP code first and then
 * the unused backup codes, consuming a match through a conditional update. deshabilitar removes
 * the secret and all backup codes.
 */
package com.garrirex.sabal.api.seguridad;

import com.garrirex.sabal.api.configuracion.CifradoArchivoService;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Gestiona el segundo factor (TOTP) por usuario: secreto, codigos de respaldo y verificacion al iniciar sesion.
 */
public final class UsuarioTotpService {

    /**
     * Each call to confirmar creates this many backup codes, each eight symbols from a
     * 32-character alphabet.
     */
    private static final int CANTIDAD_CODIGOS_RESPALDO = 10;

    private final DataSource dataSource;
    private final CifradoArchivoService cifrado;
    private final TotpService totp = new TotpService();
    private final TotpQrService qr = new TotpQrService();
    private final Argon2idHasher hasher = new Argon2idHasher();
    private final SecureRandom random = new SecureRandom();

    public UsuarioTotpService(DataSource dataSource, Path rutaBaseDeDatos) {
        this.dataSource = dataSource;
        // The encryption service is built on the directory that contains the database file.
        this.cifrado = new CifradoArchivoService(rutaBaseDeDatos.getParent());
    }

    /**
     * secretoBase32 is the plain secret for manual entry, uriOtpauth carries the same secret, and
     * qrPngBase64 is that URI drawn as a PNG and Base64-encoded.
     */
    public record IniciarResultado(String secretoBase32, String uriOtpauth, String qrPngBase64) {}

    /** Genera un secreto nuevo pendiente de confirmar; el 2FA no se habilita hasta llamar a {@link #confirmar}. */
    public IniciarResultado iniciar(String usuarioId) {
        // Looking up the name first makes an unknown id fail with IllegalArgumentException before
        // any secret is written.
        String nombreUsuario = nombreUsuarioDe(usuarioId);
        String secreto = totp.generarSecretoBase32();
        String secretoCifrado = cifrado.cifrarTexto(secreto);

        // Overwrites any earlier secret and sets totp_habilitado to FALSE, so calling iniciar on a
        // user with 2FA active turns it off until confirmar succeeds; existing backup codes stay
        // in place.
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "UPDATE usuarios SET totp_secret_cifrado = ?, totp_habilitado = FALSE WHERE id = ?")) {
            ps.setString(1, secretoCifrado);
            ps.setString(2, usuarioId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar la configuración de 2FA: " + e.getMessage(), e);
        }

        String uri = totp.uriDeAprovisionamiento(secreto, nombreUsuario);
        return new IniciarResultado(secreto, uri, qr.generarPngBase64(uri));
    }

    /**
     * Confirma el 2FA: verifica el codigo contra el secreto generado con {@link #iniciar}, lo activa para futuros
     * inicios, e invalida/regenera los codigos de respaldo.
     *
     * @return los codigos de respaldo en claro (solo se guardan hasheados).
     */
    public List<String> confirmar(String usuarioId, String codigoIngresado) {
        // Without a stored secret (never started, disabled, or unknown user) confirmar fails
        // before checking any code.
        String secretoCifrado = totpSecretCifradoDe(usuarioId)
                .orElseThrow(() -> new IllegalStateException("Primero debe iniciar la configuración de 2FA."));
        String secreto = cifrado.descifrarTexto(secretoCifrado);

        // A wrong or malformed code changes nothing in the database; TotpService accepts only six
        // digits within one 30-second step either side.
        if (!totp.verificar(secreto, codigoIngresado)) {
            throw new IllegalArgumentException("El código ingresado es incorrecto.");
        }

        // Codes are created before the connection opens so the plain list can be returned after
        // the writes.
        List<String> codigosEnClaro = generarCodigosDeRespaldo();
        try (var conn = dataSource.getConnection()) {
            try (var ps = conn.prepareStatement(
                    "UPDATE usuarios SET totp_habilitado = TRUE WHERE id = ?")) {
                ps.setString(1, usuarioId);
                ps.executeUpdate();
            }
            // Old codes are deleted before the new batch is inserted, so after a successful
            // confirmar only the ten new codes remain.
            try (var borrar = conn.prepareStatement(
                    "DELETE FROM usuario_totp_codigos_respaldo WHERE usuario_id = ?")) {
                borrar.setString(1, usuarioId);
                borrar.executeUpdate();
            }
            try (var insertar = conn.prepareStatement("""
                    INSERT INTO usuario_totp_codigos_respaldo (id, usuario_id, codigo_hash) VALUES (?, ?, ?)
                    """)) {
                for (String codigo : codigosEnClaro) {
                    insertar.setString(1, UuidV7.generar().toString());
                    insertar.setString(2, usuarioId);
                    // The dash is stripped before hashing, e.g. "ABCD-EFGH" is hashed as
                    // "ABCDEFGH", matching how intentarConsumirCodigoDeRespaldo normalizes input;
                    // the returned list keeps the dashes.
                    insertar.setString(3, hasher.hash(codigo.replace("-", "").toCharArray()));
                    insertar.addBatch();
                }
                insertar.executeBatch();
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo confirmar el 2FA: " + e.getMessage(), e);
        }
        return codigosEnClaro;
    }

    /**
     * Clears the secret and flag, then deletes every backup code; afterwards
     * verificarCodigoDeLogin returns false for this user.
     */
    public void deshabilitar(String usuarioId) {
        try (var conn = dataSource.getConnection()) {
            try (var ps = conn.prepareStatement(
                    "UPDATE usuarios SET totp_secret_cifrado = NULL, totp_habilitado = FALSE WHERE id = ?")) {
                ps.setString(1, usuarioId);
                ps.executeUpdate();
            }
            try (var ps = conn.prepareStatement(
                    "DELETE FROM usuario_totp_codigos_respaldo WHERE usuario_id = ?")) {
                ps.setString(1, usuarioId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo deshabilitar el 2FA: " + e.getMessage(), e);
        }
    }

    public boolean estaHabilitado(String usuarioId) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("SELECT totp_habilitado FROM usuarios WHERE id = ?")) {
            ps.setString(1, usuarioId);
            try (var rs = ps.executeQuery()) {
                // An unknown id has no row, so the result is false.
                return rs.next() && rs.getBoolean(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Verifica un codigo de 2FA al iniciar sesion, aceptando tanto un codigo TOTP normal como un codigo de respaldo. */
    public boolean verificarCodigoDeLogin(String usuarioId, String codigoIngresado) {
        // The check depends on a stored secret; with none (unknown user or disabled 2FA) every
        // code is rejected.
        Optional<String> secretoCifrado = totpSecretCifradoDe(usuarioId);
        if (secretoCifrado.isEmpty()) {
            return false;
        }
        String secreto = cifrado.descifrarTexto(secretoCifrado.get());
        // Backup codes like "ABCD-EFGH" fail the six-digit check here and fall through to the
        // backup lookup.
        if (totp.verificar(secreto, codigoIngresado)) {
            return true;
        }
        return intentarConsumirCodigoDeRespaldo(usuarioId, codigoIngresado);
    }

    private boolean intentarConsumirCodigoDeRespaldo(String usuarioId, String codigoIngresado) {
        // Only dashes and outer whitespace are removed, so matching is case-sensitive against the
        // uppercase codes.
        String normalizado = codigoIngresado == null ? "" : codigoIngresado.replace("-", "").trim();
        if (normalizado.isEmpty()) {
            return false;
        }
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT id, codigo_hash FROM usuario_totp_codigos_respaldo WHERE usuario_id = ? AND usado = FALSE")) {
            ps.setString(1, usuarioId);
            try (var rs = ps.executeQuery()) {
                // Each unused hash is verified in turn with Argon2id, so a wrong code costs one
                // verification per unused code, up to ten.
                while (rs.next()) {
                    if (hasher.verificar(normalizado.toCharArray(), rs.getString("codigo_hash"))) {
                        // Marking uses the same connection while the result set is still open; the
                        // first matching hash decides the result.
                        return marcarCodigoDeRespaldoUsado(conn, rs.getString("id"));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** False when another login marked the code as used first. */
    private boolean marcarCodigoDeRespaldoUsado(Connection conn, String id) throws SQLException {
        // The usado = FALSE condition makes the update touch zero rows if another session already
        // consumed the code, so each code succeeds at most once.
        try (var ps = conn.prepareStatement(
                "UPDATE usuario_totp_codigos_respaldo SET usado = TRUE WHERE id = ? AND usado = FALSE")) {
            ps.setString(1, id);
            return ps.executeUpdate() > 0;
        }
    }

    private List<String> generarCodigosDeRespaldo() {
        List<String> codigos = new ArrayList<>(CANTIDAD_CODIGOS_RESPALDO);
        // 32 symbols, so nextInt draws uniformly and each eight-symbol code has 32^8 = 2^40
        // possibilities.
        String alfabeto = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // sin caracteres ambiguos como 0/O o 1/I
        for (int i = 0; i < CANTIDAD_CODIGOS_RESPALDO; i++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < 8; c++) {
                // The dash goes before the fifth symbol, giving the form XXXX-XXXX, nine
                // characters long.
                if (c == 4) {
                    sb.append('-');
                }
                sb.append(alfabeto.charAt(random.nextInt(alfabeto.length())));
            }
            codigos.add(sb.toString());
        }
        return codigos;
    }

    private String nombreUsuarioDe(String usuarioId) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("SELECT nombre_usuario FROM usuarios WHERE id = ?")) {
            ps.setString(1, usuarioId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // Unlike totpSecretCifradoDe, a missing user is an error here, since the name
                    // is needed for the otpauth label.
                    throw new IllegalArgumentException("Usuario no encontrado.");
                }
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private Optional<String> totpSecretCifradoDe(String usuarioId) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("SELECT totp_secret_cifrado FROM usuarios WHERE id = ?")) {
            ps.setString(1, usuarioId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                // ofNullable turns a NULL column into empty, so a user without a secret looks the
                // same as a missing user.
                return Optional.ofNullable(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
