package com.garrirex.sabal.api.seguridad;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Crea y verifica los tokens de sesión. Un token es un UUID v7 que el cliente manda en
 * cada llamada; aquí se comprueba que siga en la tabla de sesiones y no haya vencido,
 * y se averigua qué rol tiene ese usuario en la entidad que el cliente está indicando
 * — la otra cabecera, X-Sabal-Entidad.
 */
public final class SesionService {

    private static final long HORAS_VALIDEZ_POR_DEFECTO = 8;
    private static final long MINUTOS_VALIDEZ_PENDIENTE_TOTP = 5;

    private static final List<String> PRIORIDAD_ROLES =
            List.of(
                    "administrador_sistema",
                    "propietario",
                    "contador",
                    "dependiente",
                    "vendedor",
                    "consultor",
                    "operador_complementos"
            );

    private final DataSource dataSource;

    public SesionService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String crear(String usuarioId, String maquina, String ip) {
        try (Connection conn = dataSource.getConnection()) {
            String token = UuidV7.generar().toString();
            Instant ahora = Instant.now();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO sesiones (token, usuario_id, creada_en, expira_en, maquina, ip)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, token);
                ps.setString(2, usuarioId);
                ps.setString(3, ahora.toString());
                ps.setString(4, ahora.plus(HORAS_VALIDEZ_POR_DEFECTO, ChronoUnit.HOURS).toString());
                ps.setString(5, maquina);
                ps.setString(6, ip);
                ps.executeUpdate();
            }
            return token;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la sesión: " + e.getMessage(), e);
        }
    }

    /** Devuelve la identidad de la sesión si el token es reconocido y no ha vencido. */
    public Optional<SesionInfo> validar(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT s.usuario_id, s.expira_en, u.nombre_usuario, u.nombre_completo, u.activo
                     FROM sesiones s JOIN usuarios u ON u.id = s.usuario_id
                     WHERE s.token = ?
                     """)) {
            ps.setString(1, token);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                if (Instant.parse(rs.getString("expira_en")).isBefore(Instant.now()) || !rs.getBoolean("activo")) {
                    cerrar(token);
                    return Optional.empty();
                }
                return Optional.of(new SesionInfo(
                        rs.getString("usuario_id"),
                        rs.getString("nombre_usuario"),
                        rs.getString("nombre_completo")));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Crea un token temporal de "pre-sesión" cuando el usuario ya superó la contraseña
     * pero todavía no el segundo factor (TOTP). Se guarda en una tabla aparte y vence a
     * los pocos minutos.
     */
    public String crearPendienteTotp(String usuarioId, String maquina, String ip) {
        try (Connection conn = dataSource.getConnection()) {
            String token = UuidV7.generar().toString();
            Instant expiraEn = Instant.now().plus(MINUTOS_VALIDEZ_PENDIENTE_TOTP, ChronoUnit.MINUTES);
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO sesiones_pendientes_totp (token, usuario_id, maquina, ip, expira_en)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, token);
                ps.setString(2, usuarioId);
                ps.setString(3, maquina);
                ps.setString(4, ip);
                ps.setString(5, expiraEn.toString());
                ps.executeUpdate();
            }
            return token;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo iniciar el segundo paso del login: " + e.getMessage(), e);
        }
    }

    public Optional<PendienteTotp> validarPendiente(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT usuario_id, maquina, ip, expira_en FROM sesiones_pendientes_totp WHERE token = ?")) {
            ps.setString(1, token);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                if (Instant.parse(rs.getString("expira_en")).isBefore(Instant.now())) {
                    cerrarPendiente(token);
                    return Optional.empty();
                }
                return Optional.of(new PendienteTotp(
                        rs.getString("usuario_id"),
                        rs.getString("maquina"),
                        rs.getString("ip")));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void cerrarPendiente(String token) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM sesiones_pendientes_totp WHERE token = ?")) {
            ps.setString(1, token);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public record PendienteTotp(String usuarioId, String maquina, String ip) {
    }

    public void cerrar(String token) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM sesiones WHERE token = ?")) {
            ps.setString(1, token);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Busca el rol que tiene el usuario dentro de la entidad indicada, no en general.
     * La misma persona puede ser Propietario en una empresa y Dependiente en otra —
     * por eso, con una entidad indicada, la consulta filtra por entidad_id y no mira el
     * rol a secas. Si aparecen varios roles, se conserva el más alto de la jerarquía, no
     * el primero que devuelva la consulta; sin entidad indicada, el más alto de los que el
     * usuario tenga en cualquiera de sus entidades.
     */
    public Optional<String> rolDe(String usuarioId, String entidadId) {
        boolean sinEntidad = entidadId == null || entidadId.isBlank();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sinEntidad
                     ? "SELECT rol FROM usuario_roles WHERE usuario_id = ?"
                     : "SELECT rol FROM usuario_roles WHERE usuario_id = ? AND entidad_id = ?")) {
            ps.setString(1, usuarioId);
            if (!sinEntidad) {
                ps.setString(2, entidadId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                String mejor = null;
                int mejorPrioridad = Integer.MAX_VALUE;
                while (rs.next()) {
                    String rol = rs.getString(1);
                    int prioridad = PRIORIDAD_ROLES.indexOf(rol);
                    if (prioridad >= 0 && prioridad < mejorPrioridad) {
                        mejorPrioridad = prioridad;
                        mejor = rol;
                    }
                }
                return Optional.ofNullable(mejor);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public record SesionInfo(String usuarioId, String nombreUsuario, String nombreCompleto) {
    }
}
