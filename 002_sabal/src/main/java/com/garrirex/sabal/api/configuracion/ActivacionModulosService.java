package com.garrirex.sabal.api.configuracion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Activación de módulos por entidad.
 *
 * <p>La activación respeta las dependencias entre módulos: no se puede
 * encender un módulo sin encender sus dependencias, y no se puede apagar
 * uno del que dependen otros que siguen encendidos.</p>
 *
 * <p>Reglas:</p>
 * <ul>
 *   <li>Activar un módulo enciende también sus dependencias (y las de ellas,
 *       recursivamente).</li>
 *   <li>Desactivar un módulo no se permite si algún módulo activo depende de
 *       él.</li>
 *   <li>Los módulos de {@link Modulo#SIEMPRE_ACTIVOS la base del sistema}
 *       no se pueden desactivar.</li>
 * </ul>
 */
public final class ActivacionModulosService {

    /**
     * Grafo de dependencias — módulo → los que necesita para funcionar. Lo que
     * NO está en el mapa no tiene prerrequisito fuera de la base del sistema.
     */
    private static final Map<Modulo, Set<Modulo>> DEPENDENCIAS = new EnumMap<>(Modulo.class);

    static {
        // Only direct dependencies are listed; transitive ones come from the recursion in
        // activarConDependencias. For example, COSTOS needs INVENTARIOS and nothing more.
        DEPENDENCIAS.put(Modulo.PUNTO_VENTA,
                EnumSet.of(Modulo.INVENTARIOS, Modulo.FINANZAS, Modulo.FACTURACION));
        DEPENDENCIAS.put(Modulo.COMPLEMENTOS_EXCEL, EnumSet.of(Modulo.CONTABILIDAD));
        DEPENDENCIAS.put(Modulo.COSTOS, EnumSet.of(Modulo.INVENTARIOS));
    }

    private final DataSource dataSource;

    public ActivacionModulosService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Estado de un módulo para la entidad. */
    public record EstadoModulo(String modulo, boolean activo) {
    }

    /**
     * Estado de todos los módulos para la entidad — los de la base del sistema
     * figuran siempre activos aunque no tengan fila.
     */
    public Map<Modulo, Boolean> listar(String entidadId) {
        Map<Modulo, Boolean> resultado = new EnumMap<>(Modulo.class);
        for (Modulo m : Modulo.values()) {
            // Every module starts with a value: true for the system base and false otherwise. A
            // stored row then overrides this default.
            resultado.put(m, Modulo.SIEMPRE_ACTIVOS.contains(m));
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT modulo, activo FROM modulos_activos WHERE entidad_id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        // An unknown code makes deCodigo throw IllegalArgumentException; that row
                        // is skipped and the default stays in place.
                        resultado.put(Modulo.deCodigo(rs.getString("modulo")), rs.getBoolean("activo"));
                    } catch (IllegalArgumentException e) {
                        // Una fila con un código ya no soportado se ignora.
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar los módulos activos: " + e.getMessage(), e);
        }
        return resultado;
    }

    /**
     * Activa un módulo y, recursivamente, sus dependencias. Devuelve los módulos
     * que quedaron encendidos por esta llamada.
     */
    public Set<Modulo> activar(String entidadId, Modulo modulo, String activadoPor) {
        // This collects every module written by this call, dependencies included, in enum order.
        Set<Modulo> activados = EnumSet.noneOf(Modulo.class);
        activarConDependencias(entidadId, modulo, activadoPor, activados);
        return activados;
    }

    private void activarConDependencias(String entidadId, Modulo modulo,
                                        String activadoPor, Set<Modulo> yaActivados) {
        if (yaActivados.contains(modulo)) {
            return; // evita ciclos y trabajo repetido
        }
        // Dependencies are written before the module itself, so a module is never stored active
        // while its prerequisites are still off.
        for (Modulo dependencia : DEPENDENCIAS.getOrDefault(modulo, Set.of())) {
            activarConDependencias(entidadId, dependencia, activadoPor, yaActivados);
        }
        // Each write uses its own connection with no enclosing transaction. If a later write
        // fails, the dependencies already written stay active.
        establecer(entidadId, modulo, true, activadoPor);
        // A module is marked only after it is written, so one shared by two dependents is written
        // once.
        yaActivados.add(modulo);
    }

    /**
     * Desactiva un módulo. Falla si algún módulo activo depende de él, o si es
     * parte de la base del sistema.
     */
    public void desactivar(String entidadId, Modulo modulo) {
        if (Modulo.SIEMPRE_ACTIVOS.contains(modulo)) {
            throw new IllegalArgumentException("El módulo " + modulo.codigo()
                    + " no se puede desactivar — es parte de la base del sistema.");
        }
        Map<Modulo, Boolean> estadoActual = listar(entidadId);
        // Only direct dependents that are currently active block the change; the check reads
        // current state from the database first.
        List<String> dependientes = DEPENDENCIAS.entrySet().stream()
                .filter(e -> e.getValue().contains(modulo))
                .filter(e -> Boolean.TRUE.equals(estadoActual.get(e.getKey())))
                .map(e -> e.getKey().codigo())
                .collect(Collectors.toList());
        if (!dependientes.isEmpty()) {
            throw new IllegalStateException("No se puede desactivar " + modulo.codigo()
                    + " — los siguientes módulos activos dependen de él: "
                    + String.join(", ", dependientes) + ". Desactívelos primero.");
        }
        // activado_por is stored as null when a module is turned off.
        establecer(entidadId, modulo, false, null);
    }

    /**
     * This is an upsert on (entidad_id, modulo). An existing row gets its flag, author and
     * timestamp replaced; activado_en is set only on update, so a new row relies on the table
     * default.
     */
    private void establecer(String entidadId, Modulo modulo, boolean activo, String activadoPor) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO modulos_activos (entidad_id, modulo, activo, activado_por)
                VALUES (?, ?, ?, ?)
                ON CONFLICT (entidad_id, modulo) DO UPDATE SET
                    activo = excluded.activo, activado_en = CURRENT_TIMESTAMP, activado_por = excluded.activado_por
                """)) {
            ps.setString(1, entidadId);
            ps.setString(2, modulo.codigo());
            ps.setBoolean(3, activo);
            ps.setString(4, activadoPor);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo actualizar el módulo " + modulo.codigo()
                    + ": " + e.getMessage(), e);
        }
    }
}
