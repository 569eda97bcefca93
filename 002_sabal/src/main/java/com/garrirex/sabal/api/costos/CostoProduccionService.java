/*
 * Records production costing for an entity: catalogs of cost centers and expense elements,
 * production orders opened as 'orden' or 'proceso', charging expenses to open orders, and closing
 * them into finished goods and inventory. Each posting method works on one connection with
 * auto-commit off. It validates the orders and accounts, builds equal debit and credit lines,
 * inserts a draft voucher, numbers it and posts it, then writes its own tracking rows and commits,
 * and it rolls everything back on any failure. The table imputaciones_orden is the shared ledger:
 * imputarGasto and prorratearGastosIndirectos append to it, cerrarOrden sums it to get an order's
 * real cost, and the center and element reports total it. Standard cost sheets sum quantity × unit
 * cost per component, and compararCostoRealVsFicha sets that total against a closed order's real
 * unit cost.
 */
package com.garrirex.sabal.api.costos;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.inventarios.InventarioService;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Costeo de la producción por orden o por proceso: centros de costo, elementos de gasto,
 * imputación y prorrateo de gastos a órdenes abiertas, cierre de órdenes con traspaso a
 * Producción Terminada, fichas de costo estándar y reportes de costo.
 *
 * <p>Los dos modos de apertura comparten la misma estructura:
 * <ul>
 *   <li>{@link #abrirOrden} — {@code tipoApertura = 'orden'}: costeo bajo pedido.</li>
 *   <li>{@link #abrirProceso} — {@code tipoApertura = 'proceso'}: costeo por proceso.</li>
 * </ul>
 *
 * <p>La entrada del producto terminado al inventario se delega a
 * {@link InventarioService#registrarEntrada}, tipo "entrada_produccion".
 */
public final class CostoProduccionService {

    /**
     * Every public method opens its own connection from this source. The posting methods keep that
     * single connection for the whole transaction.
     */
    private final DataSource dataSource;
    /**
     * Passed to every insertarBorrador call, and used by costoAgrupadoPor to pick the SUM
     * expression.
     */
    private final Dialecto dialecto;
    /**
     * Built over the same DataSource in the constructor. cerrarOrden hands it the already open
     * connection, so the inventory entry joins the closing transaction instead of committing on
     * its own.
     */
    private final InventarioService inventarioService;
    /**
     * Every posting method uses this one instance to insert, number and post vouchers on the
     * caller's connection.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    /**
     * The dialect is fixed for the life of the service, and the inventory service is created here
     * rather than injected.
     */
    public CostoProduccionService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.inventarioService = new InventarioService(dataSource);
    }

    /**
     * Defaults to SQLITE, so the cost-by-center and cost-by-element reports cast the text amounts
     * to REAL before summing.
     */
    public CostoProduccionService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /**
     * Passes a null parent, so the center is stored as a root.
     */
    public String crearCentroCosto(String entidadId, String codigo, String nombre) {
        return crearCentroCosto(entidadId, codigo, nombre, null);
    }

    /** Un {@code parentId} nulo crea un centro de costo raíz. */
    public String crearCentroCosto(String entidadId, String codigo, String nombre, String parentId) {
        // The id is generated before the insert so it can be returned. Any SQLException from the
        // insert surfaces as a RuntimeException carrying the driver's message.
        try (var conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (var ps = conn.prepareStatement(
                    "INSERT INTO centros_costo (id, entidad_id, codigo, nombre, parent_id) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.setString(5, parentId);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el centro de costo: " + e.getMessage(), e);
        }
    }

    /**
     * One row of centros_costo. activo is read with getBoolean, so it follows the driver's mapping
     * of the stored value.
     */
    public record CentroCostoRegistro(String id, String codigo, String nombre, String parentId, boolean activo) {}

    /**
     * Returns inactive centers too, ordered by codigo. An entity with no centers yields an empty
     * list, not an error.
     */
    public List<CentroCostoRegistro> listarCentrosCosto(String entidadId) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT id, codigo, nombre, parent_id, activo FROM centros_costo WHERE entidad_id = ? ORDER BY codigo")) {
            ps.setString(1, entidadId);
            List<CentroCostoRegistro> resultado = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new CentroCostoRegistro(
                            rs.getString("id"), rs.getString("codigo"), rs.getString("nombre"),
                            rs.getString("parent_id"), rs.getBoolean("activo")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar los centros de costo: " + e.getMessage(), e);
        }
    }

    /**
     * Only nombre and activo can change here. codigo and parent_id keep the values given at
     * creation.
     */
    public void editarCentroCosto(String id, String nombre, boolean activo) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("UPDATE centros_costo SET nombre = ?, activo = ? WHERE id = ?")) {
            ps.setString(1, nombre);
            ps.setBoolean(2, activo);
            ps.setString(3, id);
            // Zero affected rows means the id is unknown. IllegalArgumentException is not a
            // SQLException, so it escapes the catch below unwrapped.
            if (ps.executeUpdate() == 0) throw new IllegalArgumentException("No existe el centro de costo " + id);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo editar el centro de costo: " + e.getMessage(), e);
        }
    }

    /**
     * Delegates to the shared insert, which leaves elemento_padre_id unset, so the element has no
     * parent.
     */
    public String crearElementoGasto(String entidadId, String codigo, String nombre) {
        return crearCodificador(entidadId, codigo, nombre, "elementos_gasto");
    }

    public record ElementoGastoRegistro(String id, String codigo, String nombre) {}

    /**
     * Returns elements and subelements together in one flat list ordered by codigo. The parent
     * link is not included in the records.
     */
    public List<ElementoGastoRegistro> listarElementosGasto(String entidadId) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("SELECT id, codigo, nombre FROM elementos_gasto WHERE entidad_id = ? ORDER BY codigo")) {
            ps.setString(1, entidadId);
            List<ElementoGastoRegistro> resultado = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new ElementoGastoRegistro(rs.getString("id"), rs.getString("codigo"), rs.getString("nombre")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los elementos de gasto: " + e.getMessage(), e);
        }
    }

    /**
     * fechaApertura is rebuilt from the stored text. estado carries the raw column value, such as
     * 'abierta' or 'cerrada'.
     */
    public record OrdenInfo(String id, String producto, LocalDate fechaApertura, String estado) {}

    /** {@code estado} nulo o vacío lista todas las órdenes sin filtrar. */
    public List<OrdenInfo> listarOrdenes(String entidadId, String estado) {
        // The estado filter and its placeholder are added only for a non-blank estado, so null, ""
        // and "  " all list every order of the entity, newest first.
        String sql = "SELECT o.id, p.descripcion AS producto, o.fecha_apertura, o.estado "
                + "FROM ordenes_produccion o JOIN productos p ON p.id = o.producto_id "
                + "WHERE o.entidad_id = ?" + (estado != null && !estado.isBlank() ? " AND o.estado = ?" : "")
                + " ORDER BY o.fecha_apertura DESC";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            // Parameter 2 is bound under exactly the same condition that added the placeholder.
            // Both tests must change together, or the statement will have an unbound or missing
            // parameter.
            if (estado != null && !estado.isBlank()) ps.setString(2, estado);
            List<OrdenInfo> resultado = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new OrdenInfo(rs.getString("id"), rs.getString("producto"),
                            LocalDate.parse(rs.getString("fecha_apertura").substring(0, 10)), rs.getString("estado")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar las órdenes: " + e.getMessage(), e);
        }
    }

    /** Crea un elemento de gasto subordinado a {@code elementoPadreId}. */
    public String crearSubelementoGasto(String entidadId, String codigo, String nombre, String elementoPadreId) {
        // elementoPadreId is stored as given and not checked here. A null parent gives the same
        // row shape as crearElementoGasto.
        try (var conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (var ps = conn.prepareStatement(
                    "INSERT INTO elementos_gasto (id, entidad_id, codigo, nombre, elemento_padre_id) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.setString(5, elementoPadreId);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el subelemento: " + e.getMessage(), e);
        }
    }

    /**
     * The table name is spliced into the SQL text because identifiers cannot be bound as
     * parameters. Its only caller here passes the constant "elementos_gasto".
     */
    private String crearCodificador(String entidadId, String codigo, String nombre, String tabla) {
        try (var conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (var ps = conn.prepareStatement(
                    "INSERT INTO " + tabla + " (id, entidad_id, codigo, nombre) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el registro: " + e.getMessage(), e);
        }
    }

    /** Abre una orden de producción para costear por pedido. */
    public String abrirOrden(String entidadId, String productoId, String almacenId, LocalDate fecha) {
        // Same as calling the five-argument form with "orden".
        return abrirOrden(entidadId, productoId, almacenId, fecha, "orden");
    }

    /** Abre un proceso de producción para costear por proceso. */
    public String abrirProceso(String entidadId, String productoId, String almacenId, LocalDate fecha) {
        // Same as calling the five-argument form with "proceso". Both modes then share the same
        // charging and closing methods.
        return abrirOrden(entidadId, productoId, almacenId, fecha, "proceso");
    }

    /**
     * The mode is validated before any connection is opened. New orders rely on the table's
     * default for estado, which the other methods expect to be 'abierta'.
     */
    public String abrirOrden(String entidadId, String productoId, String almacenId, LocalDate fecha, String tipoApertura) {
        if (!"orden".equals(tipoApertura) && !"proceso".equals(tipoApertura)) {
            throw new IllegalArgumentException("tipoApertura debe ser 'orden' o 'proceso'.");
        }
        try (var conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (var ps = conn.prepareStatement("""
                    INSERT INTO ordenes_produccion (id, entidad_id, producto_id, almacen_id, fecha_apertura, tipo_apertura)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, productoId);
                ps.setString(4, almacenId);
                // The date is stored as ISO text via LocalDate.toString. The text comparisons in
                // the reports and the substring in listarOrdenes depend on this.
                ps.setString(5, fecha.toString());
                // No other method in this class reads tipo_apertura back.
                ps.setString(6, tipoApertura);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo abrir la orden: " + e.getMessage(), e);
        }
    }

    /**
     * Imputa un gasto del período a una orden/proceso abierto: debita la producción en proceso
     * (subcuenta "Gastos del Período"), acredita la cuenta de gasto origen y registra la
     * imputación para los reportes de costo. Si la orden no existe, ya está cerrada, o la cuenta
     * origen no es de clase {@code gasto_produccion}, se rechaza.
     */
    public String imputarGasto(String ordenId, String cuentaGastoOrigenCodigo, String cuentaProduccionEnProcesoCodigo,
                               String centroCostoId, String elementoGastoId, Dinero monto,
                               LocalDate fecha, String concepto,
                               String ejercicioId, String periodoId, String asentadoPor) {
        // Zero and negative amounts are rejected before a connection is opened, so no voucher is
        // ever drafted for them.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto imputado debe ser positivo.");
        }
        try (var conn = dataSource.getConnection()) {
            // With auto-commit off, the voucher, its numbering, any new subcuenta and the
            // imputation row all commit or roll back together.
            conn.setAutoCommit(false);
            try {
                // The order is looked up inside the transaction. A missing id throws
                // IllegalArgumentException, which the catch below rolls back and rethrows.
                OrdenRegistro orden = buscarOrden(conn, ordenId);
                if (!"abierta".equals(orden.estado)) {
                    throw new IllegalStateException("Solo se puede imputar gasto a una orden abierta.");
                }

                // The source account is resolved under the order's own entity, so the caller never
                // passes an entity id to this method.
                CuentaConClase cuentaOrigen = buscarCuenta(conn, orden.entidadId, cuentaGastoOrigenCodigo);
                // Only accounts whose clase is exactly 'gasto_produccion' may be charged. Any
                // other clase, including null, aborts before anything is written.
                if (!"gasto_produccion".equals(cuentaOrigen.clase)) {
                    throw new IllegalStateException("La cuenta " + cuentaGastoOrigenCodigo
                            + " no es una cuenta de costo de producción (clase '" + cuentaOrigen.clase
                            + "') — los impuestos, tasas y contribuciones están excluidos del costo de producción (11.3, Resolución 494/2016).");
                }

                String cuentaWip = CuentaLookup.exigir(conn, orden.entidadId, cuentaProduccionEnProcesoCodigo);
                // Subcuenta 0020 is created on first use inside this transaction, so a failed
                // charge also discards a subcuenta it just created.
                String subcuentaGastosPeriodo = asegurarSubcuentaWip(conn, cuentaWip, "0020", "Gastos del Período");

                // For a monto of 500.00, WIP/0020 gets a 500.00 debit and the source account gets
                // a 500.00 credit, so the voucher balances by construction.
                List<LineaComprobanteInput> lineas = List.of(
                        new LineaComprobanteInput(cuentaWip, subcuentaGastosPeriodo, monto, Dinero.CERO),
                        LineaComprobanteInput.credito(cuentaOrigen.id, monto));

                // The draft is inserted, then the next number for the entity and ejercicio is
                // fetched, then the voucher is posted with it. All three steps use the
                // transaction's connection, so a rollback undoes the numbering as well.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, orden.entidadId,
                        ejercicioId, periodoId, fecha, "diario", concepto, "costos", lineas);
                long numero = comprobantes.siguienteNumero(conn, orden.entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // Ties the charge to the order, the source account, the optional centro and
                // elemento, and the voucher. cerrarOrden later sums the monto of these rows.
                try (var ps = conn.prepareStatement("""
                        INSERT INTO imputaciones_orden
                            (id, orden_id, cuenta_id, centro_costo_id, elemento_gasto_id, fecha, concepto, monto, comprobante_id)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, UuidV7.generar().toString());
                    ps.setString(2, ordenId);
                    ps.setString(3, cuentaOrigen.id);
                    ps.setString(4, centroCostoId);
                    ps.setString(5, elementoGastoId);
                    ps.setString(6, fecha.toString());
                    ps.setString(7, concepto);
                    // Stored as Dinero's text form. cerrarOrden reads it back with
                    // Dinero.de(String).
                    ps.setString(8, monto.toString());
                    ps.setString(9, comprobanteId);
                    ps.executeUpdate();
                }

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // This catch only sees SQLExceptions from getConnection, setAutoCommit, rollback or
            // closing the connection, because the inner block never rethrows a checked exception.
            throw new RuntimeException("No se pudo imputar el gasto: " + e.getMessage(), e);
        }
    }

    /**
     * Cierra una orden y asienta el traspaso de "Producción en Proceso" a "Producción Terminada"
     * por el costo real total imputado. El costo unitario del lote terminado entra al inventario
     * como una entrada con tipo "entrada_produccion".
     */
    public ResultadoCierreOrden cerrarOrden(String ordenId, String cuentaProduccionEnProcesoCodigo,
                                            BigDecimal cantidadProducida, LocalDate fecha,
                                            String ejercicioId, String periodoId, String asentadoPor) {
        // Rejecting zero here also guards the unit-cost division further down against division by
        // zero.
        if (cantidadProducida.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad producida debe ser positiva.");
        }
        // Declared outside the try so the result can be built after the connection closes. Every
        // path that leaves the try without assigning them throws.
        final OrdenRegistro orden;
        final Dinero totalGasto;
        final Dinero costoUnitario;
        try (var conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                orden = buscarOrden(conn, ordenId);
                if (!"abierta".equals(orden.estado)) {
                    throw new IllegalStateException("Esta orden ya está cerrada.");
                }

                // The sum covers both direct charges and the per-order rows written by
                // prorratearGastosIndirectos, so prorated overhead is part of the closing cost.
                Dinero acumulado = Dinero.CERO;
                try (var ps = conn.prepareStatement("SELECT monto FROM imputaciones_orden WHERE orden_id = ?")) {
                    ps.setString(1, ordenId);
                    try (var rs = ps.executeQuery()) {
                        while (rs.next()) {
                            acumulado = acumulado.mas(Dinero.de(rs.getString(1)));
                        }
                    }
                }
                totalGasto = acumulado;
                // An order with no imputation rows, or rows summing to zero, cannot be closed and
                // stays 'abierta'.
                if (totalGasto.esCero()) {
                    throw new IllegalStateException("Esta orden no tiene gastos imputados: no hay nada que cerrar.");
                }

                String cuentaWip = CuentaLookup.exigir(conn, orden.entidadId, cuentaProduccionEnProcesoCodigo);
                // The debit account is the product's cuenta_inventario_id. A missing product
                // throws IllegalArgumentException and the closing rolls back.
                String cuentaProduccionTerminada = cuentaInventarioDelProducto(conn, orden.productoId);
                // Subcuenta 0050 is created on first use, inside this transaction like 0020.
                String subcuentaTraspaso = asegurarSubcuentaWip(conn, cuentaWip, "0050", "Traspaso a Producción Terminada");

                // For a total of 1000.00, the product's inventory account gets a 1000.00 debit and
                // WIP/0050 gets a 1000.00 credit.
                List<LineaComprobanteInput> lineas = List.of(
                        LineaComprobanteInput.debito(cuentaProduccionTerminada, totalGasto),
                        new LineaComprobanteInput(cuentaWip, subcuentaTraspaso, Dinero.CERO, totalGasto));

                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, orden.entidadId,
                        ejercicioId, periodoId, fecha, "diario", "Cierre de orden de producción — traspaso a Producción Terminada", "costos", lineas);
                long numero = comprobantes.siguienteNumero(conn, orden.entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // Marking the order 'cerrada' makes imputarGasto and prorratearGastosIndirectos
                // reject it. It also stores the costo_total and cantidad_producida that
                // compararCostoRealVsFicha and costoPorProducto read.
                try (var ps = conn.prepareStatement("""
                        UPDATE ordenes_produccion
                        SET estado = 'cerrada', fecha_cierre = ?, costo_total = ?, cantidad_producida = ?
                        WHERE id = ?
                        """)) {
                    ps.setString(1, fecha.toString());
                    ps.setString(2, totalGasto.toString());
                    ps.setString(3, cantidadProducida.toPlainString());
                    ps.setString(4, ordenId);
                    ps.executeUpdate();
                }

                // La entrada de inventario va en la misma transacción que el cierre de la orden y
                // el traspaso a "Producción Terminada": si falla, la orden sigue abierta.
                costoUnitario = Dinero.de(totalGasto.comoBigDecimal()
                        .divide(cantidadProducida, 6, RoundingMode.HALF_UP));
                // costoUnitario is computed at six decimals, rounding half up. For example,
                // 1000.00 over 3 units gives 333.333333, and the quantity 3 enters inventory at
                // that unit cost.
                inventarioService.registrarEntrada(conn, orden.entidadId, orden.productoId, orden.almacenId,
                        "entrada_produccion", fecha, cantidadProducida, costoUnitario);

                // Commit happens only after the inventory entry succeeds. The voucher, the order
                // update and the stock movement therefore persist together or not at all.
                conn.commit();
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cerrar la orden: " + e.getMessage(), e);
        }

        // The result is built after the connection closes, from the final fields assigned inside
        // the transaction.
        return new ResultadoCierreOrden(totalGasto, costoUnitario, cantidadProducida);
    }

    /**
     * costoTotal is the summed imputations, costoUnitario is that total divided by the produced
     * quantity at six decimals, and cantidadProducida is the caller's quantity.
     */
    public record ResultadoCierreOrden(Dinero costoTotal, Dinero costoUnitario, BigDecimal cantidadProducida) {}

    /**
     * The sheet starts with no components, and agregarComponenteFicha adds them one at a time. The
     * product id is stored as given.
     */
    public String crearFichaCosto(String entidadId, String productoId, String nombre) {
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "INSERT INTO fichas_costo (id, entidad_id, producto_id, nombre) VALUES (?, ?, ?, ?)")) {
            String id = UuidV7.generar().toString();
            ps.setString(1, id);
            ps.setString(2, entidadId);
            ps.setString(3, productoId);
            ps.setString(4, nombre);
            ps.executeUpdate();
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear la ficha de costo: " + e.getMessage(), e);
        }
    }

    /**
     * Cada componente guarda cantidad y costo unitario estándar por separado; la línea estándar
     * es el producto de ambos.
     */
    public String agregarComponenteFicha(String fichaId, String elementoGastoId, String descripcion,
                                         BigDecimal cantidadEstandar, Dinero costoUnitarioEstandar) {
        // Zero and negative quantities are rejected before connecting. The unit cost is stored as
        // given.
        if (cantidadEstandar.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad estándar debe ser positiva.");
        }
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("""
                     INSERT INTO fichas_costo_componentes
                         (id, ficha_id, elemento_gasto_id, descripcion, cantidad_estandar, costo_unitario_estandar)
                     VALUES (?, ?, ?, ?, ?, ?)
                     """)) {
            String id = UuidV7.generar().toString();
            ps.setString(1, id);
            ps.setString(2, fichaId);
            ps.setString(3, elementoGastoId);
            ps.setString(4, descripcion);
            // toPlainString writes the quantity without exponent notation. obtenerFichaCosto
            // parses it back with new BigDecimal.
            ps.setString(5, cantidadEstandar.toPlainString());
            ps.setString(6, costoUnitarioEstandar.toString());
            ps.executeUpdate();
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo agregar el componente: " + e.getMessage(), e);
        }
    }

    public record ComponenteFicha(String descripcion, BigDecimal cantidadEstandar,
                                  Dinero costoUnitarioEstandar, Dinero costoLinea) {}

    public record FichaCosto(String id, String productoId, String nombre,
                             List<ComponenteFicha> componentes, Dinero costoEstandarTotal) {}

    /**
     * Reads the header and the components on one connection. The totals are recomputed on every
     * call rather than stored.
     */
    public FichaCosto obtenerFichaCosto(String fichaId) {
        try (var conn = dataSource.getConnection()) {
            String productoId;
            String nombre;
            try (var ps = conn.prepareStatement("SELECT producto_id, nombre FROM fichas_costo WHERE id = ?")) {
                ps.setString(1, fichaId);
                try (var rs = ps.executeQuery()) {
                    // An unknown sheet throws IllegalArgumentException, which the SQLException
                    // catch does not wrap.
                    if (!rs.next()) throw new IllegalArgumentException("No existe la ficha " + fichaId);
                    productoId = rs.getString(1);
                    nombre = rs.getString(2);
                }
            }
            List<ComponenteFicha> componentes = new ArrayList<>();
            Dinero costoTotal = Dinero.CERO;
            try (var ps = conn.prepareStatement("""
                    SELECT descripcion, cantidad_estandar, costo_unitario_estandar
                    FROM fichas_costo_componentes WHERE ficha_id = ?
                    """)) {
                ps.setString(1, fichaId);
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The line cost is unit cost × quantity. For example, 4.00 × 2.5 gives
                        // 10.000, which Dinero.de receives and adds to the running total.
                        BigDecimal cantidad = new BigDecimal(rs.getString(2));
                        Dinero costoUnitario = Dinero.de(rs.getString(3));
                        Dinero costoLinea = Dinero.de(costoUnitario.comoBigDecimal().multiply(cantidad));
                        costoTotal = costoTotal.mas(costoLinea);
                        componentes.add(new ComponenteFicha(rs.getString(1), cantidad, costoUnitario, costoLinea));
                    }
                }
            }
            // Components come back in whatever order the database returns them, because the query
            // has no ORDER BY. A sheet with no components totals Dinero.CERO.
            return new FichaCosto(fichaId, productoId, nombre, componentes, costoTotal);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo leer la ficha de costo: " + e.getMessage(), e);
        }
    }

    /**
     * All three values are per unit. varianza is real minus standard.
     */
    public record VarianzaCosto(Dinero costoUnitarioReal, Dinero costoUnitarioEstandar, Dinero varianza) {}

    /**
     * Compara el costo real unitario de una orden ya cerrada contra la ficha estándar.
     * {@code varianza} positiva = la orden costó más de lo estipulado; negativa = menos.
     */
    public VarianzaCosto compararCostoRealVsFicha(String ordenId, String fichaId) {
        // The sheet is read first on its own connection, so a missing sheet fails before the order
        // is queried.
        FichaCosto ficha = obtenerFichaCosto(fichaId);
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT costo_total, cantidad_producida, estado FROM ordenes_produccion WHERE id = ?")) {
            ps.setString(1, ordenId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe la orden " + ordenId);
                // Open orders have no costo_total or cantidad_producida yet, so only 'cerrada' is
                // accepted.
                if (!"cerrada".equals(rs.getString("estado"))) {
                    throw new IllegalStateException("Solo se puede comparar el costo de una orden ya cerrada.");
                }
                Dinero costoTotalReal = Dinero.de(rs.getString("costo_total"));
                BigDecimal cantidadProducida = new BigDecimal(rs.getString("cantidad_producida"));
                // Real unit cost uses the same six-decimal HALF_UP division as cerrarOrden. For
                // example, 1200.00 over 100 units gives 12.000000.
                Dinero costoUnitarioReal = Dinero.de(costoTotalReal.comoBigDecimal()
                        .divide(cantidadProducida, 6, RoundingMode.HALF_UP));
                // The sheet's summed component cost is taken as the standard cost of one unit.
                Dinero costoUnitarioEstandar = Dinero.de(ficha.costoEstandarTotal.comoBigDecimal());
                // With a real cost of 12.000000 and a standard of 11.50, the result is 0.50,
                // meaning each unit cost 0.50 more than the sheet.
                Dinero varianzaUnitaria = costoUnitarioReal.menos(costoUnitarioEstandar);
                return new VarianzaCosto(costoUnitarioReal, costoUnitarioEstandar, varianzaUnitaria);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo comparar el costo: " + e.getMessage(), e);
        }
    }

    /** Debita la cuenta de inventario destino y acredita siempre la cuenta 725. */
    public String traspasarProduccionPropia(String entidadId, Dinero monto, String cuentaInventarioDestinoCodigo,
                                            LocalDate fecha, String ejercicioId, String periodoId,
                                            String asentadoPor) {
        // The source code is fixed at "725". If the entity lacks it, or its clase is not
        // gasto_produccion, the shared core throws IllegalStateException.
        return traspasoDesdeCuentaGastoProduccion(entidadId, "725", monto, cuentaInventarioDestinoCodigo,
                "Traspaso de Producción Propia para Insumos a inventario", fecha, ejercicioId, periodoId, asentadoPor);
    }

    /**
     * Traspasa el saldo de una de las cuentas 726, 727 o 728, según avance físico, a la cuenta de
     * Inversiones en Proceso indicada: débito al destino y crédito a la cuenta origen.
     */
    public String traspasarInversionConMediosPropios(String entidadId, String cuentaOrigenCodigo726a728, Dinero monto,
                                                     String cuentaInversionesEnProcesoDestinoCodigo,
                                                     LocalDate fecha, String ejercicioId, String periodoId,
                                                     String asentadoPor) {
        // The code must match "726", "727" or "728" exactly. Any other string, such as " 726", is
        // rejected before connecting.
        if (!List.of("726", "727", "728").contains(cuentaOrigenCodigo726a728)) {
            throw new IllegalArgumentException("Solo se traspasan las cuentas 726, 727 o 728, según avance físico.");
        }
        return traspasoDesdeCuentaGastoProduccion(entidadId, cuentaOrigenCodigo726a728, monto,
                cuentaInversionesEnProcesoDestinoCodigo, "Traspaso por avance físico a Inversiones en Proceso",
                fecha, ejercicioId, periodoId, asentadoPor);
    }

    /**
     * Núcleo compartido por {@link #traspasarProduccionPropia} y
     * {@link #traspasarInversionConMediosPropios}: un débito a la cuenta destino y un crédito a la
     * cuenta origen, que debe ser de clase {@code gasto_produccion}.
     */
    private String traspasoDesdeCuentaGastoProduccion(String entidadId, String cuentaOrigenCodigo, Dinero monto,
                                                      String cuentaDestinoCodigo, String concepto,
                                                      LocalDate fecha, String ejercicioId, String periodoId,
                                                      String asentadoPor) {
        // Checked before connecting, so both callers reject zero or negative amounts with no
        // database work.
        if (monto.esCero() || monto.esNegativo()) {
            throw new IllegalArgumentException("El monto a traspasar debe ser positivo.");
        }
        try (var conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // The origin account is resolved by entity and code, and its clase decides whether
                // the transfer may proceed.
                CuentaConClase origen = buscarCuenta(conn, entidadId, cuentaOrigenCodigo);
                if (!"gasto_produccion".equals(origen.clase)) {
                    throw new IllegalStateException("La cuenta " + cuentaOrigenCodigo + " no es de clase gasto_produccion.");
                }
                // Only the destination's id is needed, so its class is not checked.
                String destinoId = CuentaLookup.exigir(conn, entidadId, cuentaDestinoCodigo);

                // There are exactly two lines, a debit of monto to the destination and a credit of
                // the same monto to the origin.
                List<LineaComprobanteInput> lineas = List.of(
                        LineaComprobanteInput.debito(destinoId, monto),
                        LineaComprobanteInput.credito(origen.id, monto));

                // Draft, number, post, commit: the same sequence as imputarGasto, but no tracking
                // row is written for these transfers.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId,
                        ejercicioId, periodoId, fecha, "diario", concepto, "costos", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo traspasar: " + e.getMessage(), e);
        }
    }

    /**
     * Prorratea un gasto indirecto entre varias órdenes abiertas: acredita la cuenta origen por el
     * total y debita la producción en proceso por la parte de cada orden.
     *
     * <p>El reparto es proporcional a la base de cada orden, con redondeo al centavo; la última
     * orden recibe el remanente para que la suma asignada coincida con el monto total.
     *
     * @return un mapa de cada {@code ordenId} a su monto asignado.
     */
    public Map<String, Dinero> prorratearGastosIndirectos(String entidadId, String cuentaOrigenIndirectaCodigo,
                                                          String cuentaProduccionEnProcesoCodigo,
                                                          Dinero montoTotal, String nombreBaseProrrateo,
                                                          Map<String, BigDecimal> basePorOrden,
                                                          LocalDate fecha, String concepto,
                                                          String ejercicioId, String periodoId, String asentadoPor) {
        // These three checks run before any connection is opened: a positive total, at least one
        // order, and a positive sum of bases.
        if (montoTotal.esCero() || montoTotal.esNegativo()) {
            throw new IllegalArgumentException("El monto a prorratear debe ser positivo.");
        }
        if (basePorOrden.isEmpty()) {
            throw new IllegalArgumentException("Debe indicar la base de prorrateo de al menos una orden.");
        }
        // Only the sum of the bases is checked. Each order's share below is its base divided by
        // this sum.
        BigDecimal sumaBases = basePorOrden.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        if (sumaBases.signum() <= 0) {
            throw new IllegalArgumentException("La suma de las bases de prorrateo debe ser positiva.");
        }

        try (var conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                CuentaConClase origen = buscarCuenta(conn, entidadId, cuentaOrigenIndirectaCodigo);
                if (!"gasto_produccion".equals(origen.clase)) {
                    throw new IllegalStateException("La cuenta " + cuentaOrigenIndirectaCodigo
                            + " no es de clase gasto_produccion — los impuestos, tasas y contribuciones están excluidos del costo de producción (11.3).");
                }

                String cuentaWip = CuentaLookup.exigir(conn, entidadId, cuentaProduccionEnProcesoCodigo);
                String subcuentaGastosPeriodo = asegurarSubcuentaWip(conn, cuentaWip, "0020", "Gastos del Período");

                // Every order is checked before any line is built, so a single missing or closed
                // order aborts the whole proration.
                for (String ordenId : basePorOrden.keySet()) {
                    OrdenRegistro orden = buscarOrden(conn, ordenId);
                    if (!"abierta".equals(orden.estado)) {
                        throw new IllegalStateException("La orden " + ordenId + " no está abierta — no se le puede prorratear gasto indirecto.");
                    }
                }

                // A LinkedHashMap keeps the same order as ordenesIds, so the voucher lines, the
                // inserts and the returned map all follow the iteration order of basePorOrden.
                Map<String, Dinero> asignado = new LinkedHashMap<>();
                List<LineaComprobanteInput> lineas = new ArrayList<>();
                // A single credit carries the full total, balanced by the sum of the per-order
                // debits below.
                lineas.add(LineaComprobanteInput.credito(origen.id, montoTotal));

                Dinero acumulado = Dinero.CERO;
                // Copying the keys into a list makes "last order" well defined for the remainder
                // rule.
                List<String> ordenesIds = new ArrayList<>(basePorOrden.keySet());
                for (int i = 0; i < ordenesIds.size(); i++) {
                    String ordenId = ordenesIds.get(i);
                    BigDecimal base = basePorOrden.get(ordenId);
                    Dinero montoOrden;
                    // The last order gets total minus what the others were given, so the debits
                    // add up exactly to montoTotal whatever the rounding.
                    if (i == ordenesIds.size() - 1) {
                        montoOrden = montoTotal.menos(acumulado);
                    } else {
                        // With a total of 100.00 and three equal bases, each proportion is
                        // 0.3333333333. The first two orders get 33.33 each, and the last gets
                        // 100.00 − 66.66 = 33.34.
                        BigDecimal proporcion = base.divide(sumaBases, 10, RoundingMode.HALF_UP);
                        montoOrden = Dinero.de(montoTotal.comoBigDecimal().multiply(proporcion)
                                .setScale(2, RoundingMode.HALF_UP));
                        acumulado = acumulado.mas(montoOrden);
                    }
                    asignado.put(ordenId, montoOrden);
                    // Each order gets its own debit line on WIP subcuenta 0020. The line itself
                    // does not name the order, so the link is kept in the tables written below.
                    lineas.add(new LineaComprobanteInput(cuentaWip, subcuentaGastosPeriodo, montoOrden, Dinero.CERO));
                }

                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId,
                        ejercicioId, periodoId, fecha, "diario", concepto, "costos", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // Header row for the whole proration. Its id links the per-order rows inserted in
                // the loop.
                String gastoIndirectoId = UuidV7.generar().toString();
                try (var ps = conn.prepareStatement("""
                        INSERT INTO gastos_indirectos_prorrateados
                            (id, entidad_id, cuenta_origen_id, monto_total, fecha, concepto, base_prorrateo, comprobante_id)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, gastoIndirectoId);
                    ps.setString(2, entidadId);
                    ps.setString(3, origen.id);
                    ps.setString(4, montoTotal.toString());
                    ps.setString(5, fecha.toString());
                    ps.setString(6, concepto);
                    ps.setString(7, nombreBaseProrrateo);
                    ps.setString(8, comprobanteId);
                    ps.executeUpdate();
                }

                for (var entrada : asignado.entrySet()) {
                    try (var ps = conn.prepareStatement("""
                            INSERT INTO gastos_indirectos_prorrateo_orden
                                (id, gasto_indirecto_id, orden_id, base_de_la_orden, monto_asignado)
                            VALUES (?, ?, ?, ?, ?)
                            """)) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, gastoIndirectoId);
                        ps.setString(3, entrada.getKey());
                        // The caller's base is stored next to the assigned amount, so the split
                        // can be traced afterwards.
                        ps.setString(4, basePorOrden.get(entrada.getKey()).toPlainString());
                        ps.setString(5, entrada.getValue().toString());
                        ps.executeUpdate();
                    }

                    // Also written as an imputation so cerrarOrden includes this share. Its NULL
                    // centro and elemento appear as 'Sin asignar' in the cost reports.
                    try (var ps = conn.prepareStatement("""
                            INSERT INTO imputaciones_orden
                                (id, orden_id, cuenta_id, centro_costo_id, elemento_gasto_id, fecha, concepto, monto, comprobante_id)
                            VALUES (?, ?, ?, NULL, NULL, ?, ?, ?, ?)
                            """)) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, entrada.getKey());
                        ps.setString(3, origen.id);
                        ps.setString(4, fecha.toString());
                        // The concepto is suffixed with the base name, so prorated rows can be
                        // told apart from direct charges.
                        ps.setString(5, concepto + " (prorrateado, base: " + nombreBaseProrrateo + ")");
                        ps.setString(6, entrada.getValue().toString());
                        ps.setString(7, comprobanteId);
                        ps.executeUpdate();
                    }
                }

                conn.commit();
                return asignado;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo prorratear el gasto indirecto: " + e.getMessage(), e);
        }
    }

    /**
     * nombre is the center or element name, or 'Sin asignar' when none is linked.
     */
    public record CostoPorAgrupacion(String nombre, Dinero total) {}

    /** Mismo dato que {@link #costoPorCentro}, agrupado por {@code centro_costo_id}. */
    public List<CostoPorAgrupacion> costoPorEslabonDeDireccion(String entidadId, LocalDate desde, LocalDate hasta) {
        // Returns exactly what costoPorCentro returns for the same arguments.
        return costoPorCentro(entidadId, desde, hasta);
    }

    /** Totaliza el gasto imputado en el rango de fechas por {@code centro_costo_id}. */
    public List<CostoPorAgrupacion> costoPorCentro(String entidadId, LocalDate desde, LocalDate hasta) {
        // The grouping column and the lookup table are constants passed to the shared query
        // builder.
        return costoAgrupadoPor(entidadId, desde, hasta, "centro_costo_id", "centros_costo");
    }

    /** Totaliza el gasto imputado en el rango de fechas por {@code elemento_gasto_id}. */
    public List<CostoPorAgrupacion> costoPorElemento(String entidadId, LocalDate desde, LocalDate hasta) {
        // Uses the same query as costoPorCentro, joined to elementos_gasto on elemento_gasto_id.
        return costoAgrupadoPor(entidadId, desde, hasta, "elemento_gasto_id", "elementos_gasto");
    }

    private List<CostoPorAgrupacion> costoAgrupadoPor(String entidadId, LocalDate desde, LocalDate hasta,
                                                      String columnaAgrupacion, String tablaNombre) {
        // En SQLite el monto se guarda como texto y las fechas se comparan como texto ISO.
        String sumaMonto = dialecto == Dialecto.SQLITE ? "SUM(CAST(io.monto AS REAL))" : "SUM(io.monto)";
        // The LEFT JOIN keeps imputations without a center or element, and COALESCE labels them.
        // Grouping is by the resolved name, so rows sharing a name are summed together. Only
        // imputations of orders belonging to the entity, dated within the inclusive range, are
        // counted.
        String sql = """
                SELECT COALESCE(n.nombre, 'Sin asignar') AS nombre, %s AS total
                FROM imputaciones_orden io
                JOIN ordenes_produccion o ON o.id = io.orden_id
                LEFT JOIN %s n ON n.id = io.%s
                WHERE o.entidad_id = ? AND io.fecha >= ? AND io.fecha <= ?
                GROUP BY nombre
                ORDER BY total DESC
                """.formatted(sumaMonto, tablaNombre, columnaAgrupacion);
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, desde.toString());
            ps.setString(3, hasta.toString());
            try (var rs = ps.executeQuery()) {
                List<CostoPorAgrupacion> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new CostoPorAgrupacion(
                            rs.getString("nombre"),
                            Dinero.de(BigDecimal.valueOf(rs.getDouble("total")))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo generar el reporte: " + e.getMessage(), e);
        }
    }

    public record CostoPorProducto(String producto, String ordenId, Dinero costoTotal, BigDecimal cantidadProducida) {}

    /**
     * Costo total por producto. Solo considera las órdenes ya cerradas: una orden abierta aún no
     * tiene un {@code costo_total} definitivo.
     */
    public List<CostoPorProducto> costoPorProducto(String entidadId, LocalDate desde, LocalDate hasta) {
        // Each row is one closed order, not a per-product sum. Rows of the same product are only
        // adjacent because of the ORDER BY. The date range applies to fecha_cierre, inclusive at
        // both ends.
        String sql = """
                SELECT p.descripcion AS producto, o.id AS orden_id, o.costo_total, o.cantidad_producida
                FROM ordenes_produccion o
                JOIN productos p ON p.id = o.producto_id
                WHERE o.entidad_id = ? AND o.estado = 'cerrada'
                  AND o.fecha_cierre >= ? AND o.fecha_cierre <= ?
                ORDER BY p.descripcion
                """;
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, desde.toString());
            ps.setString(3, hasta.toString());
            try (var rs = ps.executeQuery()) {
                List<CostoPorProducto> resultado = new ArrayList<>();
                while (rs.next()) {
                    resultado.add(new CostoPorProducto(
                            rs.getString("producto"),
                            rs.getString("orden_id"),
                            Dinero.de(rs.getString("costo_total")),
                            new BigDecimal(rs.getString("cantidad_producida"))));
                }
                return resultado;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo generar el reporte: " + e.getMessage(), e);
        }
    }

    // ---- utilidades internas ----

    /** Busca (o crea, la primera vez) la subcuenta de WIP con el código dado. */
    private String asegurarSubcuentaWip(Connection conn, String cuentaWipId, String codigo, String nombre) throws SQLException {
        // Returns the existing subcuenta when one with this cuenta and codigo exists, so repeated
        // postings reuse it.
        try (var ps = conn.prepareStatement(
                "SELECT id FROM subcuentas WHERE cuenta_id = ? AND codigo = ?")) {
            ps.setString(1, cuentaWipId);
            ps.setString(2, codigo);
            try (var rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        }
        // On first use it inserts the subcuenta as obligatoria on the caller's connection. A
        // rollback of that transaction also removes it.
        String id = UuidV7.generar().toString();
        try (var ps = conn.prepareStatement(
                "INSERT INTO subcuentas (id, cuenta_id, codigo, nombre, obligatoria) VALUES (?, ?, ?, ?, TRUE)")) {
            ps.setString(1, id);
            ps.setString(2, cuentaWipId);
            ps.setString(3, codigo);
            ps.setString(4, nombre);
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * Returns the id of the inventory account stored on the product, which cerrarOrden debits. An
     * unknown product throws IllegalArgumentException.
     */
    private String cuentaInventarioDelProducto(Connection conn, String productoId) throws SQLException {
        try (var ps = conn.prepareStatement("SELECT cuenta_inventario_id FROM productos WHERE id = ?")) {
            ps.setString(1, productoId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe el producto " + productoId);
                return rs.getString(1);
            }
        }
    }

    /**
     * Reads the fields the posting methods need. An unknown order throws IllegalArgumentException
     * inside the caller's transaction.
     */
    private OrdenRegistro buscarOrden(Connection conn, String ordenId) throws SQLException {
        try (var ps = conn.prepareStatement(
                "SELECT entidad_id, producto_id, almacen_id, estado FROM ordenes_produccion WHERE id = ?")) {
            ps.setString(1, ordenId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe la orden " + ordenId);
                return new OrdenRegistro(rs.getString("entidad_id"), rs.getString("producto_id"),
                        rs.getString("almacen_id"), rs.getString("estado"));
            }
        }
    }

    /**
     * The lookup is by entity and code, and returns the id together with clase for the
     * gasto_produccion checks. A missing account throws IllegalStateException.
     */
    private CuentaConClase buscarCuenta(Connection conn, String entidadId, String codigo) throws SQLException {
        try (var ps = conn.prepareStatement(
                "SELECT id, clase FROM cuentas WHERE entidad_id = ? AND codigo = ?")) {
            ps.setString(1, entidadId);
            ps.setString(2, codigo);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalStateException("La entidad no tiene cargada la cuenta " + codigo + ".");
                return new CuentaConClase(rs.getString("id"), rs.getString("clase"));
            }
        }
    }

    /**
     * Snapshot of an order read inside a transaction. estado is compared against 'abierta' before
     * any posting.
     */
    private record OrdenRegistro(String entidadId, String productoId, String almacenId, String estado) {}

    /**
     * Account id plus its clase, used to allow or reject a cost posting.
     */
    private record CuentaConClase(String id, String clase) {}
}
