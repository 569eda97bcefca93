package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.activosfijos.ValidadorCuentasTransitoriasActivoFijo;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/** Cierra un ejercicio: nominales -> Cuenta 999, traspaso de resultado a patrimonio, marca el ejercicio como cerrado y genera la apertura del siguiente. */
public final class CierreEjercicioService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    private final PeriodoRepository periodos = new PeriodoRepository();

    public CierreEjercicioService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    public record ResultadoCierre(String comprobanteCierreNominalesId, String comprobanteTraspasoId, String comprobanteAperturaId, Dinero resultadoNeto) {}

    /**
     * Cierra el ejercicio: generar el comprobante de cierre de nominales y, si hay resultado, el traspaso a patrimonio.
     * Los comprobantes se crean como borradores y luego se asientan con su número correlativo.
     */
    public ResultadoCierre cerrarEjercicio(String ejercicioId, String periodoDeCierreId, String cerradoPor) {
        String entidadIdCerrada = null;
        ResultadoCierre resultado;
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                PeriodoRepository.EjercicioRegistro ejercicio = periodos.buscarEjercicio(conn, ejercicioId)
                        .orElseThrow(() -> new IllegalArgumentException("No existe el ejercicio " + ejercicioId));
                // Blocks a second close, which would otherwise repeat the closing entries and the
                // opening of the next year.
                if ("cerrado".equals(ejercicio.estado())) {
                    throw new IllegalStateException("El ejercicio ya está cerrado.");
                }

                // Bloqueo automático: validar que las cuentas transitorias del módulo de Activos Fijos
                // estén en cero antes de cerrar. Si hay diferencia, bloquea el cierre hasta que se
                // concilie.
                ValidadorCuentasTransitoriasActivoFijo.validar(conn, ejercicio.entidadId(), ejercicioId);

                // Bloqueo automático: concilia cada subsistema cargado contra su cuenta de mayor
                // antes de cerrar. Si hay diferencia, bloquea.
                new ConciliacionSubsistemasService(dataSource, dialecto)
                        .verificarYBloquearSiNoCuadra(ejercicio.entidadId(), ejercicioId);
                // Kept outside the try so the post-close hash-chain check can use it once the
                // connection is closed.
                entidadIdCerrada = ejercicio.entidadId();

                // 1. Calcular el saldo neto de cada cuenta nominal (ingreso/egreso) agregando las líneas de los comprobantes asentados.
                List<SaldoNominal> nominales = calcularSaldosNominales(conn, ejercicio.entidadId(), ejercicioId);
                // Only posted vouchers count, so a year with activity only in drafts is also
                // rejected here.
                if (nominales.isEmpty()) throw new IllegalStateException("No hay movimiento en cuentas nominales asentadas: nada que cerrar.");

                String cuenta999 = buscarCuentaPorCodigo(conn, ejercicio.entidadId(), "999")
                        .orElseThrow(() -> new IllegalStateException("La entidad no tiene cargada la cuenta 999 Resultado del nomenclador."));

                // 2. Comprobante de cierre de nominales: anula cada cuenta nominal y lleva el neto a la 999.
                //    Para cada nominal deudora con saldo A (saldo = debe - haber > 0): credito la cuenta por A, debito 999 por A.
                //    Para cada nominal acreedora con saldo A (saldo = haber - debe > 0): debito la cuenta por A, credito 999 por A.
                List<LineaComprobanteInput> lineasCierre = new ArrayList<>();
                Dinero totalDebito999 = Dinero.CERO;
                Dinero totalCredito999 = Dinero.CERO;
                for (SaldoNominal s : nominales) {
                    // Zero-balance nominals are skipped so no zero-amount lines are written; if
                    // every nominal nets to zero the list can still end up empty.
                    if (s.saldo().esCero()) continue;
                    // Anything not classed nominal_deudora is treated as acreditor; the query only
                    // returns the two nominal classes.
                    // Un saldo negativo queda del lado contrario y se cancela por ese lado, con su valor absoluto.
                    Dinero importe = s.saldo().esPositivo() ? s.saldo() : Dinero.CERO.menos(s.saldo());
                    if ("nominal_deudora".equals(s.clase()) == s.saldo().esPositivo()) {
                        lineasCierre.add(LineaComprobanteInput.credito(s.cuentaId(), importe));
                        totalDebito999 = totalDebito999.mas(importe);
                    } else { // nominal_acreedora con saldo positivo o nominal_deudora con saldo negativo
                        lineasCierre.add(LineaComprobanteInput.debito(s.cuentaId(), importe));
                        totalCredito999 = totalCredito999.mas(importe);
                    }
                }
                // Debit and credit totals for account 999 go on two separate lines instead of
                // being netted, so the closing voucher keeps both gross amounts; each line is
                // added only when its total is non-zero, so no zero-amount line is written.
                if (!totalDebito999.esCero()) lineasCierre.add(LineaComprobanteInput.debito(cuenta999, totalDebito999));
                if (!totalCredito999.esCero()) lineasCierre.add(LineaComprobanteInput.credito(cuenta999, totalCredito999));

                String comprobanteCierreId = comprobantes.insertarBorrador(conn, dialecto, ejercicio.entidadId(), ejercicioId,
                        periodoDeCierreId, ultimoDiaDelPeriodo(conn, periodoDeCierreId, ejercicio.anio()),
                        "cierre", "Cierre de cuentas nominales del ejercicio " + ejercicio.anio(), "contabilidad", lineasCierre);
                // The number is requested only after the draft is inserted and immediately before
                // posting, so each voucher gets the next sequential number within the same
                // transaction.
                long numeroCierre = comprobantes.siguienteNumero(conn, ejercicio.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteCierreId, numeroCierre, null, cerradoPor);

                // 3. Resultado neto = saldo de la 999 tras el cierre: haber > debe -> utilidad; debe > haber -> pérdida.
                Dinero resultadoNeto = totalCredito999.menos(totalDebito999);
                String comprobanteTraspasoId = null;
                if (resultadoNeto.esPositivo()) {
                    // Utilidad: 999 debe a Utilidades Retenidas.
                    String utilidadesRetenidas = buscarCuentaPorCodigo(conn, ejercicio.entidadId(), "630-634")
                            .orElseThrow(() -> new IllegalStateException("La entidad no tiene cargada la cuenta 630-634 Utilidades Retenidas."));
                    comprobanteTraspasoId = comprobantes.insertarBorrador(conn, dialecto, ejercicio.entidadId(), ejercicioId,
                            periodoDeCierreId, ultimoDiaDelPeriodo(conn, periodoDeCierreId, ejercicio.anio()),
                            "cierre", "Traspaso de utilidad del ejercicio " + ejercicio.anio(), "contabilidad",
                            List.of(LineaComprobanteInput.debito(cuenta999, resultadoNeto), LineaComprobanteInput.credito(utilidadesRetenidas, resultadoNeto)));
                } else if (resultadoNeto.esNegativo()) {
                    // Pérdida: la 999 debe a la cuenta de Pérdida del Ejercicio.
                    Dinero perdida = Dinero.CERO.menos(resultadoNeto);
                    String cuentaPerdida = buscarCuentaPorCodigo(conn, ejercicio.entidadId(), "640-644")
                            .orElseThrow(() -> new IllegalStateException("La entidad no tiene cargada la cuenta 640-644 Pérdida."));
                    comprobanteTraspasoId = comprobantes.insertarBorrador(conn, dialecto, ejercicio.entidadId(), ejercicioId,
                            periodoDeCierreId, ultimoDiaDelPeriodo(conn, periodoDeCierreId, ejercicio.anio()),
                            "cierre", "Traspaso de pérdida del ejercicio " + ejercicio.anio(), "contabilidad",
                            List.of(LineaComprobanteInput.debito(cuentaPerdida, perdida), LineaComprobanteInput.credito(cuenta999, perdida)));
                }
                // Zero net result means no transfer voucher, so the transfer id in the result
                // stays null.
                if (comprobanteTraspasoId != null) {
                    long numeroTraspaso = comprobantes.siguienteNumero(conn, ejercicio.entidadId(), ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteTraspasoId, numeroTraspaso, null, cerradoPor);
                }

                // 4. Marca el ejercicio como cerrado.
                periodos.cerrarEjercicio(conn, ejercicioId);

                // 5. Asiento de apertura del ejercicio siguiente: copia los saldos de balance
                //    (no nominales) al período de enero como comprobante asentado. Si el ejercicio
                //    siguiente o su período de enero no existen, bloquea el cierre.
                String comprobanteAperturaId = generarAperturaEjercicioSiguiente(conn, ejercicio.entidadId(),
                        ejercicioId, ejercicio.anio(), cerradoPor);

                // Closing, transfer, marking the year closed and the opening entry all commit
                // together; any runtime failure up to here, including a missing next year or
                // January period, rolls back every one of them.
                conn.commit();
                resultado = new ResultadoCierre(comprobanteCierreId, comprobanteTraspasoId, comprobanteAperturaId, resultadoNeto);
            } catch (RuntimeException e) {
                // Only RuntimeException triggers an explicit rollback here; a SQLException goes
                // straight to the outer handler without it.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cerrar el ejercicio: " + e.getMessage(), e);
        }
        // Verificación automática de cadena como senal de integridad posterior al cierre.
        new com.garrirex.sabal.api.contabilidad.CadenaHashComprobantesService(dataSource, dialecto)
                .verificarYMarcarSiCorresponde(entidadIdCerrada, ejercicioId);
        // The hash-chain check runs after the connection is closed and outside the transaction, so
        // a failure there cannot undo the committed close.
        return resultado;
    }

    private List<SaldoNominal> calcularSaldosNominales(Connection conn, String entidadId, String ejercicioId) throws SQLException {
        // SQLite stores amounts as text or numeric, so they are cast to REAL to make SUM numeric;
        // the other dialect sums the native decimal column.
        String sumaDebito = dialecto == Dialecto.SQLITE ? "SUM(CAST(a.debito AS REAL))" : "SUM(a.debito)";
        String sumaCredito = dialecto == Dialecto.SQLITE ? "SUM(CAST(a.credito AS REAL))" : "SUM(a.credito)";
        String sql = """
                SELECT a.cuenta_id, c.clase, %s AS total_debito, %s AS total_credito
                FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id
                JOIN cuentas c ON c.id = a.cuenta_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador'
                  AND c.clase IN ('nominal_deudora', 'nominal_acreedora')
                GROUP BY a.cuenta_id, c.clase
                """.formatted(sumaDebito, sumaCredito);
        List<SaldoNominal> resultado = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, ejercicioId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Dinero totalDebito = leerImporte(rs, "total_debito");
                    Dinero totalCredito = leerImporte(rs, "total_credito");
                    String clase = rs.getString("clase");
                    // Saldo neto: para deudora debe-haber, para acreedora haber-debe.
                    Dinero saldo = "nominal_deudora".equals(clase)
                            ? totalDebito.menos(totalCredito)
                            : totalCredito.menos(totalDebito);
                    resultado.add(new SaldoNominal(rs.getString("cuenta_id"), clase, saldo));
                }
            }
        }
        return resultado;
    }

    private Dinero leerImporte(ResultSet rs, String columna) throws SQLException {
        // Under SQLite the sum arrives as a double and goes through its string form into Dinero,
        // so the value carries the double's precision; other dialects pass the BigDecimal
        // directly.
        return dialecto == Dialecto.SQLITE ? Dinero.de(String.valueOf(rs.getDouble(columna))) : Dinero.de(rs.getBigDecimal(columna));
    }

    private Optional<String> buscarCuentaPorCodigo(Connection conn, String entidadId, String codigo) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM cuentas WHERE entidad_id = ? AND codigo = ?")) {
            ps.setString(1, entidadId);
            ps.setString(2, codigo);
            try (ResultSet rs = ps.executeQuery()) {
                // Takes the first matching row; a code is assumed to be unique within an entity.
                if (!rs.next()) return Optional.empty();
                return Optional.of(rs.getString("id"));
            }
        }
    }

    /**
     * Builds the last calendar day of the period's month in the year's anio, e.g. month 2 of 2024
     * gives 2024-02-29; throws NoSuchElementException if the period does not exist.
     */
    private java.time.LocalDate ultimoDiaDelPeriodo(Connection conn, String periodoId, int anio) throws SQLException {
        PeriodoRepository.PeriodoRegistro p = periodos.buscar(conn, periodoId).orElseThrow();
        return java.time.LocalDate.of(anio, p.mes(), 1).withDayOfMonth(java.time.LocalDate.of(anio, p.mes(), 1).lengthOfMonth());
    }

    private record SaldoNominal(String cuentaId, String clase, Dinero saldo) {}

    /**
     * Asiento de apertura del ejercicio {@code anioActual + 1}. Exige que ese ejercicio y su período
     * de enero existan; copia los saldos finales de las cuentas de balance (activo, pasivo y patrimonio)
     * del ejercicio actual como comprobante de apertura asentado en el período de enero del nuevo año.
     * Las cuentas nominales (ingreso, egreso, resultado) se ignoran — la cuenta 999 ya reabsorbió los
     * saldos de ingresos/egresos en el asiento de cierre, así que una apertura no debe duplicarlos.
     */
    private String generarAperturaEjercicioSiguiente(Connection conn, String entidadId, String ejercicioActualId,
                                                       int anioActual, String cerradoPor) throws SQLException {
        // The next year is looked up by anio rather than by any link to the current year, so it
        // must already exist for the same entity.
        PeriodoRepository.EjercicioRegistro ejercicioSiguiente = buscarEjercicioPorAnio(conn, entidadId, anioActual + 1)
                .orElseThrow(() -> new IllegalStateException(
                        "No existe el ejercicio " + (anioActual + 1) + " — créelo desde Configuración antes de cerrar "
                                + "este ejercicio para que el sistema pueda generar su apertura."));
        String periodoEnero = buscarPeriodoPorMes(conn, ejercicioSiguiente.id(), 1)
                .orElseThrow(() -> new IllegalStateException("El ejercicio " + (anioActual + 1)
                        + " no tiene el período de enero creado — créelo desde Configuración antes de cerrar este ejercicio."));

        List<LineaComprobanteInput> lineasApertura = new ArrayList<>();
        String sumaDebito = dialecto == Dialecto.SQLITE ? "SUM(CAST(a.debito AS REAL))" : "SUM(a.debito)";
        String sumaCredito = dialecto == Dialecto.SQLITE ? "SUM(CAST(a.credito AS REAL))" : "SUM(a.credito)";
        String sql = """
                SELECT a.cuenta_id, c.naturaleza, %s AS total_debito, %s AS total_credito
                FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id
                JOIN cuentas c ON c.id = a.cuenta_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador'
                  AND c.clase IN ('activo', 'pasivo', 'patrimonio')
                GROUP BY a.cuenta_id, c.naturaleza
                """.formatted(sumaDebito, sumaCredito);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, ejercicioActualId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Dinero totalDebito = leerImporte(rs, "total_debito");
                    Dinero totalCredito = leerImporte(rs, "total_credito");
                    String naturaleza = rs.getString("naturaleza");
                    String cuentaId = rs.getString("cuenta_id");
                    // Saldo normal: acreedora = haber-debe; deudora o mixta = debe-haber. El signo
                    // indica de qué lado deja saldo y así se replica en la apertura.
                    Dinero saldo = "acreedora".equals(naturaleza)
                            ? totalCredito.menos(totalDebito)
                            : totalDebito.menos(totalCredito);
                    if (saldo.esCero()) continue;
                    if (saldo.esPositivo()) {
                        // Saldo positivo: entra por su lado normal.
                        lineasApertura.add("acreedora".equals(naturaleza)
                                ? LineaComprobanteInput.credito(cuentaId, saldo)
                                : LineaComprobanteInput.debito(cuentaId, saldo));
                    } else {
                        // Saldo negativo: entra por el lado contrario.
                        Dinero abs = Dinero.CERO.menos(saldo);
                        lineasApertura.add("acreedora".equals(naturaleza)
                                ? LineaComprobanteInput.debito(cuentaId, abs)
                                : LineaComprobanteInput.credito(cuentaId, abs));
                    }
                }
            }
        }
        // With no non-zero balance accounts, no opening voucher is created and the result carries
        // a null opening id.
        if (lineasApertura.isEmpty()) return null;

        String comprobanteAperturaId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioSiguiente.id(),
                periodoEnero, java.time.LocalDate.of(anioActual + 1, 1, 1), "apertura",
                "Apertura del ejercicio " + (anioActual + 1) + " (saldos del cierre de " + anioActual + ")",
                "contabilidad", lineasApertura);
        long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioSiguiente.id(), null);
        comprobantes.asentar(conn, comprobanteAperturaId, numero, null, cerradoPor);
        return comprobanteAperturaId;
    }

    private Optional<PeriodoRepository.EjercicioRegistro> buscarEjercicioPorAnio(Connection conn, String entidadId, int anio) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, entidad_id, anio, estado FROM ejercicios WHERE entidad_id = ? AND anio = ?")) {
            ps.setString(1, entidadId);
            ps.setInt(2, anio);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(new PeriodoRepository.EjercicioRegistro(
                        rs.getString("id"), rs.getString("entidad_id"), rs.getInt("anio"), rs.getString("estado")));
            }
        }
    }

    private Optional<String> buscarPeriodoPorMes(Connection conn, String ejercicioId, int mes) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM periodos WHERE ejercicio_id = ? AND mes = ?")) {
            ps.setString(1, ejercicioId);
            ps.setInt(2, mes);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

}
