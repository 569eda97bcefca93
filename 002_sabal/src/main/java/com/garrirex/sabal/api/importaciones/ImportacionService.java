package com.garrirex.sabal.api.importaciones;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.inventarios.InventarioService;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.DineroJdbc;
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

public final class ImportacionService {
    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final InventarioService inventarioService;
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public ImportacionService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.inventarioService = new InventarioService(dataSource);
    }

    public ImportacionService(DataSource dataSource) { this(dataSource, Dialecto.SQLITE); }

    /**
     * Registra un anticipo entregado al proveedor/importadora
     * (DB 146-149 anticipos / CR 109-119 bancos).
     */
    public String registrarAnticipo(String entidadId, String ejercicioId, String periodoId,
                                     LocalDate fecha, Dinero monto, String asentadoPor) {
        return registrarAnticipo(entidadId, null, ejercicioId, periodoId, fecha, monto, asentadoPor);
    }

    /**
     * Igual que arriba pero asociado opcionalmente a un contrato. Devuelve el id del anticipo,
     * que luego sirve para aplicarlo contra una entrada.
     */
    public String registrarAnticipo(String entidadId, String contratoId, String ejercicioId, String periodoId,
                                     LocalDate fecha, Dinero monto, String asentadoPor) {
        // Zero or negative amounts are rejected before any connection is opened.
        if (monto.esCero() || monto.esNegativo())
            throw new IllegalArgumentException("El monto del anticipo debe ser positivo.");
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Si se asocia a un contrato, debe existir y estar vigente.
                if (contratoId != null) exigirContratoVigente(conn, contratoId);
                String cuentaAnticipos = CuentaLookup.exigir(conn, entidadId, "146-149");
                String cuentaBanco = CuentaLookup.exigir(conn, entidadId, "109-119");
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                    fecha, "diario", "Anticipo a importadora", "importaciones",
                    List.of(LineaComprobanteInput.debito(cuentaAnticipos, monto),
                        LineaComprobanteInput.credito(cuentaBanco, monto)));
                // The number is requested after the draft is inserted and then used to post it,
                // all inside the same transaction, so a later failure releases both.
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                String anticipoId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO anticipos_importacion
                        (id, contrato_id, entidad_id, moneda, monto, fecha, comprobante_id)
                    VALUES (?, ?, ?, 'USD', ?, ?, ?)
                """)) {
                    ps.setString(1, anticipoId);
                    ps.setString(2, contratoId);
                    ps.setString(3, entidadId);
                    DineroJdbc.bind(ps, 4, monto, dialecto);
                    ps.setString(5, fecha.toString());
                    ps.setString(6, comprobanteId);
                    ps.executeUpdate();
                }
                conn.commit();
                return anticipoId;
            } catch (RuntimeException | SQLException e) { conn.rollback(); throw e instanceof RuntimeException re ? re : new RuntimeException(e); }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar el anticipo: " + e.getMessage(), e);
        }
    }

    /** Crea un contrato de importación. Devuelve su id. */
    public String registrarContrato(String entidadId, String proveedor, String moneda, String incoterm,
                                     String condicionesPago, Integer plazoEntregaDias) {
        if (proveedor == null || proveedor.isBlank()) throw new IllegalArgumentException("El proveedor/importadora es obligatorio.");
        try (Connection conn = dataSource.getConnection()) {
            String contratoId = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO contratos_importacion
                    (id, entidad_id, proveedor, moneda, incoterm, condiciones_pago, plazo_entrega_dias)
                VALUES (?, ?, ?, ?, ?, ?, ?)
            """)) {
                ps.setString(1, contratoId);
                ps.setString(2, entidadId);
                ps.setString(3, proveedor);
                // A null currency is stored as USD. The estado column is not set here, so the
                // contract starts with the table's default state.
                ps.setString(4, moneda != null ? moneda : "USD");
                ps.setString(5, incoterm);
                ps.setString(6, condicionesPago);
                // A null delivery term is stored as SQL NULL, not as zero.
                if (plazoEntregaDias != null) ps.setInt(7, plazoEntregaDias);
                else ps.setNull(7, java.sql.Types.INTEGER);
                ps.executeUpdate();
            }
            return contratoId;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar el contrato: " + e.getMessage(), e);
        }
    }

    /** Cierra un contrato vigente: ya no admite nuevos anticipos ni embarques asociados. */
    public void cerrarContrato(String contratoId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "UPDATE contratos_importacion SET estado = 'cerrado' WHERE id = ? AND estado = 'vigente'")) {
            ps.setString(1, contratoId);
            if (ps.executeUpdate() == 0)
                throw new IllegalStateException("El contrato " + contratoId + " no existe o ya no está vigente.");
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Estado de un contrato: anticipos dados vs. aplicados y pendiente por aplicar. */
    public EstadoContrato estadoDeContrato(String contratoId) {
        try (Connection conn = dataSource.getConnection()) {
            String estado;
            try (PreparedStatement ps = conn.prepareStatement("SELECT estado FROM contratos_importacion WHERE id = ?")) {
                ps.setString(1, contratoId);
                try (var rs = ps.executeQuery()) {
                    // This throws an IllegalArgumentException when the contract is missing. A
                    // contract with no advances returns zero totals and an empty shipment list.
                    if (!rs.next()) throw new IllegalArgumentException("No existe el contrato " + contratoId);
                    estado = rs.getString(1);
                }
            }
            Dinero totalAnticipado = Dinero.CERO, totalAplicado = Dinero.CERO;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT monto, monto_aplicado FROM anticipos_importacion WHERE contrato_id = ?")) {
                ps.setString(1, contratoId);
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) {
                        totalAnticipado = totalAnticipado.mas(DineroJdbc.leer(rs, "monto", dialecto));
                        totalAplicado = totalAplicado.mas(DineroJdbc.leer(rs, "monto_aplicado", dialecto));
                    }
                }
            }
            java.util.List<String> embarques = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT comprobante_id FROM embarques_importacion WHERE contrato_id = ? ORDER BY fecha")) {
                ps.setString(1, contratoId);
                try (var rs = ps.executeQuery()) { while (rs.next()) embarques.add(rs.getString(1)); }
            }
            // The pending amount is advanced minus applied, and it never goes negative because
            // aplicarAnticipo limits what can be applied.
            return new EstadoContrato(contratoId, estado, totalAnticipado, totalAplicado, totalAnticipado.menos(totalAplicado), embarques);
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    private void exigirContratoVigente(Connection conn, String contratoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT estado FROM contratos_importacion WHERE id = ?")) {
            ps.setString(1, contratoId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe el contrato " + contratoId);
                if (!"vigente".equals(rs.getString(1)))
                    throw new IllegalStateException("El contrato " + contratoId + " no está vigente.");
            }
        }
    }

    /**
     * Confirma la recepción de mercancía importada (varios productos), prorrateando
     * los gastos de importación entre ellos para que cada unidad cargue su costo real.
     *
     * <p>Los gastos se asignan por la base elegida - valor de la mercancía, peso en kg o volumen en m³ -
     * en proporción a cada producto frente al total del embarque. Cada línea recibe
     * {@code costo_total = costo_mercancía + (gastos × su fracción en la base)} y el costo
     * unitario final = costo_total / cantidad.</p>
     *
     * <p>Un solo asiento: DB inventario de todo (194), CR proveedor (405-415), CR anticipos (146-149).</p>
     */
    public String confirmarEntradaImportadaMultiple(String entidadId, String contratoId, String ejercicioId, String periodoId,
                                                    LocalDate fecha, List<ItemImportado> items, Dinero gastosImportacionTotal,
                                                    BaseProrrateo baseProrrateo, String anticipoId, Dinero anticipoAplicado,
                                                    String asentadoPor) {
        if (items == null || items.isEmpty())
            throw new IllegalArgumentException("El embarque debe tener al menos un producto.");
        // 1) Validar la cantidad y la base de prorrateo de cada item.
        for (ItemImportado item : items) {
            if (item.cantidad().signum() <= 0)
                throw new IllegalArgumentException("La cantidad de " + item.productoId() + " debe ser positiva.");
            // With PESO or VOLUMEN each item must carry a positive measure. A missing one would
            // make baseDe return null and break the sum, and a zero one would make that item take
            // no share of the expenses.
            if (baseProrrateo == BaseProrrateo.PESO && (item.pesoKg() == null || item.pesoKg().signum() <= 0))
                throw new IllegalArgumentException("Prorrateo por peso: falta el peso de " + item.productoId() + ".");
            if (baseProrrateo == BaseProrrateo.VOLUMEN && (item.volumenM3() == null || item.volumenM3().signum() <= 0))
                throw new IllegalArgumentException("Prorrateo por volumen: falta el volumen de " + item.productoId() + ".");
        }
        java.math.BigDecimal baseTotal = items.stream()
            .map(item -> baseDe(item, baseProrrateo))
            .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        // This guard stops the division by zero in the proration loop. With VALOR it fires when
        // every item has zero merchandise cost, because PESO and VOLUMEN were already checked to
        // be positive for each item.
        if (baseTotal.signum() <= 0)
            throw new IllegalStateException("La base de prorrateo (" + baseProrrateo + ") suma cero — no se puede prorratear.");

        // 2) Calcular costos finales por item (gastos prorrateados por la base). Repartir el
        //    residuo de redondeo al último para que la suma cuadre exacta con los gastos.
        Dinero costoMercanciaGlobal = Dinero.CERO;
        Dinero gastoAcumulado = Dinero.CERO;
        List<CostoItemFinal> costos = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ItemImportado item = items.get(i);
            costoMercanciaGlobal = costoMercanciaGlobal.mas(item.costoMercanciaTotal());
            Dinero gastoDelItem;
            // The last item takes whatever is left of the expenses instead of its own share, so
            // rounding never leaves the per-item amounts short or over. Example: 100.00 split over
            // three equal bases gives 33.33 and 33.33, and the last item gets 33.34.
            if (i == items.size() - 1) {
                gastoDelItem = gastosImportacionTotal.menos(gastoAcumulado); // residuo → cuadre exacto
            } else {
                // The proportion is kept to 10 decimals before it multiplies the expenses. Only
                // items before the last use it; the last one never divides by the base.
                java.math.BigDecimal proporcion = baseDe(item, baseProrrateo)
                    .divide(baseTotal, 10, java.math.RoundingMode.HALF_UP);
                gastoDelItem = gastosImportacionTotal.por(proporcion);
                gastoAcumulado = gastoAcumulado.mas(gastoDelItem);
            }
            Dinero totalItem = item.costoMercanciaTotal().mas(gastoDelItem);
            // The unit cost is the item total times 1/quantity, with 1/quantity kept to 34
            // significant digits. Example: 100.00 over 3 units is about 33.33 per unit.
            // Unit cost × quantity can therefore differ slightly from the total.
            Dinero costoUnitario = totalItem.por(java.math.BigDecimal.ONE
                .divide(item.cantidad(), java.math.MathContext.DECIMAL128));
            costos.add(new CostoItemFinal(item, totalItem, costoUnitario));
        }
        Dinero totalConGastos = costoMercanciaGlobal.mas(gastosImportacionTotal);
        // The advance may cover at most merchandise plus expenses, so the supplier credit computed
        // below is never negative.
        if (anticipoAplicado != null && anticipoAplicado.compareTo(totalConGastos) > 0)
            throw new IllegalArgumentException("El anticipo aplicado (" + anticipoAplicado
                + ") no puede superar el total de la operación (" + totalConGastos + ").");

        // 3) Inventario y asiento contable atómicos (todo o nada), incluida la aplicación del anticipo.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                for (CostoItemFinal c : costos) {
                    inventarioService.registrarEntrada(conn, entidadId, c.item().productoId(), c.item().almacenId(),
                        "entrada_compra", fecha, c.item().cantidad(), c.costoUnitario());
                }
                // Contrato vigente (si se asoció uno); cualquier fallo antes del COMMIT revierte todo.
                if (contratoId != null) exigirContratoVigente(conn, contratoId);
                String cuentaInventario = CuentaLookup.exigir(conn, entidadId, "194");
                String cuentaCxP = CuentaLookup.exigir(conn, entidadId, "405-415");
                List<LineaComprobanteInput> lineas = new ArrayList<>();
                // The entry balances: debit 194 for merchandise plus expenses, and credit the
                // supplier balance plus the applied advance, which together equal the same total.
                lineas.add(LineaComprobanteInput.debito(cuentaInventario, totalConGastos));
                // A null advance counts as zero. When the advance covers the whole total, no
                // supplier line is added and the voucher credits only the advances account.
                Dinero pendienteConProveedor = totalConGastos.menos(anticipoAplicado != null ? anticipoAplicado : Dinero.CERO);
                if (pendienteConProveedor.esPositivo()) {
                    lineas.add(LineaComprobanteInput.credito(cuentaCxP, pendienteConProveedor));
                }
                if (anticipoAplicado != null && anticipoAplicado.esPositivo()) {
                    String cuentaAnticipos = CuentaLookup.exigir(conn, entidadId, "146-149");
                    lineas.add(LineaComprobanteInput.credito(cuentaAnticipos, anticipoAplicado));
                }
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                    fecha, "diario", "Entrada de mercancía importada (varios productos)", "importaciones", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                // Descontar el anticipo aplicado de su saldo disponible.
                if (anticipoId != null && anticipoAplicado != null && anticipoAplicado.esPositivo()) {
                    aplicarAnticipo(conn, anticipoId, anticipoAplicado);
                }
                // Registrar el embarque en el contrato si se asoció uno.
                if (contratoId != null) {
                    try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO embarques_importacion (id, contrato_id, comprobante_id, fecha, monto_total)
                        VALUES (?, ?, ?, ?, ?)
                    """)) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, contratoId);
                        ps.setString(3, comprobanteId);
                        ps.setString(4, fecha.toString());
                        DineroJdbc.bind(ps, 5, totalConGastos, dialecto);
                        ps.executeUpdate();
                    }
                }

                try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO items_importados_detalle
                        (id, comprobante_id, entidad_id, producto_id, fecha, cantidad,
                         costo_mercancia_pactado, costo_gastos_prorrateados, costo_unitario_final)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                    for (CostoItemFinal c : costos) {
                        // The prorated expense for the item is recovered as total minus
                        // merchandise. The per-item values therefore add up exactly to
                        // gastosImportacionTotal.
                        Dinero gastoDelItem = c.totalItem().menos(c.item().costoMercanciaTotal());
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, comprobanteId);
                        ps.setString(3, entidadId);
                        ps.setString(4, c.item().productoId());
                        ps.setString(5, fecha.toString());
                        ps.setString(6, c.item().cantidad().toPlainString());
                        DineroJdbc.bind(ps, 7, c.item().costoMercanciaTotal(), dialecto);
                        DineroJdbc.bind(ps, 8, gastoDelItem, dialecto);
                        DineroJdbc.bind(ps, 9, c.costoUnitario(), dialecto);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) { conn.rollback(); throw e instanceof RuntimeException re ? re : new RuntimeException(e); }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo confirmar la entrada importada: " + e.getMessage(), e);
        }
    }

    /**
     * Aplica una porción del saldo disponible de un anticipo a una operación.
     * El saldo nunca baja de cero — si se intenta aplicar más de lo disponible,
     * lanza IllegalStateException.
     */
    private void aplicarAnticipo(Connection conn, String anticipoId, Dinero monto) throws SQLException {
        Dinero disponible;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT monto, monto_aplicado FROM anticipos_importacion WHERE id = ?")) {
            ps.setString(1, anticipoId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("No existe el anticipo " + anticipoId);
                Dinero montoAnticipo = DineroJdbc.leer(rs, "monto", dialecto);
                Dinero aplicado = DineroJdbc.leer(rs, "monto_aplicado", dialecto);
                disponible = montoAnticipo.menos(aplicado);
            }
        }
        // The amount cannot exceed monto minus monto_aplicado. Example: with 1000 advanced and 700
        // applied, up to 300 is accepted and 301 throws.
        if (monto.compareTo(disponible) > 0)
            throw new IllegalStateException("El anticipo solo tiene " + disponible + " disponible para aplicar.");

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE anticipos_importacion SET monto_aplicado = monto_aplicado + ? WHERE id = ?")) {
            DineroJdbc.bind(ps, 1, monto, dialecto);
            ps.setString(2, anticipoId);
            ps.executeUpdate();
        }
    }

    /** Base por la que se prorratean los gastos de un embarque entre sus productos. */
    public enum BaseProrrateo { VALOR, PESO, VOLUMEN }

    /** Un producto de un embarque con todo lo necesario para prorratearle los gastos. */
    public record ItemImportado(String productoId, String almacenId, java.math.BigDecimal cantidad,
                                Dinero costoMercanciaTotal, java.math.BigDecimal pesoKg, java.math.BigDecimal volumenM3) {}

    private record CostoItemFinal(ItemImportado item, Dinero totalItem, Dinero costoUnitario) {}

    /** Extrae el valor de cada item según la base elegida (BigDecimal para regla de tres). */
    private static java.math.BigDecimal baseDe(ItemImportado item, BaseProrrateo base) {
        return switch (base) {
            case VALOR -> item.costoMercanciaTotal().comoBigDecimal();
            case PESO -> item.pesoKg();
            case VOLUMEN -> item.volumenM3();
        };
    }

    /**
     * Concilia el saldo contable de la cuenta 194 con el valor de las existencias
     * de los productos asociados a esa cuenta en la entidad.
     *
     * <p>Cálculo: suma de débitos menos créditos asentados en la cuenta 194
     * dentro del ejercicio, frente a la suma de cantidad × costo promedio.</p>
     */
    public ResultadoConciliacion conciliarCuenta194(String entidadId, String ejercicioId) {
        try (Connection conn = dataSource.getConnection()) {
            String cuenta194 = CuentaLookup.exigir(conn, entidadId, "194");
            // SQLite sums the amounts as REAL because it stores them as text. The result goes
            // through double and may carry binary rounding, which can make the reconciliation not
            // square exactly.
            String sumaDebito = dialecto == Dialecto.SQLITE
                ? "SUM(CAST(a.debito AS REAL))" : "SUM(a.debito)";
            String sumaCredito = dialecto == Dialecto.SQLITE
                ? "SUM(CAST(a.credito AS REAL))" : "SUM(a.credito)";
            Dinero saldoContable;
            try (PreparedStatement ps = conn.prepareStatement("""
                SELECT %s AS total_debito, %s AS total_credito
                FROM asientos a JOIN comprobantes co ON co.id = a.comprobante_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado = 'asentado' AND a.cuenta_id = ?
                """.formatted(sumaDebito, sumaCredito))) {
                ps.setString(1, entidadId);
                ps.setString(2, ejercicioId);
                ps.setString(3, cuenta194);
                try (var rs = ps.executeQuery()) {
                    // SUM with no rows returns a single row containing NULL. In SQLite getDouble
                    // turns that into 0.0. In the other dialect getBigDecimal returns null, and
                    // what Dinero.de does with null is not shown here.
                    rs.next();
                    Dinero debito = dialecto == Dialecto.SQLITE
                        ? Dinero.de(String.valueOf(rs.getDouble("total_debito")))
                        : Dinero.de(rs.getBigDecimal("total_debito"));
                    Dinero credito = dialecto == Dialecto.SQLITE
                        ? Dinero.de(String.valueOf(rs.getDouble("total_credito")))
                        : Dinero.de(rs.getBigDecimal("total_credito"));
                    saldoContable = debito.menos(credito);
                }
            }
            // Valor de las existencias de los productos de esta entidad asociados a la cuenta 194.
            String multiplicacion = dialecto == Dialecto.SQLITE
                ? "SUM(CAST(e.cantidad AS REAL) * CAST(e.costo_promedio AS REAL))"
                : "SUM(e.cantidad * e.costo_promedio)";
            Dinero valorInventario;
            try (PreparedStatement ps = conn.prepareStatement("""
                SELECT %s AS total FROM existencias e
                JOIN productos p ON p.id = e.producto_id
                WHERE p.entidad_id = ? AND p.cuenta_inventario_id = ?
                """.formatted(multiplicacion))) {
                ps.setString(1, entidadId);
                ps.setString(2, cuenta194);
                try (var rs = ps.executeQuery()) {
                    rs.next();
                    // A null total, meaning no stock, is treated as zero before choosing how to
                    // read it.
                    Object total = rs.getObject("total");
                    valorInventario = total == null
                        ? Dinero.CERO
                        : dialecto == Dialecto.SQLITE
                            ? Dinero.de(String.valueOf(rs.getDouble("total")))
                            : Dinero.de(rs.getBigDecimal("total"));
                }
            }
            Dinero diferencia = saldoContable.menos(valorInventario);
            // The books must equal the value of the stock exactly. Any difference, however small,
            // leaves cuadra false.
            return new ResultadoConciliacion(saldoContable, valorInventario, diferencia,
                diferencia.esCero());
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo conciliar la cuenta 194: " + e.getMessage(), e);
        }
    }

    /**
     * Resultado de la conciliación de la cuenta 194.
     *
     * @param saldoContable lo que muestra el libro mayor de la cuenta 194.
     * @param valorInventario suma de cantidad × costo_promedio de los productos
     *                        asociados a la cuenta 194 en esta entidad.
     * @param diferencia {@code saldoContable - valorInventario}. Cero significa
     *                   conciliado; cualquier otro valor es un error a investigar.
     * @param cuadra true si la diferencia es exactamente cero.
     */
    public record ResultadoConciliacion(
        Dinero saldoContable,
        Dinero valorInventario,
        Dinero diferencia,
        boolean cuadra
    ) {}

    /**
     * Estado de un contrato. Resume lo anticipado y lo ya aplicado; el
     * {@code totalPendienteDeAplicar} es la diferencia entre ambos.
     *
     * @param contratoId id del contrato
     * @param estado "vigente" o "cerrado"
     * @param totalAnticipado suma de los anticipos asociados al contrato
     * @param totalAplicado suma aplicada en entradas
     * @param totalPendienteDeAplicar lo que aún falta aplicar del total anticipado
     * @param embarques comprobantes de embarque asociados al contrato
     */
    public record EstadoContrato(
        String contratoId, String estado,
        Dinero totalAnticipado, Dinero totalAplicado, Dinero totalPendienteDeAplicar,
        java.util.List<String> embarques
    ) {}

    /**
     * This overload applies no specific advance. anticipoAplicado must not be null, because it is
     * compared and subtracted without a check.
     */
    public String confirmarEntradaImportada(
        String entidadId,
        String ejercicioId,
        String periodoId,
        LocalDate fecha,
        String productoId,
        String almacenId,
        java.math.BigDecimal cantidad,
        Dinero costoMercanciaTotal,
        Dinero gastosImportacionTotal,
        Dinero anticipoAplicado,
        String asentadoPor
    ) {
        return confirmarEntradaImportada(entidadId, ejercicioId, periodoId, fecha, productoId,
            almacenId, cantidad, costoMercanciaTotal, gastosImportacionTotal, null,
            anticipoAplicado, asentadoPor);
    }

    /**
     * Igual que arriba pero identificando el anticipo concreto que se aplica
     * (para descontarlo de su saldo disponible). Si {@code anticipoId} es null
     * no se descuenta del saldo de ningún anticipo.
     */
    public String confirmarEntradaImportada(
        String entidadId,
        String ejercicioId,
        String periodoId,
        LocalDate fecha,
        String productoId,
        String almacenId,
        java.math.BigDecimal cantidad,
        Dinero costoMercanciaTotal,
        Dinero gastosImportacionTotal,
        String anticipoId,
        Dinero anticipoAplicado,
        String asentadoPor
    ) {
        if (cantidad.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad debe ser positiva.");
        }
        Dinero totalConGastos = costoMercanciaTotal.mas(gastosImportacionTotal);
        // Unlike the multi-product version, a null advance here would throw a
        // NullPointerException. Pass Dinero.CERO when there is no advance.
        if (anticipoAplicado.compareTo(totalConGastos) > 0) {
            throw new IllegalArgumentException(
                "El anticipo aplicado (" + anticipoAplicado
                    + ") no puede superar el total de la operación (" + totalConGastos + ")."
            );
        }
        Dinero costoUnitarioFinal = totalConGastos.por(
            java.math.BigDecimal.ONE.divide(cantidad, java.math.MathContext.DECIMAL128)
        );

        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // 1) Inventario: registrar entrada con el costo unitario final, en la misma transacción.
                inventarioService.registrarEntrada(
                    conn, entidadId, productoId, almacenId, "entrada_compra", fecha,
                    cantidad, costoUnitarioFinal
                );

                // 2) Asientos: DB inventario, CR proveedor y anticipos
                String cuentaInventario = CuentaLookup.exigir(conn, entidadId, "194");
                String cuentaCxP = CuentaLookup.exigir(conn, entidadId, "405-415");

                List<LineaComprobanteInput> lineas = new ArrayList<>();
                lineas.add(LineaComprobanteInput.debito(cuentaInventario, totalConGastos));
                Dinero pendienteConProveedor = totalConGastos.menos(anticipoAplicado);
                if (pendienteConProveedor.esPositivo()) {
                    lineas.add(LineaComprobanteInput.credito(cuentaCxP, pendienteConProveedor));
                }
                if (anticipoAplicado.esPositivo()) {
                    String cuentaAnticipos = CuentaLookup.exigir(conn, entidadId, "146-149");
                    lineas.add(LineaComprobanteInput.credito(cuentaAnticipos, anticipoAplicado));
                }
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                    fecha, "diario", "Entrada de mercancía importada", "importaciones", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // Descontar el anticipo aplicado de su saldo (si se identificó cuál).
                if (anticipoId != null && anticipoAplicado.esPositivo()) {
                    aplicarAnticipo(conn, anticipoId, anticipoAplicado);
                }

                // 3) Guardar trazabilidad importada
                try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO items_importados_detalle
                        (id, comprobante_id, entidad_id, producto_id, fecha, cantidad,
                         costo_mercancia_pactado, costo_gastos_prorrateados, costo_unitario_final)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                    ps.setString(1, UuidV7.generar().toString());
                    ps.setString(2, comprobanteId);
                    ps.setString(3, entidadId);
                    ps.setString(4, productoId);
                    ps.setString(5, fecha.toString());
                    ps.setString(6, cantidad.toPlainString());
                    DineroJdbc.bind(ps, 7, costoMercanciaTotal, dialecto);
                    // Because there is only one item, all of the expenses are recorded as its
                    // prorated expense.
                    DineroJdbc.bind(ps, 8, gastosImportacionTotal, dialecto);
                    DineroJdbc.bind(ps, 9, costoUnitarioFinal, dialecto);
                    ps.executeUpdate();
                }

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) { conn.rollback(); throw e instanceof RuntimeException re ? re : new RuntimeException(e); }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo confirmar la entrada importada: " + e.getMessage(), e);
        }
    }

    /**
     * Registra la entrada de mercancía destinada a exportación.
     *
     * <p>Mueve de la cuenta origen indicada (CR) a la cuenta 195 (DB).</p>
     */
    public String registrarEntradaMercanciaExportacion(
        String entidadId,
        String ejercicioId,
        String periodoId,
        LocalDate fecha,
        String productoId,
        String almacenId,
        java.math.BigDecimal cantidad,
        Dinero costoUnitario,
        String cuentaOrigenCodigo,
        String asentadoPor
    ) {
        if (cantidad.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad debe ser positiva.");
        }
        Dinero total = costoUnitario.por(cantidad);
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // 1) Inventario, en la misma transacción que el asiento
                inventarioService.registrarEntrada(
                    conn, entidadId, productoId, almacenId, "entrada_exportacion", fecha,
                    cantidad, costoUnitario
                );
                // 2) Asiento: DB inventario en exportación, CR cuenta origen
                String cuenta195 = CuentaLookup.exigir(conn, entidadId, "195");
                String cuentaOrigen = CuentaLookup.exigir(conn, entidadId, cuentaOrigenCodigo);

                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                    fecha, "diario", "Entrada de mercancía destinada a exportación", "importaciones",
                    List.of(
                        LineaComprobanteInput.debito(cuenta195, total),
                        LineaComprobanteInput.credito(cuentaOrigen, total)
                    ));
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) { conn.rollback(); throw e instanceof RuntimeException re ? re : new RuntimeException(e); }
        } catch (SQLException e) {
            throw new RuntimeException(
                "No se pudo registrar la entrada de mercancía de exportación: " + e.getMessage(), e);
        }
    }

    /**
     * Registra la salida (despacho) de mercancía destinada a exportación.
     *
     * <p>Genera un solo comprobante con dos partidas:
     * <ol>
     *   <li>Reconocimiento del ingreso:
     *       DB cuenta de cobro / CR cuenta de ingreso</li>
     *   <li>Salida del inventario:
     *       DB cuenta de costo 814-817 / CR cuenta 195</li>
     * </ol>
     *
     * @param cuentaCobroCodigo código de la cuenta que recibe el débito por la venta
     * @param cuentaIngresoCodigo código de la cuenta de ingreso que recibe el crédito
     */
    public String registrarSalidaExportacion(
        String entidadId,
        String ejercicioId,
        String periodoId,
        LocalDate fecha,
        String productoId,
        String almacenId,
        java.math.BigDecimal cantidad,
        Dinero importeVenta,
        String cuentaCobroCodigo,
        String cuentaIngresoCodigo,
        String asentadoPor
    ) {
        if (cantidad.signum() <= 0) {
            throw new IllegalArgumentException("La cantidad debe ser positiva.");
        }
        // El cerrojo de existencias serializa la salida, que usa la conexión de la transacción.
        synchronized (InventarioService.CERROJO_EXISTENCIAS) {
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    // 1) Inventario en la misma transacción; devuelve el costo de la salida
                    Dinero costoSalida = inventarioService.registrarSalida(
                        conn, entidadId, productoId, almacenId, "salida_exportacion", fecha, cantidad
                    );

                    // 2) Asiento consolidado: 1 débito a la cuenta de cobro + 1 crédito al ingreso +
                    //    1 débito al costo de exportación + 1 crédito a la cuenta 195.
                    String cuenta195 = CuentaLookup.exigir(conn, entidadId, "195");
                    String cuentaCosto = CuentaLookup.exigir(conn, entidadId, "814-817");
                    String cuentaCobro = CuentaLookup.exigir(conn, entidadId, cuentaCobroCodigo);
                    String cuentaIngreso = CuentaLookup.exigir(conn, entidadId, cuentaIngresoCodigo);

                    // The two pairs balance separately: sale amount against income, and exit cost
                    // against account 195.
                    String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                        fecha, "diario", "Salida por exportación de mercancía", "importaciones",
                        List.of(
                            // Reconocimiento del ingreso
                            LineaComprobanteInput.debito(cuentaCobro, importeVenta),
                            LineaComprobanteInput.credito(cuentaIngreso, importeVenta),
                            // Salida del costo del inventario en exportación
                            LineaComprobanteInput.debito(cuentaCosto, costoSalida),
                            LineaComprobanteInput.credito(cuenta195, costoSalida)
                        ));
                    long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                    conn.commit();
                    return comprobanteId;
                } catch (RuntimeException | SQLException e) { conn.rollback(); throw e instanceof RuntimeException re ? re : new RuntimeException(e); }
            } catch (SQLException e) {
                throw new RuntimeException(
                    "No se pudo registrar la salida por exportación: " + e.getMessage(), e);
            }
        }
    }

    /** Lista los contratos de importación de la entidad. */
    public java.util.List<EstadoContrato> listarContratos(String entidadId) {
        try (Connection conn = dataSource.getConnection()) {
            java.util.List<String> ids = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id FROM contratos_importacion WHERE entidad_id = ? ORDER BY creado_en DESC")) {
                ps.setString(1, entidadId);
                try (var rs = ps.executeQuery()) { while (rs.next()) ids.add(rs.getString(1)); }
            }
            java.util.List<EstadoContrato> resultado = new ArrayList<>();
            // Each contract opens its own connection through estadoDeContrato, in addition to the
            // one held here.
            for (String id : ids) resultado.add(estadoDeContrato(id));
            return resultado;
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public List<CostoImportacionProducto> costoImportacionPorProducto(String entidadId, LocalDate desde, LocalDate hasta) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
            SELECT d.producto_id, p.descripcion, d.costo_mercancia_pactado, d.costo_gastos_prorrateados
            FROM items_importados_detalle d JOIN productos p ON p.id = d.producto_id
            WHERE d.entidad_id = ? AND d.fecha >= ? AND d.fecha <= ?
            ORDER BY p.descripcion
        """)) {
            ps.setString(1, entidadId);
            ps.setString(2, desde.toString());
            ps.setString(3, hasta.toString());
            // Agrega por producto
            Map<String, CostoImportacionProducto> porProducto = new LinkedHashMap<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String productoId = rs.getString("producto_id");
                    Dinero pactado = DineroJdbc.leer(rs, "costo_mercancia_pactado", dialecto);
                    Dinero gastos = DineroJdbc.leer(rs, "costo_gastos_prorrateados", dialecto);
                    CostoImportacionProducto actual = porProducto.get(productoId);
                    if (actual == null) {
                        porProducto.put(productoId, new CostoImportacionProducto(productoId, rs.getString("descripcion"), pactado, gastos));
                    } else {
                        porProducto.put(productoId, new CostoImportacionProducto(productoId, actual.descripcion(),
                            actual.costoPactado().mas(pactado), actual.gastosProrrateados().mas(gastos)));
                    }
                }
            }
            return new ArrayList<>(porProducto.values());
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public List<AnticipoPendiente> anticiposPendientes(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
            SELECT a.id, a.contrato_id, c.proveedor, a.moneda, a.monto, a.monto_aplicado
            FROM anticipos_importacion a LEFT JOIN contratos_importacion c ON c.id = a.contrato_id
            WHERE a.entidad_id = ?
            ORDER BY a.fecha
        """)) {
            ps.setString(1, entidadId);
            List<AnticipoPendiente> resultado = new ArrayList<>();
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    Dinero monto = DineroJdbc.leer(rs, "monto", dialecto);
                    Dinero aplicado = DineroJdbc.leer(rs, "monto_aplicado", dialecto);
                    Dinero pendiente = monto.menos(aplicado);
                    // Advances that are fully applied are skipped. If no advance is associated
                    // with a contract, the supplier is null because of the LEFT JOIN.
                    if (!pendiente.esPositivo()) continue;
                    resultado.add(new AnticipoPendiente(
                        rs.getString("id"),
                        rs.getString("contrato_id"),
                        rs.getString("proveedor"),
                        rs.getString("moneda"),
                        pendiente
                    ));
                }
            }
            return resultado;
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public record CostoImportacionProducto(String productoId, String descripcion, Dinero costoPactado, Dinero gastosProrrateados) {
        public Dinero costoTotal() { return costoPactado().mas(gastosProrrateados()); }
    }

    public record AnticipoPendiente(String anticipoId, String contratoId, String proveedor, String moneda, Dinero montoPendiente) {}
}
