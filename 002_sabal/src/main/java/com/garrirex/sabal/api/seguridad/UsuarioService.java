/*
 * Stores user accounts in SQL through a DataSource, hashing passwords with Argon2idHasher on
 * creation and change, and authenticating logins with a per-account lock after repeated failures.
 * autenticar reads the account through buscarPorNombre, then on that same connection either
 * records a failed attempt or clears the counter; desbloquear reuses that reset. The lock
 * threshold and duration are fixed per instance by the constructor. Every SQLException is rethrown
 * unchecked, and each public method opens and closes its own connection.
 */
package com.garrirex.sabal.api.seguridad;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public final class UsuarioService {

    private final DataSource dataSource;
    private final Argon2idHasher hasher = new Argon2idHasher();
    /**
     * Number of failed passwords in a row that sets a lock; with the default 5, the fifth failure
     * locks.
     */
    private final int maxIntentosFallidos;
    /**
     * Lock length in minutes, added to the current instant when the threshold is reached.
     */
    private final long minutosBloqueo;

    public UsuarioService(DataSource dataSource) {
        // Defaults: lock after 5 failures, for 15 minutes.
        this(dataSource, 5, 15);
    }

    public UsuarioService(DataSource dataSource, int maxIntentosFallidos, long minutosBloqueo) {
        this.dataSource = dataSource;
        this.maxIntentosFallidos = maxIntentosFallidos;
        this.minutosBloqueo = minutosBloqueo;
    }

    public String crear(String nombreUsuario, String nombreCompleto, char[] contrasena, boolean requiereCambioClave) {
        try (var conn = dataSource.getConnection()) {
            // The id is generated in Java so it can be returned without reading the row back.
            String id = UuidV7.generar().toString();
            try (var ps = conn.prepareStatement("""
                    INSERT INTO usuarios (id, nombre_usuario, nombre_completo, hash_contrasena, requiere_cambio_clave)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, nombreUsuario);
                ps.setString(3, nombreCompleto);
                // Only the Argon2id hash of the char array is stored; the plain password is never
                // written to the table.
                ps.setString(4, hasher.hash(contrasena));
                ps.setBoolean(5, requiereCambioClave);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            // Any database error, such as a rejected insert, is wrapped with its message so the
            // caller gets an unchecked exception.
            throw new RuntimeException("No se pudo crear el usuario: " + e.getMessage(), e);
        }
    }

    /**
     * Vista simple de un usuario para listados, sin datos sensibles (sin hash de contraseña ni secreto TOTP).
     */
    public record UsuarioInfo(String id, String nombreUsuario, String nombreCompleto, boolean activo) {}

    /**
     * Returns every user ordered by nombre_usuario, inactive ones included; an empty table gives
     * an empty list.
     */
    public List<UsuarioInfo> listar() {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT id, nombre_usuario, nombre_completo, activo FROM usuarios ORDER BY nombre_usuario");
             var rs = ps.executeQuery()) {
            List<UsuarioInfo> resultado = new ArrayList<>();
            while (rs.next()) {
                resultado.add(new UsuarioInfo(
                        rs.getString("id"),
                        rs.getString("nombre_usuario"),
                        rs.getString("nombre_completo"),
                        rs.getBoolean("activo")));
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Vista simple de un usuario ya existente, para mostrar datos básicos. */
    public Optional<UsuarioInfo> buscarInfoBasica(String usuarioId) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT id, nombre_usuario, nombre_completo, activo FROM usuarios WHERE id = ?")) {
            ps.setString(1, usuarioId);
            try (var rs = ps.executeQuery()) {
                // An unknown id yields Optional.empty rather than an exception.
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new UsuarioInfo(
                        rs.getString("id"),
                        rs.getString("nombre_usuario"),
                        rs.getString("nombre_completo"),
                        rs.getBoolean("activo")));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Asigna un rol a un usuario dentro de una entidad. */
    public void asignarRol(String usuarioId, String entidadId, String rol) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "INSERT INTO usuario_roles (usuario_id, entidad_id, rol) VALUES (?, ?, ?)")) {
            ps.setString(1, usuarioId);
            ps.setString(2, entidadId);
            ps.setString(3, rol);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo asignar el rol: " + e.getMessage(), e);
        }
    }

    /**
     * usuarioId and requiereCambioClave only carry meaning when exitosa is true, and motivoRechazo
     * is null exactly then. Rejections use fixed reason strings, except the lock reason, which
     * appends the stored lock-expiry text.
     */
    public record ResultadoAutenticacion(boolean exitosa, String usuarioId, boolean requiereCambioClave,
                                         String motivoRechazo) {
        static ResultadoAutenticacion exitosa(String usuarioId, boolean requiereCambioClave) {
            return new ResultadoAutenticacion(true, usuarioId, requiereCambioClave, null);
        }

        static ResultadoAutenticacion credencialesInvalidas() {
            return new ResultadoAutenticacion(false, null, false, "credenciales_invalidas");
        }

        static ResultadoAutenticacion bloqueado(String bloqueadoHasta) {
            // The reason embeds the ISO-8601 instant text stored in bloqueado_hasta, so a client
            // can show when to retry.
            return new ResultadoAutenticacion(false, null, false, "bloqueado_hasta_" + bloqueadoHasta);
        }

        static ResultadoAutenticacion usuarioInactivo() {
            return new ResultadoAutenticacion(false, null, false, "usuario_inactivo");
        }
    }

    /**
     * Checks run in a fixed order: unknown name, inactive account, active lock, then password. An
     * unknown name and a wrong password return the same credencialesInvalidas result, so the reply
     * does not tell which names exist.
     */
    public ResultadoAutenticacion autenticar(String nombreUsuario, char[] contrasena) {
        try (var conn = dataSource.getConnection()) {
            Optional<UsuarioRegistro> usuario = buscarPorNombre(conn, nombreUsuario);
            if (usuario.isEmpty()) {
                return ResultadoAutenticacion.credencialesInvalidas();
            }
            UsuarioRegistro u = usuario.get();
            // Inactive accounts are rejected before the lock and password checks, so they never
            // change the failure counter.
            if (!u.activo()) {
                return ResultadoAutenticacion.usuarioInactivo();
            }
            // bloqueado_hasta is stored as Instant.toString() text, which Instant.parse reads
            // back; text in another format would throw DateTimeParseException. A lock whose time
            // has passed is ignored here, while the counter keeps its stored value.
            if (u.bloqueadoHasta() != null && Instant.parse(u.bloqueadoHasta()).isAfter(Instant.now())) {
                return ResultadoAutenticacion.bloqueado(u.bloqueadoHasta());
            }

            boolean valido = hasher.verificar(contrasena, u.hashContrasena());
            if (!valido) {
                // The failure is recorded before returning, so the counter grows even though the
                // caller only sees credencialesInvalidas.
                registrarIntentoFallido(conn, u);
                return ResultadoAutenticacion.credencialesInvalidas();
            }

            // A correct password clears both the counter and any expired lock time.
            reiniciarIntentosFallidos(conn, u.id());
            return ResultadoAutenticacion.exitosa(u.id(), u.requiereCambioClave());
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo autenticar: " + e.getMessage(), e);
        }
    }

    /**
     * Replacing the hash also clears requiere_cambio_clave; an unknown id updates no row and
     * raises nothing.
     */
    public void cambiarContrasena(String usuarioId, char[] contrasenaNueva) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("""
                     UPDATE usuarios SET hash_contrasena = ?, requiere_cambio_clave = FALSE WHERE id = ?
                     """)) {
            ps.setString(1, hasher.hash(contrasenaNueva));
            ps.setString(2, usuarioId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cambiar la contraseña: " + e.getMessage(), e);
        }
    }

    public boolean existeAlgunUsuario() {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("SELECT COUNT(*) FROM usuarios");
             var rs = ps.executeQuery()) {
            // COUNT(*) always returns exactly one row, so next() is called without checking its
            // result.
            rs.next();
            return rs.getInt(1) > 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Desbloquea manualmente a un usuario que quedó bloqueado por exceder los intentos fallidos. */
    public void desbloquear(String usuarioId) {
        // Clears the counter and lock time but leaves activo untouched, so an inactive user is
        // still rejected.
        try (var conn = dataSource.getConnection()) {
            reiniciarIntentosFallidos(conn, usuarioId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The new count comes from an increment in SQL on the stored value, so logins at the same time
     * each add their own attempt.
     */
    private void registrarIntentoFallido(Connection conn, UsuarioRegistro u) throws SQLException {
        // The expiry is computed before the update even when no lock results; the CASE decides
        // whether it is stored.
        String bloqueadoHasta = Instant.now().plus(minutosBloqueo, ChronoUnit.MINUTES).toString();
        // With the defaults, a stored count of 4 gives 4 + 1 >= 5, so bloqueado_hasta becomes now
        // plus 15 minutes and the count 5; a stored count of 2 gives 3 and sets bloqueado_hasta to
        // NULL. After a lock expires the count stays 5, so the next failure makes it 6 and locks
        // again at once.
        try (var ps = conn.prepareStatement(
                "UPDATE usuarios SET bloqueado_hasta = CASE WHEN intentos_fallidos + 1 >= ? THEN ? ELSE NULL END, "
                        + "intentos_fallidos = intentos_fallidos + 1 WHERE id = ?")) {
            ps.setInt(1, maxIntentosFallidos);
            ps.setString(2, bloqueadoHasta);
            ps.setString(3, u.id());
            ps.executeUpdate();
        }
    }

    /**
     * Called after a correct password and by desbloquear; an unknown id updates zero rows.
     */
    private void reiniciarIntentosFallidos(Connection conn, String usuarioId) throws SQLException {
        try (var ps = conn.prepareStatement(
                "UPDATE usuarios SET intentos_fallidos = 0, bloqueado_hasta = NULL WHERE id = ?")) {
            ps.setString(1, usuarioId);
            ps.executeUpdate();
        }
    }

    /**
     * Reads only the columns autenticar needs; if several rows matched the name, only the first
     * one returned is used.
     */
    private Optional<UsuarioRegistro> buscarPorNombre(Connection conn, String nombreUsuario) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id, hash_contrasena, intentos_fallidos, bloqueado_hasta, requiere_cambio_clave, activo
                FROM usuarios WHERE nombre_usuario = ?
                """)) {
            ps.setString(1, nombreUsuario);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new UsuarioRegistro(
                        rs.getString("id"),
                        rs.getString("hash_contrasena"),
                        rs.getInt("intentos_fallidos"),
                        rs.getString("bloqueado_hasta"),
                        rs.getBoolean("requiere_cambio_clave"),
                        rs.getBoolean("activo")));
            }
        }
    }

    /**
     * Full row kept private to this class, since it carries the password hash that UsuarioInfo
     * leaves out.
     */
    private record UsuarioRegistro(String id, String hashContrasena, int intentosFallidos, String bloqueadoHasta,
                                   boolean requiereCambioClave, boolean activo) {}
}
