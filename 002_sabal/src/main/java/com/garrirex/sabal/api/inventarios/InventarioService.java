/*
 * Keeps a product catalog, warehouses and per-warehouse stock, and values stock by weighted
 * average cost. Entries and exits each read the current stock row through existenciaActual, write
 * the new quantity and average with an upsert, append a row to movimientos_inventario and set the
 * product's tiene_movimientos flag, which then blocks editarDescripcionYUnidad. Each movement has
 * two overloads: one opens its own connection, holds the shared CERROJO_EXISTENCIAS monitor and
 * commits or rolls back; the other works inside a transaction the caller owns. Quantities and
 * money are written as decimal strings and parsed back into BigDecimal and Dinero.
 */
package com.garrirex.sabal.api.inventarios;

import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public final class InventarioService {

    /** Tipos de movimiento validos. */
    public static final Set<String> TIPOS_VALIDOS = Set.of(
            "entrada_compra", "entrada_produccion", "entrada_donacion",
            "entrada_transferencia", "entrada_sobrante", "entrada_devolucion_cliente",
            "entrada_exportacion",
            "salida_venta", "salida_gasto", "salida_produccion",
            "salida_transferencia", "salida_faltante", "salida_merma",
            "salida_rotura", "salida_deterioro", "salida_devolucion_proveedor",
            "salida_exportacion");

    /**
     * Every public method without a Connection parameter takes its own connection from here and
     * closes it on return through try-with-resources.
     */
    private final DataSource dataSource;

    public InventarioService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Runs before any SQL, so an unknown type leaves the database untouched; a null tipo ends in
     * NullPointerException instead, because Set.of collections throw from contains(null).
     */
    private static void exigirTipoValido(String tipo) {
        if (!TIPOS_VALIDOS.contains(tipo)) {
            throw new IllegalArgumentException("Tipo de movimiento de inventario no reconocido: \""
                    + tipo + "\". Debe ser uno de " + TIPOS_VALIDOS + ".");
        }
    }

    // ===== Productos =======================================================

    public String crearProducto(String entidadId, String codigo, String descripcion,
                                String unidadMedida, String cuentaInventarioCodigo) {
        try (Connection conn = dataSource.getConnection()) {
            // The account code is turned into its id on the same connection before the insert, so
            // the product row stores the account id, not the code the caller passed.
            String cuentaInventarioId = CuentaLookup.exigir(conn, entidadId, cuentaInventarioCodigo);
            // The id is generated in Java, so it can be returned without reading the inserted row
            // back.
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO productos (id, entidad_id, codigo, descripcion, unidad_medida, cuenta_inventario_id)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, descripcion);
                ps.setString(5, unidadMedida);
                ps.setString(6, cuentaInventarioId);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            // Any SQLException from the lookup or the insert becomes an unchecked RuntimeException
            // carrying the driver message.
            throw new RuntimeException("No se pudo crear el producto: " + e.getMessage(), e);
        }
    }

    /**
     * Edita la descripcion y la unidad de medida de un producto. Una vez que el
     * producto tiene al menos un movimiento registrado, su descripcion y unidad
     * de medida no se pueden cambiar (regla de la seccion 5.1).
     */
    public void editarDescripcionYUnidad(String productoId, String nuevaDescripcion,
                                         String nuevaUnidad) {
        try (Connection conn = dataSource.getConnection()) {
            boolean tieneMovimientos;
            // The flag is checked first: a missing product gives IllegalArgumentException, one
            // with movements gives IllegalStateException, and in both cases the UPDATE below never
            // runs.
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT tiene_movimientos FROM productos WHERE id = ?")) {
                ps.setString(1, productoId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No existe el producto " + productoId);
                    }
                    // marcarConMovimientos sets this to true on every entry and exit registered
                    // through this class.
                    tieneMovimientos = rs.getBoolean(1);
                }
            }
            if (tieneMovimientos) {
                throw new IllegalStateException("No se puede cambiar la descripción ni la unidad "
                        + "de medida: el producto ya tiene movimientos registrados "
                        + "(regla de la 5.1).");
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE productos SET descripcion = ?, unidad_medida = ? WHERE id = ?")) {
                ps.setString(1, nuevaDescripcion);
                ps.setString(2, nuevaUnidad);
                ps.setString(3, productoId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // ===== Almacenes =====================================================

    public record AlmacenInfo(String id, String nombre, String responsable) {}

    /**
     * Returns an empty list when the entity has no warehouses; rows come sorted by name.
     */
    public List<AlmacenInfo> listarAlmacenes(String entidadId) {
        List<AlmacenInfo> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, nombre, responsable FROM almacenes WHERE entidad_id = ? ORDER BY nombre")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new AlmacenInfo(rs.getString("id"), rs.getString("nombre"),
                            rs.getString("responsable")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los almacenes: " + e.getMessage(), e);
        }
        return resultado;
    }

    public String crearAlmacen(String entidadId, String nombre, String responsable) {
        try (Connection conn = dataSource.getConnection()) {
            // Unlike crearProducto, no account is resolved here; the row is inserted with the
            // values as given.
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO almacenes (id, entidad_id, nombre, responsable) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, nombre);
                ps.setString(4, responsable);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // ===== Movimientos (entradas y salidas) ==============================

    /**
     * Registra una entrada en su propia transaccion; la entrada recalcula el
     * costo promedio ponderado.
     */
    public void registrarEntrada(String entidadId, String productoId, String almacenId,
                                 String tipo, LocalDate fecha, BigDecimal cantidad,
                                 Dinero costoUnitario) {
        // Holding the monitor from the stock read through the commit keeps self-transactional
        // entries and exits in this JVM from computing from the same stock row.
        synchronized (CERROJO_EXISTENCIAS) {
            try (Connection conn = dataSource.getConnection()) {
                // With autocommit off, the stock upsert, the movement insert and the flag update
                // become visible together or not at all.
                conn.setAutoCommit(false);
                try {
                    registrarEntrada(conn, entidadId, productoId, almacenId, tipo, fecha,
                            cantidad, costoUnitario);
                    conn.commit();
                } catch (RuntimeException | SQLException e) {
                    // Undoes any partial writes, then rethrows unchecked exceptions unchanged and
                    // wraps SQLExceptions, including a failed commit.
                    conn.rollback();
                    throw (e instanceof RuntimeException re) ? re : new RuntimeException(e);
                }
            } catch (SQLException e) {
                // Reached for failures of getConnection, setAutoCommit or the rollback itself.
                throw new RuntimeException("No se pudo registrar la entrada: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Usa la conexion (y la transaccion) que le entregue el llamador.
     */
    public void registrarEntrada(Connection conn, String entidadId, String productoId,
                                 String almacenId, String tipo, LocalDate fecha,
                                 BigDecimal cantidad, Dinero costoUnitario) throws SQLException {
        // Type and quantity are validated before the stock is read, so a rejected call performs no
        // SQL.
        exigirTipoValido(tipo);
        if (cantidad.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad de una entrada debe ser positiva.");
        }
        // The read happens inside the caller's transaction, so the weighted average is computed
        // against the quantity this same transaction will overwrite; this overload takes no shared
        // lock, while the self-transactional one does.
        Existencia actual = existenciaActual(conn, productoId, almacenId);
        BigDecimal nuevaCantidad = actual.cantidad().add(cantidad);
        // Costo promedio ponderado por las cantidades.
        BigDecimal valorActual = actual.cantidad().multiply(actual.costoPromedio().comoBigDecimal());
        BigDecimal valorEntrada = cantidad.multiply(costoUnitario.comoBigDecimal());
        // Example: 10 units at 5.00 plus an entry of 5 at 8.00 gives (50 + 40) / 15 = 6.000000,
        // kept to six decimals with HALF_UP before Dinero.de; the zero branch only keeps divide
        // from failing when the summed quantity is zero.
        BigDecimal nuevoCostoPromedio = nuevaCantidad.signum() == 0
                ? BigDecimal.ZERO
                : valorActual.add(valorEntrada).divide(nuevaCantidad, 6, RoundingMode.HALF_UP);

        // The stock row is upserted, so a product's first entry into a warehouse creates it and
        // later entries overwrite it.
        actualizarExistencia(conn, productoId, almacenId, nuevaCantidad, Dinero.de(nuevoCostoPromedio));
        // The movement records the entry's own unit cost rather than the new average, and carries
        // no voucher id.
        insertarMovimiento(conn, entidadId, productoId, almacenId, tipo, fecha,
                cantidad, costoUnitario, null);
        // Runs on every entry, even when the flag is already true.
        marcarConMovimientos(conn, productoId);
    }

    /**
     * Cerrojo compartido: serializa la lectura de la existencia y su descuento
     * en las salidas, para que dos salidas concurrentes no descuenten la misma
     * cantidad.
     */
    public static final Object CERROJO_EXISTENCIAS = new Object();

    /**
     * Registra una salida. Usa el costo PROMEDIO vigente, no PEPS. Devuelve el
     * costo de lo salido.
     */
    public Dinero registrarSalida(String entidadId, String productoId, String almacenId,
                                  String tipo, LocalDate fecha, BigDecimal cantidad) {
        // Same open, run, commit or roll back pattern as the self-transactional registrarEntrada.
        synchronized (CERROJO_EXISTENCIAS) {
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    Dinero resultado = registrarSalida(conn, entidadId, productoId, almacenId,
                            tipo, fecha, cantidad);
                    conn.commit();
                    return resultado;
                } catch (RuntimeException | SQLException e) {
                    conn.rollback();
                    throw (e instanceof RuntimeException re) ? re : new RuntimeException(e);
                }
            } catch (SQLException e) {
                throw new RuntimeException("No se pudo registrar la salida: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Usa la conexion (y la transaccion) que le entregue el llamador, con la
     * misma validacion que la sobrecarga auto-transaccional.
     */
    public Dinero registrarSalida(Connection conn, String entidadId, String productoId,
                                  String almacenId, String tipo, LocalDate fecha,
                                  BigDecimal cantidad) throws SQLException {
        exigirTipoValido(tipo);
        if (cantidad.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad de una salida debe ser positiva.");
        }
        Existencia actual = existenciaActual(conn, productoId, almacenId);
        // Example: with 3 available and 5 requested, IllegalStateException is thrown before
        // anything is written; an exit of exactly 3 is allowed and leaves zero.
        if (actual.cantidad().compareTo(cantidad) < 0) {
            throw new IllegalStateException("No hay existencia suficiente: disponible "
                    + actual.cantidad() + ", se pidió sacar " + cantidad + ".");
        }
        BigDecimal nuevaCantidad = actual.cantidad().subtract(cantidad);
        // The exit is valued at the current average, and the average itself is written back
        // unchanged; only entries move it.
        Dinero costoDeSalida = actual.costoPromedio();

        actualizarExistencia(conn, productoId, almacenId, nuevaCantidad, actual.costoPromedio());
        // The movement stores the average as its unit cost, so the movement history shows what
        // each exit was valued at.
        insertarMovimiento(conn, entidadId, productoId, almacenId, tipo, fecha,
                cantidad, costoDeSalida, null);
        marcarConMovimientos(conn, productoId);
        // The total cost of the exit is derived from the average through Dinero.por with the
        // requested quantity.
        return costoDeSalida.por(cantidad);
    }

    // ===== Existencia ====================================================

    public record Existencia(BigDecimal cantidad, Dinero costoPromedio) {}

    /** La existencia actual de un producto en un almacen (cero si no hay fila). */
    public Existencia existenciaDe(String productoId, String almacenId) {
        // Opens its own connection and runs outside any transaction of the caller.
        try (Connection conn = dataSource.getConnection()) {
            return existenciaActual(conn, productoId, almacenId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by both movement paths and by existenciaDe; a missing row reads as zero quantity at
     * Dinero.CERO, so a first entry averages to its own unit cost.
     */
    private Existencia existenciaActual(Connection conn, String productoId, String almacenId)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT cantidad, costo_promedio FROM existencias WHERE producto_id = ? AND almacen_id = ?")) {
            ps.setString(1, productoId);
            ps.setString(2, almacenId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // Producto sin existencia previa en este almacen: costo promedio cero.
                    return new Existencia(BigDecimal.ZERO, Dinero.CERO);
                }
                // Both columns are read as text and parsed, matching the string form
                // actualizarExistencia writes.
                return new Existencia(new BigDecimal(rs.getString("cantidad")),
                        Dinero.de(rs.getString("costo_promedio")));
            }
        }
    }

    private void actualizarExistencia(Connection conn, String productoId, String almacenId,
                                      BigDecimal cantidad, Dinero costoPromedio) throws SQLException {
        // ON CONFLICT on (producto_id, almacen_id) relies on a uniqueness rule over that pair;
        // excluded refers to the row this insert proposed.
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO existencias (producto_id, almacen_id, cantidad, costo_promedio)
                VALUES (?, ?, ?, ?)
                ON CONFLICT (producto_id, almacen_id) DO UPDATE SET cantidad = excluded.cantidad, costo_promedio = excluded.costo_promedio
                """)) {
            ps.setString(1, productoId);
            ps.setString(2, almacenId);
            // Quantities are kept to three decimals: 1.2345 is stored as "1.235", and
            // toPlainString writes 1000 as "1000.000" rather than in exponent form.
            ps.setString(3, cantidad.setScale(3, RoundingMode.HALF_UP).toPlainString());
            ps.setString(4, costoPromedio.toString());
            ps.executeUpdate();
        }
    }

    private void insertarMovimiento(Connection conn, String entidadId, String productoId,
                                    String almacenId, String tipo, LocalDate fecha,
                                    BigDecimal cantidad, Dinero costoUnitario,
                                    String comprobanteId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO movimientos_inventario
                    (id, entidad_id, producto_id, almacen_id, tipo, fecha, cantidad, costo_unitario, comprobante_id)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            // Each movement row gets a fresh id, so repeated identical movements are stored as
            // separate rows.
            ps.setString(1, UuidV7.generar().toString());
            ps.setString(2, entidadId);
            ps.setString(3, productoId);
            ps.setString(4, almacenId);
            ps.setString(5, tipo);
            // LocalDate.toString yields the ISO yyyy-MM-dd form, so dates in this table sort
            // correctly as text.
            ps.setString(6, fecha.toString());
            ps.setString(7, cantidad.setScale(3, RoundingMode.HALF_UP).toPlainString());
            ps.setString(8, costoUnitario.toString());
            ps.setString(9, comprobanteId);
            ps.executeUpdate();
        }
    }

    /**
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    private void marcarConMovimientos(Connection conn, String productoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE productos SET tiene_movimientos = ? WHERE id = ?")) {
            ps.setBoolean(1, true);
            ps.setString(2, productoId);
            ps.executeUpdate();
        }
    }

    // ===== Codigo de barras ===============================================

    /**
     * Asigna un codigo de barras a un producto.
     */
    public void asignarCodigoBarras(String productoId, String codigoBarras) {
        // Overwrites any previous barcode of the product with the value as given.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE productos SET codigo_barras = ? WHERE id = ?")) {
            ps.setString(1, codigoBarras);
            ps.setString(2, productoId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(
                    "No se pudo asignar el código de barras: " + e.getMessage(), e);
        }
    }

    public record ProductoInfo(String id, String codigo, String descripcion,
                               String unidadMedida, String codigoBarras) {}

    /**
     * Busca productos activos de la entidad por coincidencia parcial en el
     * codigo interno o la descripcion, o por coincidencia exacta con el codigo
     * de barras. Cuando el texto coincide con un codigo de barras, ese producto
     * va primero. Devuelve como maximo 25 resultados.
     */
    public List<ProductoInfo> buscarProductos(String entidadId, String texto) {
        List<ProductoInfo> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, codigo, descripcion, unidad_medida, codigo_barras FROM productos
                     WHERE entidad_id = ? AND activo
                       AND (codigo_barras = ? OR codigo LIKE ? OR descripcion LIKE ?)
                     ORDER BY (CASE WHEN codigo_barras = ? THEN 0 ELSE 1 END), descripcion
                     LIMIT 25
                     """)) {
            // Example: texto "tor" becomes "%tor%", matching any code or description that contains
            // it.
            String comodin = "%" + texto + "%";
            ps.setString(1, entidadId);
            // The barcode is compared exactly, while code and description use the wildcard
            // pattern.
            ps.setString(2, texto);
            ps.setString(3, comodin);
            ps.setString(4, comodin);
            // The text is bound a second time for the ORDER BY case, which puts an exact barcode
            // match ahead of the description order.
            ps.setString(5, texto);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new ProductoInfo(
                            rs.getString("id"), rs.getString("codigo"),
                            rs.getString("descripcion"),
                            rs.getString("unidad_medida"),
                            rs.getString("codigo_barras")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo buscar productos: " + e.getMessage(), e);
        }
        return resultado;
    }

}
