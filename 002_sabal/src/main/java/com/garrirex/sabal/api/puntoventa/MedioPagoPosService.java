/*
 * Keeps each entity's point-of-sale payment methods in medios_pago_pos, each with a
 * PosVentaService.TipoMedioPago and a currency label of "base" or "alternativa". crear normalises
 * the currency, checks the entity's usar_moneda_alternativa flag in entidades before allowing
 * "alternativa", and inserts a row. sembrarPorDefectoSiVacio uses the private listar overload to
 * detect an entity with no active methods, then calls crear once for each PRECARGA entry. Deletion
 * only sets activo to false, so removed methods vanish from listar and also count as absent for
 * seeding.
 */
package com.garrirex.sabal.api.puntoventa;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Catálogo de medios de pago del punto de venta por entidad. Cada medio tiene un tipo de cobro
 * ({@link PosVentaService.TipoMedioPago}) y una moneda. Eliminar un medio solo lo desactiva.
 */
public final class MedioPagoPosService {

    /**
     * Medios de pago (descripción, tipo) que se siembran en una entidad sin ningún medio activo;
     * siempre con {@code moneda = "base"}.
     */
    private static final List<Object[]> PRECARGA = List.of(
            new Object[]{"Efectivo", "COBRO_EFECTIVO"},
            new Object[]{"Transferm\u00f3vil", "COBRO_BANCO"},
            new Object[]{"EnZona", "COBRO_BANCO"},
            new Object[]{"Transferencia bancaria", "COBRO_BANCO"},
            new Object[]{"Tarjeta", "COBRO_BANCO"});

    private final DataSource dataSource;

    public MedioPagoPosService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A null or blank moneda becomes "base". Any other value except "alternativa" is stored as
     * given, with no check.
     */
    public String crear(String entidadId, String descripcion, PosVentaService.TipoMedioPago tipo, String moneda) {
        if (moneda == null || moneda.isBlank()) {
            moneda = "base";
        }
        // Only "alternativa" needs the entity lookup. For example, an entity whose
        // usar_moneda_alternativa is false, or an entidadId missing from entidades, gets
        // IllegalStateException and no row is written.
        if ("alternativa".equals(moneda) && !entidadUsaMonedaAlternativa(entidadId)) {
            throw new IllegalStateException(
                    "Esta entidad no tiene activada \"Usar Moneda Alternativa\" en Inventarios \u2014 "
                            + "no se puede crear un medio de pago en moneda alternativa.");
        }
        try (Connection conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO medios_pago_pos (id, entidad_id, descripcion, tipo, moneda)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, descripcion);
                // The enum name is stored as text, and the private listar turns it back with
                // valueOf. Renaming a constant would make existing rows fail to load with
                // IllegalArgumentException.
                ps.setString(4, tipo.name());
                ps.setString(5, moneda);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el medio de pago: " + e.getMessage(), e);
        }
    }

    /**
     * Siembra la precarga solo cuando la entidad no tiene NINGÚN medio de pago activo.
     */
    public void sembrarPorDefectoSiVacio(String entidadId) {
        try (Connection conn = dataSource.getConnection()) {
            // The emptiness check runs on this connection, but each crear below opens its own
            // connection. Two concurrent calls for the same empty entity could therefore both pass
            // this check and seed twice.
            if (!listar(conn, entidadId).isEmpty()) {
                return;
            }
            for (Object[] fila : PRECARGA) {
                // The tipo strings in PRECARGA must match TipoMedioPago constant names, or valueOf
                // throws before that row is inserted. Rows already created by earlier iterations
                // remain.
                crear(entidadId, (String) fila[0], PosVentaService.TipoMedioPago.valueOf((String) fila[1]), "base");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Public entry that opens a connection and delegates to the private overload, turning
     * SQLException into a RuntimeException with a message.
     */
    public List<MedioPagoInfo> listar(String entidadId) {
        try (Connection conn = dataSource.getConnection()) {
            return listar(conn, entidadId);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar los medios de pago: " + e.getMessage(), e);
        }
    }

    /** Versión que reutiliza la conexión del llamante. */
    private List<MedioPagoInfo> listar(Connection conn, String entidadId) throws SQLException {
        // Filters on activo and orders by descripcion. activo is selected but not read, because
        // only active rows reach the record.
        List<MedioPagoInfo> resultado = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        SELECT id, descripcion, tipo, moneda, activo FROM medios_pago_pos
                        WHERE entidad_id = ? AND activo ORDER BY descripcion
                        """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new MedioPagoInfo(
                            rs.getString("id"),
                            rs.getString("descripcion"),
                            PosVentaService.TipoMedioPago.valueOf(rs.getString("tipo")),
                            rs.getString("moneda")));
                }
            }
        }
        return resultado;
    }

    /**
     * Soft delete with no check on the number of rows touched. Once an entity's last active method
     * is deleted, the next sembrarPorDefectoSiVacio call seeds the full PRECARGA set again.
     */
    public void eliminar(String id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE medios_pago_pos SET activo = FALSE WHERE id = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo eliminar el medio de pago: " + e.getMessage(), e);
        }
    }

    /** Indica si la entidad tiene activada la opción {@code usar_moneda_alternativa}; {@code false} si no existe. */
    private boolean entidadUsaMonedaAlternativa(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT usar_moneda_alternativa FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing entity row gives false through rs.next(), the same result as a flag
                // set to false.
                return rs.next() && rs.getBoolean(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@code moneda}: {@code "base"} (la default) o {@code "alternativa"} (solo para entidades con la
     * opción {@code usar_moneda_alternativa} activada).
     */
    public record MedioPagoInfo(String id, String descripcion, PosVentaService.TipoMedioPago tipo, String moneda) {}
}
