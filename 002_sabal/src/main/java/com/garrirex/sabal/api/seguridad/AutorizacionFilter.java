/*
 * Guards protected /api/ requests before they reach a controller. Non-API paths and the exact
 * public routes pass through untouched, and so does every API path while the usuarios table is
 * empty. Other requests must carry a session token that SesionService accepts; the role resolved
 * for the X-Sabal-Entidad entity then limits methods and modules. Writes to entity-scoped modules
 * are refused while the license is read-only, with that state cached for 60 seconds in two
 * volatile fields. Accepted writes, and reads by operador_complementos, are logged through
 * AuditoriaService before the chain continues; each rejection writes a JSON error and stops the
 * chain.
 */
package com.garrirex.sabal.api.seguridad;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrirex.sabal.api.licenciamiento.EstadoLicenciaService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * La puerta principal de la API: por cada llamada a una ruta protegida, verifica que
 * la sesión siga siendo válida y que el usuario tenga rol en la entidad indicada. Si
 * alguna de las dos falla, responde con 401 o 403 antes de que la petición siquiera
 * llegue al controlador que la iba a atender.
 *
 * También registra automáticamente cada acción de escritura en la bitácora de auditoría
 * — de esa forma los controladores no tienen que acordarse de hacerlo por su cuenta.
 * Las lecturas ("GET") no dejan rastro de auditoría, salvo las del rol Operador de
 * Complementos.
 */
@Component
public final class AutorizacionFilter extends OncePerRequestFilter {

    /**
     * Matched exactly against the request URI, which has no query string; any other path, even one
     * with a trailing slash, goes through the full checks.
     */
    private static final Set<String> RUTAS_PUBLICAS = Set.of("/api/auth/login", "/api/auth/login/totp", "/api/auth/estado");
    /**
     * Module names are the path segment right after /api, as moduloDe extracts it; a dependiente
     * is refused these whatever the HTTP method.
     */
    private static final Set<String> MODULOS_BLOQUEADOS_PARA_DEPENDIENTE = Set.of(
            "trabajadores",
            "nominas",
            "cajas",
            "cobros",
            "pagos",
            "creditos",
            "conciliacion",
            "revalorizacion",
            "activos-fijos",
            "socios",
            "distribuciones-utilidad",
            "costos",
            "usuarios",
            "migracion",
            "respaldos",
            "licencia"
    );
    /**
     * Modules not tied to one entity: a missing role in the given entity does not block them, and
     * they are exempt from the license read-only check.
     */
    private static final Set<String> MODULOS_SIN_ALCANCE_DE_ENTIDAD = Set.of("usuarios", "licencia", "respaldos");
    /**
     * An allow-list rather than a block-list: a vendedor reaches only these modules, so the empty
     * module from a bare "/api" path is refused too.
     */
    private static final Set<String> MODULOS_PERMITIDOS_PARA_VENDEDOR = Set.of("pos");
    private static final Set<String> MODULOS_BLOQUEADOS_PARA_OPERADOR_COMPLEMENTOS = Set.of("configuracion");
    private static final String HEADER_TOKEN = "X-Sabal-Token";
    private static final String HEADER_ENTIDAD = "X-Sabal-Entidad";
    private static final String HEADER_MAQUINA = "X-Sabal-Maquina";
    /**
     * How long one license state is reused before estadoActual is called again, in milliseconds.
     */
    private static final long DURACION_CACHE_LICENCIA_MS = 60_000L;

    private final DataSource dataSource;
    private final SesionService sesionService;
    private final AuditoriaService auditoriaService;
    private final EstadoLicenciaService estadoLicenciaService;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * A single cached license state shared by all requests and every entity; volatile makes each
     * write visible across threads but the two fields are updated separately.
     */
    private volatile EstadoLicenciaService.EstadoLicencia licenciaEnCache;
    /**
     * Epoch millisecond after which the cache is stale; with the initial null cache the first
     * check always queries.
     */
    private volatile long licenciaCacheExpiraEn;

    /**
     * Each helper service is built here over the same DataSource instead of being injected;
     * rutaBaseDeDatos goes only to the license service.
     */
    public AutorizacionFilter(DataSource dataSource, Path rutaBaseDeDatos) {
        this.dataSource = dataSource;
        this.sesionService = new SesionService(dataSource);
        this.auditoriaService = new AuditoriaService(dataSource);
        this.estadoLicenciaService = new EstadoLicenciaService(dataSource, rutaBaseDeDatos);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String ruta = request.getRequestURI();
        if (!ruta.startsWith("/api/") || RUTAS_PUBLICAS.contains(ruta)) {
            chain.doFilter(request, response);
            return;
        }

        // Mientras la instalación todavía no haya creado el primer usuario, no hay
        // ninguna sesión que validar: se dejan pasar todas las rutas de "/api/".
        if (noHayUsuariosTodavia()) {
            chain.doFilter(request, response);
            return;
        }

        // A missing or blank header makes validar return empty without a database call, so the
        // request gets 401.
        String token = request.getHeader(HEADER_TOKEN);
        Optional<SesionService.SesionInfo> sesion = sesionService.validar(token);
        if (sesion.isEmpty()) {
            rechazar(response, HttpServletResponse.SC_UNAUTHORIZED, "Sesión no válida o expirada. Vuelva a iniciar sesión.");
            return;
        }

        String entidadId = request.getHeader(HEADER_ENTIDAD);
        // Built from servlet path plus path info, which excludes any context path, while ruta is
        // the raw URI used for the public and reopen checks.
        String modulo = moduloDe(request.getServletPath() + Optional.ofNullable(request.getPathInfo()).orElse(""));
        boolean sinAlcanceDeEntidad = MODULOS_SIN_ALCANCE_DE_ENTIDAD.contains(modulo);
        // Sin cabecera de entidad rigen las mismas restricciones, con el rol más alto que el
        // usuario tenga en sus entidades.
        Optional<String> rol = sesionService.rolDe(sesion.get().usuarioId(), entidadId);
        // Role checks run when a role was found or an entity header was sent; a user with no role
        // anywhere and no header goes on to the license and audit steps with no role restriction.
        if (rol.isPresent() || entidadId != null && !entidadId.isBlank()) {
            // With an entity header but no role there, access is still allowed for modules without
            // entity scope, or while the entity has no role rows yet.
            if (rol.isEmpty() && !sinAlcanceDeEntidad && !noHayRolesTodaviaEnEntidad(entidadId)) {
                rechazar(response, HttpServletResponse.SC_FORBIDDEN, "No tiene un rol asignado en esta entidad.");
                return;
            }
            if (rol.isPresent()) {
                // Checked before any module rule: a non-GET request from either read-only role is
                // refused whatever the module.
                if (("consultor".equals(rol.get()) || "operador_complementos".equals(rol.get())) && !"GET".equalsIgnoreCase(request.getMethod())) {
                    rechazar(response, HttpServletResponse.SC_FORBIDDEN, "consultor".equals(rol.get())
                            ? "El rol consultor es de solo lectura."
                            : "El rol Operador de Complementos es de solo lectura.");
                    return;
                }
                if ("operador_complementos".equals(rol.get()) && MODULOS_BLOQUEADOS_PARA_OPERADOR_COMPLEMENTOS.contains(modulo)) {
                    rechazar(response, HttpServletResponse.SC_FORBIDDEN, "El rol Operador de Complementos no puede abrir Codificadores.");
                    return;
                }
                if ("dependiente".equals(rol.get()) && MODULOS_BLOQUEADOS_PARA_DEPENDIENTE.contains(modulo)) {
                    rechazar(response, HttpServletResponse.SC_FORBIDDEN, "Su rol no tiene acceso a este módulo.");
                    return;
                }
                // rolDe keeps the highest-priority role, so a user who also holds a higher role in
                // the entity never reaches this branch.
                if ("vendedor".equals(rol.get()) && !MODULOS_PERMITIDOS_PARA_VENDEDOR.contains(modulo)) {
                    rechazar(response, HttpServletResponse.SC_FORBIDDEN, "Su rol no tiene acceso a este módulo.");
                    return;
                }
                // Uses the raw URI, so "/api/periodos/7/reabrir" matches; the periodos module is
                // not otherwise blocked for dependiente.
                if ("dependiente".equals(rol.get()) && esRutaDeReaperturaDePeriodo(ruta)) {
                    rechazar(response, HttpServletResponse.SC_FORBIDDEN, "Su rol no tiene autorización para reabrir un período.");
                    return;
                }
                // Read back by the audit branch below to detect operador_complementos reads; left
                // unset when no role was found.
                request.setAttribute("sabal.rol", rol.get());
            }
        }

        // Any method other than GET counts as a write, including HEAD and OPTIONS.
        boolean esEscritura = !"GET".equalsIgnoreCase(request.getMethod());
        // Con la licencia en modo de solo lectura, se rechazan las escrituras de los
        // módulos que dependen de una entidad.
        if (esEscritura && !sinAlcanceDeEntidad && entidadId != null && !entidadId.isBlank() && entidadSuspendidaPorLicencia(entidadId)) {
            rechazar(response, 402, "La licencia venció hace más de 15 días. El sistema quedó en modo de solo lectura — puede seguir consultando y exportando sus datos, pero no capturar operaciones nuevas. Contacte a Acme Software para renovar.");
            return;
        }
        // Toda operación que cambia datos queda registrada en la bitácora; también las
        // lecturas del rol Operador de Complementos.
        if (esEscritura) {
            // Logged before the chain runs, so the entry exists even if the controller later
            // fails.
            auditoriaService.registrar(
                    sesion.get().usuarioId(),
                    sesion.get().nombreUsuario(),
                    request.getHeader(HEADER_MAQUINA),
                    request.getRemoteAddr(),
                    modulo,
                    accionDe(request.getMethod()),
                    modulo);
        } else if ("operador_complementos".equals(request.getAttribute("sabal.rol"))) {
            // Reads are audited only for this role; when no role was resolved the attribute is
            // absent and the read leaves no entry.
            auditoriaService.registrar(
                    sesion.get().usuarioId(),
                    sesion.get().nombreUsuario(),
                    request.getHeader(HEADER_MAQUINA),
                    request.getRemoteAddr(),
                    modulo,
                    "consultar",
                    modulo);
        }

        chain.doFilter(request, response);
    }

    /**
     * Any fresh cached state answers for every entity: a read-only state cached at t=0 is returned
     * for all entities until t=60000 ms, after which the next call looks up the name and replaces
     * the cache.
     */
    private boolean entidadSuspendidaPorLicencia(String entidadId) {
        long ahora = System.currentTimeMillis();
        EstadoLicenciaService.EstadoLicencia cache = licenciaEnCache;
        if (cache != null && ahora < licenciaCacheExpiraEn) {
            return cache.soloLectura();
        }
        String nombreEntidad = nombreDeEntidad(entidadId);
        // Nothing is cached in this case, so every later write for this entity repeats the lookup.
        if (nombreEntidad == null) {
            return false; // entidad desconocida: no se bloquea
        }
        EstadoLicenciaService.EstadoLicencia estado = estadoLicenciaService.estadoActual(nombreEntidad);
        licenciaEnCache = estado;
        licenciaCacheExpiraEn = ahora + DURACION_CACHE_LICENCIA_MS;
        return estado.soloLectura();
    }

    private String nombreDeEntidad(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT nombre FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // A database error yields null, which the caller treats as an unknown entity and so
            // does not block the write.
            return null;
        }
    }

    /**
     * Runs one count query on every protected request.
     */
    private boolean noHayUsuariosTodavia() {
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM usuarios");
            // COUNT(*) always returns one row; a database error becomes a RuntimeException and
            // aborts the request.
            rs.next();
            return rs.getInt(1) == 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mientras una entidad todavía no tiene ni un solo rol asignado, se deja entrar sin
     * rol formal; de otra forma nunca se podría asignar el primero.
     */
    private boolean noHayRolesTodaviaEnEntidad(String entidadId) {
        // A query failure propagates as a RuntimeException instead of granting access.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) FROM usuario_roles WHERE entidad_id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1) == 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean esRutaDeReaperturaDePeriodo(String ruta) {
        return ruta.startsWith("/api/periodos/") && ruta.endsWith("/reabrir");
    }

    private String moduloDe(String ruta) {
        // "/api/facturas/123" → "facturas"
        String[] partes = ruta.split("/");
        // The leading slash produces an empty first element, so index 2 is the segment after
        // "api"; "/api" alone yields two parts and the empty module, which matches no set above.
        return partes.length > 2 ? partes[2] : "";
    }

    private String accionDe(String metodoHttp) {
        return switch (metodoHttp.toUpperCase()) {
            case "DELETE" -> "eliminar";
            case "PUT", "PATCH" -> "modificar";
            // Every other non-GET method, POST and also HEAD or OPTIONS, is logged as crear.
            default -> "crear";
        };
    }

    /**
     * Sets only the status and a JSON body {"error": mensaje}; every caller returns right after,
     * so the chain never runs for a rejected request.
     */
    private void rechazar(HttpServletResponse response, int status, String mensaje) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(mapper.writeValueAsString(Map.of("error", mensaje)));
    }
}
