/*
 * Records fixed assets in the auxiliary ledger and keeps their `depreciacion_acumulada` column in
 * step with the journal vouchers built for each movement. Registration, monthly depreciation,
 * transfer of a productive animal's value, change of useful life and retirement each follow the
 * same pattern inside one transaction. First account codes are resolved, then a draft voucher is
 * created through `ComprobanteRepository`, then it is numbered and posted, and only then is the
 * `activos_fijos` row updated, so any failure rolls back voucher and row together. Reads and
 * inventory reports run on their own connections and return records built from `activos_fijos`
 * rows. Amounts travel to and from the database as `Dinero` strings.
 */
package com.garrirex.sabal.api.activosfijos;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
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
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Casos de uso del libro auxiliar de activos fijos.
 */
public final class ActivoFijoService {

    /**
     * Every public method borrows a fresh connection from this pool and closes it before
     * returning; no connection is kept between calls.
     */
    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * One repository instance is shared by all operations; it gets the caller's open connection on
     * each call and so joins that transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    /**
     * The dialect is only forwarded to `insertarBorrador` when vouchers are drafted.
     */
    public ActivoFijoService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Convenience constructor that fixes the dialect to SQLite.
     */
    public ActivoFijoService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /**
     * Datos necesarios para dar de alta un activo.
     *
     * @param cuentaActivoCodigo           a qué cuenta de activo corresponde
     * @param cuentaDepreciacionCodigo     a su depreciación acumulada
     * @param valorAdquisicion             coste de compra
     * @param vidaUtilMeses                debe ser mayor que cero salvo que el activo no se deprecie
     * @param gastosTransporteMontaje      opcional; se capitaliza en el valor de registro
     * @param animalProductivo             si es cierto, no se deprecia mes a mes
     *                                     (su valor se traslada con {@link #trasladarValorAnimalProductivo})
     */
    public record SolicitudAlta(
            String entidadId,
            String codigoInterno,
            String descripcion,
            String cuentaActivoCodigo,
            String cuentaDepreciacionCodigo,
            LocalDate fechaAlta,
            Dinero valorAdquisicion,
            int vidaUtilMeses,
            boolean noDeprecia,
            String numeroSerie,
            String ubicacion,
            String responsable,
            String centroCostoId,
            String origenAlta,
            Dinero gastosTransporteMontaje,
            String metodoDepreciacion,
            boolean animalProductivo) {
        /**
         * Compact constructor: fills null optional fields with defaults before validating, so the
         * stored row never holds null for transport costs, method or origin.
         */
        public SolicitudAlta {
            if (gastosTransporteMontaje == null) {
                gastosTransporteMontaje = Dinero.CERO;
            }
            if (metodoDepreciacion == null) {
                metodoDepreciacion = "linea_recta";
            }
            if (origenAlta == null) {
                origenAlta = "compra_nuevo";
            }
            // A zero or negative useful life is accepted only when the asset is flagged
            // `noDeprecia` or `animalProductivo`, since only depreciable assets ever divide by it;
            // for example vida 0 with both flags false throws here, before any database access.
            if (!noDeprecia && !animalProductivo && vidaUtilMeses <= 0) {
                throw new IllegalArgumentException(
                        "La vida útil debe ser mayor que cero meses para un activo que se deprecia.");
            }
        }
    }

    /** Da de alta en el libro un activo adquirido. */
    public String darDeAlta(SolicitudAlta s) {
        // Public entry point that opens and closes its own connection and runs in whatever
        // auto-commit mode the pool hands out.
        try (Connection conn = dataSource.getConnection()) {
            return darDeAlta(conn, s);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo dar de alta el activo: " + e.getMessage(), e);
        }
    }

    /**
     * Package-level overload that works on a caller-supplied connection and neither commits nor
     * closes it, so the caller owns the transaction around the insert.
     */
    String darDeAlta(Connection conn, SolicitudAlta s) {
        try {
            // Both account codes are turned into account ids before anything is written, so a bad
            // code stops the insert.
            String cuentaActivoId = CuentaLookup.exigir(conn, s.entidadId(), s.cuentaActivoCodigo());
            String cuentaDepreciacionId = CuentaLookup.exigir(conn, s.entidadId(), s.cuentaDepreciacionCodigo());
            // Registration value is purchase cost plus capitalised transport and assembly; e.g.
            // 10000 plus 500 gives 10500, and this sum is what depreciation later works from.
            Dinero valorRegistro = s.valorAdquisicion().mas(s.gastosTransporteMontaje());
            // The id is generated here and returned so callers can reference the new asset right
            // away.
            String id = UuidV7.generar().toString();

            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO activos_fijos
                        (id, entidad_id, codigo_interno, descripcion, cuenta_activo_id, cuenta_depreciacion_id,
                         fecha_alta, valor_adquisicion, vida_util_meses, no_deprecia, numero_serie, ubicacion,
                         responsable, centro_costo_id, origen_alta, gastos_transporte_montaje, metodo_depreciacion,
                         animal_productivo)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, s.entidadId());
                ps.setString(3, s.codigoInterno());
                ps.setString(4, s.descripcion());
                ps.setString(5, cuentaActivoId);
                ps.setString(6, cuentaDepreciacionId);
                // The date is stored as ISO text; `mesesTranscurridosDesdeAlta` reads it back with
                // `LocalDate.parse`, which relies on this format.
                ps.setString(7, s.fechaAlta().toString());
                // el valor de registro ya incluye los gastos de transporte y montaje
                ps.setString(8, valorRegistro.toString());
                ps.setInt(9, s.vidaUtilMeses());
                ps.setBoolean(10, s.noDeprecia());
                ps.setString(11, s.numeroSerie());
                ps.setString(12, s.ubicacion());
                ps.setString(13, s.responsable());
                ps.setString(14, s.centroCostoId());
                ps.setString(15, s.origenAlta());
                // The transport and assembly costs are also kept on their own, even though they
                // are already inside column 8.
                ps.setString(16, s.gastosTransporteMontaje().toString());
                ps.setString(17, s.metodoDepreciacion());
                ps.setBoolean(18, s.animalProductivo());
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo dar de alta el activo: " + e.getMessage(), e);
        }
    }

    /** Versión simplificada para altas sin datos complementarios. */
    public String darDeAlta(String entidadId, String codigoInterno, String descripcion,
                            String cuentaActivoCodigo, String cuentaDepreciacionCodigo,
                            LocalDate fechaAlta, Dinero valorAdquisicion, int vidaUtilMeses,
                            boolean noDeprecia) {
        // Fills optional data with nulls and the same defaults the compact constructor would
        // apply, and never marks the asset as a productive animal.
        return darDeAlta(new SolicitudAlta(entidadId, codigoInterno, descripcion, cuentaActivoCodigo,
                cuentaDepreciacionCodigo, fechaAlta, valorAdquisicion, vidaUtilMeses, noDeprecia,
                null, null, null, null, "compra_nuevo", Dinero.CERO, "linea_recta", false));
    }

    /**
     * Depreciación mensual: un asiento que carga el total a la cuenta de gasto y
     * abona cada cuenta de depreciación acumulada por lo depreciado de sus activos.
     *
     * @param cuentaGastoCodigo cuenta de gasto por depreciación (la misma para todos
     *                          los activos del lote).
     */
    public DepreciacionResultado depreciarMes(String entidadId, String ejercicioId, String periodoId,
                                              LocalDate fecha, String cuentaGastoCodigo, String asentadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            // Manual commit so that the voucher and every per-asset update either all persist or
            // all roll back.
            conn.setAutoCommit(false);
            try {
                // Only active, depreciating, non-animal assets of the entity are read; their
                // current accumulated depreciation is the base for both the cap and the
                // declining-balance method.
                List<ActivoRegistro> activos = activosDepreciables(conn, entidadId);
                // Per-account totals become the credit lines; the LinkedHashMap keeps accounts in
                // the order they were first met, so line order follows the query's row order.
                Map<String, Dinero> depreciacionPorCuenta = new LinkedHashMap<>();
                Map<String, Dinero> depreciacionPorActivo = new LinkedHashMap<>();
                Dinero totalDepreciacion = Dinero.CERO;

                for (ActivoRegistro a : activos) {
                    // La cuota mensual nunca puede llevar la acumulada por encima del
                    // valor de adquisición: un activo totalmente depreciado ya no genera gasto.
                    Dinero maximoRestante = a.valorAdquisicion().menos(a.depreciacionAcumulada());
                    // Any method value other than `saldo_decreciente`, including unknown strings,
                    // falls back to straight line.
                    Dinero cuotaMensual = "saldo_decreciente".equals(a.metodoDepreciacion())
                            ? cuotaSaldoDecreciente(a) : cuotaLineaRecta(a);
                    // Caps the quota at what remains; e.g. value 1000, accumulated 950 and quota
                    // 200 give a remaining 50, so 50 is applied.
                    Dinero cuotaAAplicar = cuotaMensual.compareTo(maximoRestante) > 0 ? maximoRestante : cuotaMensual;

                    // Zero or negative means nothing remains; the asset adds no line and keeps its
                    // accumulated value.
                    if (cuotaAAplicar.esCero() || cuotaAAplicar.esNegativo()) {
                        continue; // totalmente depreciado
                    }
                    // Assets that share an accumulated-depreciation account are summed into a
                    // single credit line.
                    depreciacionPorCuenta.merge(a.cuentaDepreciacionId(), cuotaAAplicar, Dinero::mas);
                    depreciacionPorActivo.put(a.id(), cuotaAAplicar);
                    totalDepreciacion = totalDepreciacion.mas(cuotaAAplicar);
                }

                // When nothing is depreciated no voucher is created, and the expense account code
                // is never resolved, so it need not exist in that case.
                if (totalDepreciacion.esCero()) {
                    conn.rollback();
                    return new DepreciacionResultado(null, Dinero.CERO, 0);
                }

                // Resolved only after the loop, so the lookup runs only when there is something to
                // post.
                String cuentaGasto = CuentaLookup.exigir(conn, entidadId, cuentaGastoCodigo);
                List<LineaComprobanteInput> lineas = new ArrayList<>();
                // The single debit equals the sum of all credits, because the total and the
                // per-account map both grow by the same `cuotaAAplicar`.
                lineas.add(LineaComprobanteInput.debito(cuentaGasto, totalDepreciacion));
                depreciacionPorCuenta.forEach((cuentaDep, importe) ->
                        lineas.add(LineaComprobanteInput.credito(cuentaDep, importe)));

                // Drafted first, then numbered, then posted, all on the same open transaction.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId,
                        periodoId, fecha, "diario", "Depreciación mensual de activos fijos", "activos_fijos",
                        lineas);
                // The next number is taken just before posting, so a rollback leaves the number
                // sequence untouched along with the draft.
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // mantiene la columna de acumulada sincronizada con los asientos
                aplicarNuevaAcumulada(conn, activos, depreciacionPorActivo);
                // Committed only after the asset rows are updated, so the column and the posted
                // voucher change together.
                conn.commit();
                return new DepreciacionResultado(comprobanteId, totalDepreciacion, depreciacionPorActivo.size());
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo calcular la depreciación: " + e.getMessage(), e);
        }
    }

    /** Método lineal mes a mes: base sobre vida útil. Los meses se asumen uniformes. */
    private Dinero cuotaLineaRecta(ActivoRegistro a) {
        // The reciprocal of the useful life is rounded to 6 decimals before multiplying; e.g. 60
        // months gives 0.016667, so 12000 is multiplied by 0.016667.
        return a.valorAdquisicion().por(BigDecimal.ONE
                .divide(BigDecimal.valueOf(a.vidaUtilMeses()), 6, RoundingMode.HALF_UP));
    }

    /**
     * Método de saldo decreciente doble: el doble de la tasa lineal mensual aplicado
     * al saldo sin depreciar.
     */
    private Dinero cuotaSaldoDecreciente(ActivoRegistro a) {
        // Declining balance works from the value not yet depreciated, so each month's quota
        // shrinks as the accumulated amount grows.
        Dinero saldoSinDepreciar = a.valorAdquisicion().menos(a.depreciacionAcumulada());
        // Twice the monthly straight-line rate, rounded to 6 decimals; e.g. 60 months gives
        // 0.033333, so a balance of 10000 is multiplied by 0.033333.
        BigDecimal tasaDoble = BigDecimal.valueOf(2).divide(
                BigDecimal.valueOf(a.vidaUtilMeses()), 6, RoundingMode.HALF_UP);
        return saldoSinDepreciar.por(tasaDoble);
    }

    /**
     * Suma a la columna {@code depreciacion_acumulada} lo depreciado este período.
     *
     * @param depreciacionIncrementada importe depreciado este mes por {@code activoId},
     *        recogido en {@link #depreciarMes}.
     */
    private void aplicarNuevaAcumulada(Connection conn, List<ActivoRegistro> activos,
                                       Map<String, Dinero> depreciacionIncrementada) throws SQLException {
        // Only assets that received a quota this month are updated; skipped assets keep their row
        // as it was.
        for (Map.Entry<String, Dinero> e : depreciacionIncrementada.entrySet()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE activos_fijos SET depreciacion_acumulada = ? WHERE id = ?")) {
                // el incremento del mes se suma a la acumulada ANTERIOR leída del registro
                Dinero acumuladaAnterior = activos.stream()
                        .filter(a -> a.id().equals(e.getKey()))
                        .findFirst().orElseThrow().depreciacionAcumulada();
                // Writes previous accumulated plus this month's quota; `orElseThrow` cannot fire
                // because every map key was taken from an asset in `activos`.
                ps.setString(1, acumuladaAnterior.mas(e.getValue()).toString());
                ps.setString(2, e.getKey());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Traslada al gasto el valor restante de un animal productivo al final de su vida
     * útil: carga la cuenta de gasto y abona su depreciación acumulada, que queda igual
     * al valor de adquisición. {@link #depreciarMes} nunca deprecia los animales
     * productivos.
     */
    public String trasladarValorAnimalProductivo(String activoId, String cuentaGastoCodigo,
                                                  LocalDate fecha, String ejercicioId, String periodoId, String asentadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                ActivoParaBaja activo = buscarParaBaja(conn, activoId);
                // What remains to transfer is purchase value minus what has already been
                // accumulated.
                Dinero restante = activo.valorAdquisicion().menos(activo.depreciacionAcumulada());
                // A zero or negative remainder means the value was already moved, so nothing is
                // posted and the transaction rolls back.
                if (restante.esCero() || restante.esNegativo()) {
                    throw new IllegalStateException("Este animal productivo ya tiene su valor totalmente trasladado.");
                }

                String cuentaGasto = CuentaLookup.exigir(conn, activo.entidadId(), cuentaGastoCodigo);
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, activo.entidadId(),
                        ejercicioId, periodoId, fecha, "diario",
                        "Traslado de valor de animal productivo al final de su vida útil", "activos_fijos",
                        List.of(
                                LineaComprobanteInput.debito(cuentaGasto, restante),
                                LineaComprobanteInput.credito(activo.cuentaDepreciacionId(), restante)));
                long numero = comprobantes.siguienteNumero(conn, activo.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE activos_fijos SET depreciacion_acumulada = ? WHERE id = ?")) {
                    // Accumulated is set equal to purchase value rather than incremented, which
                    // matches adding the whole remainder that was just posted.
                    ps.setString(1, activo.valorAdquisicion().toString());
                    ps.setString(2, activoId);
                    ps.executeUpdate();
                }
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo trasladar el valor del animal productivo: " + e.getMessage(), e);
        }
    }

    /**
     * Cambia la vida útil de un activo y lleva su depreciación acumulada a lo que
     * correspondería con la nueva vida útil desde el alta hasta la fecha indicada,
     * con un asiento de ajuste por la diferencia.
     *
     * @param cuentaGastoCodigo cuenta de gasto donde cae el ajuste.
     * @return el {@code comprobanteId} del ajuste, o {@code null} si el saldo ya
     *         cuadraba con la nueva tasa y no se emitió ningún asiento.
     */
    public String ajustarTasa(String activoId, int nuevaVidaUtilMeses, String cuentaGastoCodigo,
                               LocalDate fecha, String ejercicioId, String periodoId, String asentadoPor) {
        // Checked before opening a connection because the value is later used as a divisor.
        if (nuevaVidaUtilMeses <= 0) {
            throw new IllegalArgumentException("La nueva vida útil debe ser mayor que cero meses.");
        }
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                ActivoParaBaja activo = buscarParaBaja(conn, activoId);
                // The elapsed-month count comes from the stored registration date, not from
                // previous postings, and is at least 1.
                long mesesTranscurridos = mesesTranscurridosDesdeAlta(conn, activoId, fecha);
                // Same straight-line formula as `cuotaLineaRecta`, but with the new life; e.g. 48
                // months gives a factor of 0.020833.
                Dinero cuotaMensualNueva = activo.valorAdquisicion().por(BigDecimal.ONE
                        .divide(BigDecimal.valueOf(nuevaVidaUtilMeses), 6, RoundingMode.HALF_UP));
                // Target accumulated is the new quota times elapsed months; e.g. 12000 × 0.020833
                // × 24 is roughly 6000, before the cap below.
                Dinero acumuladaDeberiaSer = cuotaMensualNueva.por(BigDecimal.valueOf(mesesTranscurridos));

                // la acumulada nunca supera el valor de adquisición
                if (acumuladaDeberiaSer.compareTo(activo.valorAdquisicion()) > 0) {
                    acumuladaDeberiaSer = activo.valorAdquisicion();
                }

                // Positive means the new life requires more depreciation than is on record;
                // negative means too much has been accumulated.
                Dinero diferencia = acumuladaDeberiaSer.menos(activo.depreciacionAcumulada());
                if (diferencia.esCero()) {
                    conn.rollback();
                    return null;
                }

                String cuentaGasto = CuentaLookup.exigir(conn, activo.entidadId(), cuentaGastoCodigo);
                List<LineaComprobanteInput> lineas;
                // Excess accumulated depreciation is reversed: debit the accumulated account and
                // credit expense, both by the absolute value.
                if (diferencia.esNegativo()) {
                    // con la nueva vida útil corresponde menos acumulada: se revierte el exceso contra el gasto
                    Dinero importe = Dinero.CERO.menos(diferencia);
                    lineas = List.of(
                            LineaComprobanteInput.debito(activo.cuentaDepreciacionId(), importe),
                            LineaComprobanteInput.credito(cuentaGasto, importe));
                } else {
                    lineas = List.of(
                            LineaComprobanteInput.debito(cuentaGasto, diferencia),
                            LineaComprobanteInput.credito(activo.cuentaDepreciacionId(), diferencia));
                }
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, activo.entidadId(),
                        ejercicioId, periodoId, fecha, "diario",
                        "Ajuste de depreciación acumulada por cambio de tasa", "activos_fijos", lineas);
                long numero = comprobantes.siguienteNumero(conn, activo.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // Life and accumulated are updated together, so later monthly runs use the new
                // rate on the adjusted balance.
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE activos_fijos SET vida_util_meses = ?, depreciacion_acumulada = ? WHERE id = ?")) {
                    ps.setInt(1, nuevaVidaUtilMeses);
                    ps.setString(2, acumuladaDeberiaSer.toString());
                    ps.setString(3, activoId);
                    ps.executeUpdate();
                }
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo ajustar la tasa: " + e.getMessage(), e);
        }
    }

    private long mesesTranscurridosDesdeAlta(Connection conn, String activoId, LocalDate fecha) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT fecha_alta FROM activos_fijos WHERE id = ?")) {
            ps.setString(1, activoId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                LocalDate fechaAlta = LocalDate.parse(rs.getString(1));
                // `MONTHS.between` counts whole months only, so registration on the 15th and a
                // date two months later on the 14th gives 1; a date in the same month gives 0,
                // which is raised to 1.
                return Math.max(1, ChronoUnit.MONTHS.between(fechaAlta, fecha));
            }
        }
    }

    private List<ActivoRegistro> activosDepreciables(Connection conn, String entidadId) throws SQLException {
        List<ActivoRegistro> resultado = new ArrayList<>();
        // Rows marked inactive, non-depreciating or productive-animal never enter the monthly run.
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT id, cuenta_depreciacion_id, valor_adquisicion, vida_util_meses, depreciacion_acumulada,
                       metodo_depreciacion
                FROM activos_fijos WHERE entidad_id = ? AND activo = TRUE AND no_deprecia = FALSE AND animal_productivo = FALSE
                """)) {
            // The entity filter is the only parameter; the other conditions are fixed in the SQL.
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new ActivoRegistro(
                            rs.getString("id"),
                            rs.getString("cuenta_depreciacion_id"),
                            Dinero.de(rs.getString("valor_adquisicion")),
                            rs.getInt("vida_util_meses"),
                            Dinero.de(rs.getString("depreciacion_acumulada")),
                            rs.getString("metodo_depreciacion")));
                }
            }
        }
        return resultado;
    }

    /**
     * Da de baja un activo: abona la cuenta de activo por su valor de adquisición
     * contra la depreciación acumulada y, si queda valor residual, contra la cuenta
     * indicada (600-612 en entidades estatales).
     *
     * @param cuentaValorResidualCodigo cuenta contra la que se lleva el valor
     *        residual; sin uso si no queda valor residual o la entidad es estatal.
     * @return el {@code comprobanteId} de la baja.
     */
    public String darDeBaja(String activoId, String tipoBaja, String cuentaValorResidualCodigo,
                             LocalDate fecha, String ejercicioId, String periodoId, String asentadoPor) {
        return darDeBaja(activoId, tipoBaja, cuentaValorResidualCodigo, fecha, ejercicioId, periodoId,
                asentadoPor, BigDecimal.ZERO);
    }

    /** {@link #darDeBaja} con un porcentaje del valor residual que se aporta al
     *  presupuesto, solo en entidades estatales. {@code null} o
     *  {@link BigDecimal#ZERO} omiten el aporte. */
    public String darDeBaja(String activoId, String tipoBaja, String cuentaValorResidualCodigo,
                             LocalDate fecha, String ejercicioId, String periodoId, String asentadoPor,
                             BigDecimal porcentajeAportePresupuesto) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                ActivoParaBaja activo = buscarParaBaja(conn, activoId);
                // A retired asset cannot be retired twice; the check happens before any voucher is
                // drafted.
                if (!activo.activo()) {
                    throw new IllegalStateException("Este activo ya está dado de baja.");
                }
                // A missing entity row counts as not state-run.
                boolean presupuestada = esEntidadPresupuestada(conn, activo.entidadId());
                Dinero valorResidual = activo.valorAdquisicion().menos(activo.depreciacionAcumulada());
                List<LineaComprobanteInput> lineas = new ArrayList<>();

                // A zero accumulated amount adds no line, so the voucher may contain only the
                // residual and the asset credit.
                if (activo.depreciacionAcumulada().esPositivo()) {
                    lineas.add(LineaComprobanteInput.debito(activo.cuentaDepreciacionId(),
                            activo.depreciacionAcumulada()));
                }

                if (valorResidual.esPositivo()) {
                    // una entidad estatal siempre carga su valor residual a Inversión
                    // estatal, sin importar el tipo de baja que se le haya pedido
                    String cuentaContrapartidaCodigo = presupuestada ? "600-612" : cuentaValorResidualCodigo;
                    // For a state entity the supplied code is ignored and `600-612` is resolved
                    // instead.
                    String cuentaContrapartida = CuentaLookup.exigir(conn, activo.entidadId(), cuentaContrapartidaCodigo);
                    lineas.add(LineaComprobanteInput.debito(cuentaContrapartida, valorResidual));
                }
                // Example: value 10000 and accumulated 7000 give debit 7000 to accumulated
                // depreciation, debit 3000 residual to the counter account, and credit 10000 to
                // the asset.
                lineas.add(LineaComprobanteInput.credito(activo.cuentaActivoId(), activo.valorAdquisicion()));

                // The contribution applies only to state entities, with a positive percentage and
                // a positive residual value; other cases add no extra lines.
                if (presupuestada && porcentajeAportePresupuesto != null
                        && porcentajeAportePresupuesto.compareTo(BigDecimal.ZERO) > 0 && valorResidual.esPositivo()) {
                    // `por` multiplies by the value as given, so a quarter is passed as 0.25; e.g.
                    // residual 3000 yields a contribution of 750.
                    Dinero aporte = valorResidual.por(porcentajeAportePresupuesto);
                    if (aporte.esPositivo()) {
                        String cuentaInversionEstatal = CuentaLookup.exigir(conn, activo.entidadId(), "600-612");
                        String cuentaObligacionPresupuesto = CuentaLookup.exigir(conn, activo.entidadId(), "440-449");
                        lineas.add(LineaComprobanteInput.debito(cuentaInversionEstatal, aporte));
                        lineas.add(LineaComprobanteInput.credito(cuentaObligacionPresupuesto, aporte));
                    }
                }

                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, activo.entidadId(), ejercicioId,
                        periodoId, fecha, "diario", "Baja de activo fijo (" + tipoBaja + ")",
                        "activos_fijos", lineas);
                // Numbered and posted before the row is flagged, so the voucher id saved in
                // `comprobante_baja_id` belongs to a posted voucher in the same transaction.
                long numero = comprobantes.siguienteNumero(conn, activo.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);

                // The row is kept and marked inactive with its date, type and voucher;
                // `movimientos` later reads `fecha_baja` from it.
                try (PreparedStatement ps = conn.prepareStatement("""
                        UPDATE activos_fijos SET activo = FALSE, fecha_baja = ?, tipo_baja = ?, comprobante_baja_id = ?
                        WHERE id = ?
                        """)) {
                    ps.setString(1, fecha.toString());
                    ps.setString(2, tipoBaja);
                    ps.setString(3, comprobanteId);
                    ps.setString(4, activoId);
                    ps.executeUpdate();
                }
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo dar de baja el activo: " + e.getMessage(), e);
        }
    }

    private boolean esEntidadPresupuestada(Connection conn, String entidadId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT tipo_entidad FROM entidades WHERE id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // True only when a row exists and its type is exactly `estatal`.
                return rs.next() && "estatal".equals(rs.getString(1));
            }
        }
    }

    /**
     * Subset of columns shared by retirement, animal value transfer and rate change.
     */
    private record ActivoParaBaja(String entidadId, String cuentaActivoId, String cuentaDepreciacionId,
                                  Dinero valorAdquisicion, Dinero depreciacionAcumulada, boolean activo) {}

    /**
     * Unlike the other reads, a missing id raises `IllegalArgumentException` here, and it rolls
     * back the caller's transaction.
     */
    private ActivoParaBaja buscarParaBaja(Connection conn, String activoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT entidad_id, cuenta_activo_id, cuenta_depreciacion_id, valor_adquisicion,
                       depreciacion_acumulada, activo
                FROM activos_fijos WHERE id = ?
                """)) {
            ps.setString(1, activoId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id is reported before any other step of the calling operation runs.
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe el activo " + activoId);
                }
                return new ActivoParaBaja(rs.getString("entidad_id"), rs.getString("cuenta_activo_id"),
                        rs.getString("cuenta_depreciacion_id"), Dinero.de(rs.getString("valor_adquisicion")),
                        Dinero.de(rs.getString("depreciacion_acumulada")), rs.getBoolean("activo"));
            }
        }
    }

    /**
     * Fija la depreciación acumulada de un activo sin generar asiento alguno; las
     * cuotas siguientes parten de ese saldo.
     *
     * @param depreciacionAcumuladaInicial depreciación acumulada de partida del activo.
     */
    public void fijarDepreciacionAcumuladaInicial(String activoId, Dinero depreciacionAcumuladaInicial) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE activos_fijos SET depreciacion_acumulada = ? WHERE id = ?")) {
            ps.setString(1, depreciacionAcumuladaInicial.toString());
            ps.setString(2, activoId);
            // Zero updated rows means the id does not exist; the exception is not a
            // `SQLException`, so it passes the catch below unwrapped.
            int filas = ps.executeUpdate();
            if (filas == 0) {
                throw new IllegalArgumentException("No existe el activo " + activoId);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lee la depreciación acumulada vigente de un activo. */
    public Dinero depreciacionAcumuladaDe(String activoId) {
        // No voucher is involved, so a single auto-commit update or read is enough here.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT depreciacion_acumulada FROM activos_fijos WHERE id = ?")) {
            ps.setString(1, activoId);
            try (ResultSet rs = ps.executeQuery()) {
                // The result of `next()` is not checked, so reading an unknown id fails on the
                // following `getString`.
                rs.next();
                return Dinero.de(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fila del inventario del activo, por cualquiera de sus criterios de búsqueda. */
    public record ActivoReporte(String id, String codigoInterno, String descripcion, String ubicacion,
                                String responsable, String centroCostoId, Dinero valorAdquisicion,
                                Dinero depreciacionAcumulada, boolean activo) {}

    /**
     * Inventario por ubicación, responsable o centro de costo; los filtros nulos o
     * vacíos se omiten.
     */
    public List<ActivoReporte> inventarioPorUbicacionResponsableCentroCosto(String entidadId,
                                                                             String ubicacion, String responsable, String centroCostoId) {
        StringBuilder sql = new StringBuilder("""
                SELECT id, codigo_interno, descripcion, ubicacion, responsable, centro_costo_id,
                       valor_adquisicion, depreciacion_acumulada, activo
                FROM activos_fijos WHERE entidad_id = ?
                """);
        List<Object> params = new ArrayList<>();
        params.add(entidadId);
        // Null or blank filters are skipped; each added placeholder appends its value to `params`
        // in the same order, keeping positions aligned.
        if (ubicacion != null && !ubicacion.isBlank()) {
            sql.append(" AND ubicacion = ?");
            params.add(ubicacion);
        }
        if (responsable != null && !responsable.isBlank()) {
            sql.append(" AND responsable = ?");
            params.add(responsable);
        }
        if (centroCostoId != null && !centroCostoId.isBlank()) {
            sql.append(" AND centro_costo_id = ?");
            params.add(centroCostoId);
        }
        // With no filters, every asset of the entity is returned, retired ones included.
        return consultarActivos(sql.toString(), params);
    }

    /** Una fila por activo depreciable con su depreciación acumulada. */
    public record DepreciacionPeriodoReporte(String activoId, String codigoInterno, Dinero depreciacionAcumulada) {}

    /**
     * Depreciación acumulada vigente de cada activo depreciable; no separa la del
     * período de la acumulada anterior.
     */
    public List<DepreciacionPeriodoReporte> depreciacionDelPeriodoYAcumulada(String entidadId) {
        List<DepreciacionPeriodoReporte> resultado = new ArrayList<>();
        // Unlike the monthly run, retired assets are included here because `activo` is not
        // filtered.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, codigo_interno, depreciacion_acumulada FROM activos_fijos
                     WHERE entidad_id = ? AND no_deprecia = FALSE AND animal_productivo = FALSE
                     """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new DepreciacionPeriodoReporte(rs.getString("id"),
                            rs.getString("codigo_interno"), Dinero.de(rs.getString("depreciacion_acumulada"))));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return resultado;
    }

    /** Movimiento de un activo (alta o baja) con la fecha del evento. */
    public record MovimientoActivoReporte(String activoId, String codigoInterno, String tipo, String fecha) {}

    /** Altas y bajas leídas de la propia tabla de activos. */
    public List<MovimientoActivoReporte> movimientos(String entidadId) {
        List<MovimientoActivoReporte> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, codigo_interno, fecha_alta, fecha_baja, activo FROM activos_fijos WHERE entidad_id = ?")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new MovimientoActivoReporte(rs.getString("id"), rs.getString("codigo_interno"),
                            "alta", rs.getString("fecha_alta")));
                    // Each asset always yields an alta entry, and a baja entry only once a
                    // retirement date is stored; entries come in query order, with no date sort.
                    if (rs.getString("fecha_baja") != null) {
                        resultado.add(new MovimientoActivoReporte(rs.getString("id"), rs.getString("codigo_interno"),
                                "baja", rs.getString("fecha_baja")));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return resultado;
    }

    /**
     * Activos depreciados al 100% y aún en uso.
     * Activo = 1, acumulada >= adquisición.
     */
    public List<ActivoReporte> totalmenteDepreciadosEnUso(String entidadId) {
        // Only the entity id is bound; the comparison between the two amount columns is left to
        // the database.
        return consultarActivos("""
                SELECT id, codigo_interno, descripcion, ubicacion, responsable, centro_costo_id,
                       valor_adquisicion, depreciacion_acumulada, activo
                FROM activos_fijos
                WHERE entidad_id = ? AND activo = TRUE AND depreciacion_acumulada >= valor_adquisicion
                """, List.of(entidadId));
    }

    /**
     * Shared reader for `ActivoReporte` queries: any SQL passed in must select the nine columns
     * read below.
     */
    private List<ActivoReporte> consultarActivos(String sql, List<Object> params) {
        List<ActivoReporte> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameters are 1-based, so list position i binds placeholder i + 1.
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new ActivoReporte(rs.getString("id"), rs.getString("codigo_interno"),
                            rs.getString("descripcion"), rs.getString("ubicacion"), rs.getString("responsable"),
                            rs.getString("centro_costo_id"), Dinero.de(rs.getString("valor_adquisicion")),
                            Dinero.de(rs.getString("depreciacion_acumulada")), rs.getBoolean("activo")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return resultado;
    }

    /**
     * Rows loaded for the monthly run, with just the columns the quota calculation and the
     * accumulated update need.
     */
    private record ActivoRegistro(String id, String cuentaDepreciacionId, Dinero valorAdquisicion,
                                  int vidaUtilMeses, Dinero depreciacionAcumulada, String metodoDepreciacion) {}

    /** Resultado de la depreciación mensual. */
    public record DepreciacionResultado(String comprobanteId, Dinero totalDepreciacion, int activosDepreciados) {}
}
