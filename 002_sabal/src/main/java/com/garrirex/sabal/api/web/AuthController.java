/*
 * Handles sign-in for the API in one or two steps. login checks the user name and password, then
 * either opens a session at once or, when the user has TOTP enabled, returns a pending token.
 * loginTotp must later exchange that pending token, together with a valid code, for a real
 * session. Every outcome of both steps is written to the audit log with the caller's machine and
 * remote address. The only state the controller keeps itself is pendientesConCambioClave, which
 * carries the password-change flag from the first step to the second.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.seguridad.AuditoriaService;
import com.garrirex.sabal.api.seguridad.SesionService;
import com.garrirex.sabal.api.seguridad.UsuarioService;
import com.garrirex.sabal.api.seguridad.UsuarioTotpService;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class AuthController {

    private final UsuarioService usuarioService;
    private final UsuarioTotpService totpService;
    private final SesionService sesionService;
    private final AuditoriaService auditoriaService;
    /**
     * Keys are pending TOTP tokens. An entry exists only when the password check said the user
     * must change the password, and loginTotp removes it once the code is accepted. The map is
     * needed because the pending response itself always reports requiereCambioClave as false.
     */
    private final Map<String, Boolean> pendientesConCambioClave = new ConcurrentHashMap<>();

    /**
     * Each service is built here over the same DataSource; the database path is handed only to the
     * TOTP service.
     */
    public AuthController(DataSource dataSource, Path rutaBaseDeDatos) {
        this.usuarioService = new UsuarioService(dataSource);
        this.totpService = new UsuarioTotpService(dataSource, rutaBaseDeDatos);
        this.sesionService = new SesionService(dataSource);
        this.auditoriaService = new AuditoriaService(dataSource);
    }

    public record SolicitudLogin(String nombreUsuario, String contrasena, String maquina) {}

    public record RespuestaLogin(String token, String usuarioId, String nombreCompleto,
                                 boolean requiereCambioClave, boolean requiereTotp,
                                 String tokenPendienteTotp) {

        /**
         * Full-session response: requiereTotp is fixed to false and no pending token is sent.
         */
        static RespuestaLogin conSesion(String token, String usuarioId, String nombreCompleto,
                                        boolean requiereCambioClave) {
            return new RespuestaLogin(token, usuarioId, nombreCompleto, requiereCambioClave, false, null);
        }

        /**
         * First-step response when a code is still needed: there is no session token, and
         * requiereCambioClave is false here whatever the password check said; the real flag
         * travels through pendientesConCambioClave.
         */
        static RespuestaLogin pendienteDeTotp(String tokenPendiente, String usuarioId, String nombreCompleto) {
            return new RespuestaLogin(null, usuarioId, nombreCompleto, false, true, tokenPendiente);
        }
    }

    @PostMapping("/login")
    public ResponseEntity<?> login(@RequestBody SolicitudLogin s, HttpServletRequest request) {
        String ip = request.getRemoteAddr();
        // A missing password becomes an empty char array rather than null, so autenticar always
        // receives an array.
        UsuarioService.ResultadoAutenticacion resultado =
                usuarioService.autenticar(
                        s.nombreUsuario(),
                        s.contrasena() == null ? new char[0] : s.contrasena().toCharArray());

        if (!resultado.exitosa()) {
            // The user id is unknown on failure, so the audit row carries null for it and only the
            // name that was typed.
            auditoriaService.registrar(null, s.nombreUsuario(), s.maquina(), ip,
                    "seguridad", "login_fallido", "usuarios");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", mensajeDeRechazo(resultado.motivoRechazo())));
        }

        if (totpService.estaHabilitado(resultado.usuarioId())) {
            // Only the pending token is issued at this point; no session exists until loginTotp
            // succeeds.
            String tokenPendiente = sesionService.crearPendienteTotp(resultado.usuarioId(), s.maquina(), ip);
            if (resultado.requiereCambioClave()) {
                pendientesConCambioClave.put(tokenPendiente, Boolean.TRUE);
            }
            auditoriaService.registrar(resultado.usuarioId(), s.nombreUsuario(), s.maquina(), ip,
                    "seguridad", "login_paso1_totp_pendiente", "usuarios");
            return ResponseEntity.ok(RespuestaLogin.pendienteDeTotp(tokenPendiente, resultado.usuarioId(),
                    s.nombreUsuario()));
        }

        String token = sesionService.crear(resultado.usuarioId(), s.maquina(), ip);
        auditoriaService.registrar(resultado.usuarioId(), s.nombreUsuario(), s.maquina(), ip,
                "seguridad", "login", "usuarios");

        return ResponseEntity.ok(RespuestaLogin.conSesion(token, resultado.usuarioId(),
                s.nombreUsuario(), resultado.requiereCambioClave()));
    }

    public record SolicitudLoginTotp(String tokenPendienteTotp, String codigo) {}

    @PostMapping("/login/totp")
    public ResponseEntity<?> loginTotp(@RequestBody SolicitudLoginTotp s, HttpServletRequest request) {
        // An empty result covers every pending token that validarPendiente does not accept, and
        // all of them get the same expiry message.
        Optional<SesionService.PendienteTotp> pendiente = sesionService.validarPendiente(s.tokenPendienteTotp());
        if (pendiente.isEmpty()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "El código expiró. Vuelva a iniciar sesión."));
        }

        String usuarioId = pendiente.get().usuarioId();
        if (!totpService.verificarCodigoDeLogin(usuarioId, s.codigo())) {
            // The pending token is not closed on a wrong code; only a correct code reaches
            // cerrarPendiente below.
            auditoriaService.registrar(usuarioId, null, pendiente.get().maquina(), pendiente.get().ip(),
                    "seguridad", "login_totp_incorrecto", "usuarios");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Código incorrecto."));
        }

        // The pending token is closed and its password-change flag taken out before the session is
        // opened. Boolean.TRUE.equals turns an absent entry into false.
        sesionService.cerrarPendiente(s.tokenPendienteTotp());
        boolean requiereCambioClave = Boolean.TRUE.equals(pendientesConCambioClave.remove(s.tokenPendienteTotp()));

        // If the user record is not found, the audit name and the returned full name are both
        // null, but the session is still created.
        Optional<UsuarioService.UsuarioInfo> info = usuarioService.buscarInfoBasica(usuarioId);
        String token = sesionService.crear(usuarioId, pendiente.get().maquina(), pendiente.get().ip());
        auditoriaService.registrar(usuarioId, info.map(UsuarioService.UsuarioInfo::nombreUsuario).orElse(null),
                pendiente.get().maquina(), pendiente.get().ip(), "seguridad", "login", "usuarios");

        return ResponseEntity.ok(RespuestaLogin.conSesion(token, usuarioId,
                info.map(UsuarioService.UsuarioInfo::nombreCompleto).orElse(null), requiereCambioClave));
    }

    @PostMapping("/logout")
    public void logout(@RequestBody Map<String, String> body) {
        // Whatever token value the body holds, including null when the key is missing, is passed
        // straight to cerrar; the endpoint returns no body.
        sesionService.cerrar(body.get("token"));
    }

    @GetMapping("/estado")
    public Map<String, Boolean> estado() {
        // Lets a client find out whether any user exists yet, with no authentication step
        // involved.
        return Map.of("usuariosExisten", usuarioService.existeAlgunUsuario());
    }

    /**
     * Maps a rejection reason to a user-facing message. Null or any unknown reason gives the
     * generic wrong-credentials text, so the reply never says whether the name or the password
     * failed. Any reason starting with bloqueado_hasta_ gives the lockout text whatever follows
     * the prefix, and usuario_inactivo gives the inactive text.
     */
    private String mensajeDeRechazo(String motivo) {
        if (motivo == null) return "Usuario o contraseña incorrectos.";
        if (motivo.startsWith("bloqueado_hasta_")) {
            return "Cuenta bloqueada por demasiados intentos fallidos. Inténtelo más tarde o pida a un administrador que la desbloquee.";
        }
        return switch (motivo) {
            case "usuario_inactivo" -> "Este usuario está inactivo.";
            default -> "Usuario o contraseña incorrectos.";
        };
    }
}
