package com.garrirex.sabal.api.nomina;

import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.finanzas.TesoreriaService;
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
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;

/**
 * Nómina: cálculo de prenómina y ciclo completo de la nómina: revisión → devengo (comprobante de
 * gastos) → cierre → pago (registra el egreso de tesorería).
 *
 * <p>Las tasas son tasas efectivas uniformes sembradas por año fiscal.
 */
public final class NominaService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * The repository is created here rather than injected, and every voucher operation passes it
     * the connection of the current transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public NominaService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Defaults to the SQLite dialect. This constructor fits only when the DataSource points at
     * SQLite.
     */
    public NominaService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /** Crea un trabajador con su salario base, su fecha de alta y su tipo de contrato. */
    public String crearTrabajador(String entidadId, String nombre, String cargo, Dinero salarioBase,
        LocalDate fechaAlta, String tipoContrato) {
        try (Connection conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO trabajadores (id, entidad_id, nombre, cargo, salario_base, fecha_alta, tipo_contrato)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, nombre);
                ps.setString(4, cargo);
                // Money and dates are stored as text using their toString form; the reads later
                // rebuild the amounts with Dinero.de.
                ps.setString(5, salarioBase.toString());
                ps.setString(6, fechaAlta.toString());
                ps.setString(7, tipoContrato);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Crea un trabajador sin tipo de contrato. */
    public String crearTrabajador(String entidadId, String nombre, String cargo, Dinero salarioBase,
        LocalDate fechaAlta) {
        return crearTrabajador(entidadId, nombre, cargo, salarioBase, fechaAlta, null);
    }

    /** Lista los trabajadores activos de la entidad. */
    public List<TrabajadorRegistro> listarTrabajadores(String entidadId) {
        List<TrabajadorRegistro> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT id, nombre, cargo, salario_base, tipo_contrato FROM trabajadores WHERE entidad_id = ? AND activo = TRUE")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new TrabajadorRegistro(
                        rs.getString("id"),
                        rs.getString("nombre"),
                        rs.getString("cargo"),
                        rs.getString("salario_base"),
                        rs.getString("tipo_contrato")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Vista mínima de un trabajador. */
    public record TrabajadorRegistro(String id, String nombre, String cargo, String salarioBase,
        String tipoContrato) {
    }

    // ======================================================================
    // Conceptos de pago (devengos y retenciones parametrizables)
    // ======================================================================

    /**
     * Crea un concepto de pago reutilizable (p. ej. "Salario básico"). {@code tipo} debe ser
     * {@code "devengo"} o {@code "retencion"}. {@code cuentaCodigo} se valida existente en el plan
     * de cuentas de la entidad.
     */
    public String crearConceptoPago(String entidadId, String codigo, String nombre, String tipo,
        String cuentaCodigo) {
        // The type is validated before any connection is opened. Any other value, including null
        // or a different case, is rejected.
        if (!"devengo".equals(tipo) && !"retencion".equals(tipo)) {
            throw new IllegalArgumentException("tipo debe ser 'devengo' o 'retencion'.");
        }
        try (Connection conn = dataSource.getConnection()) {
            // The account must exist before the insert, so a concept never points to an account
            // missing from the entity's chart of accounts.
            CuentaLookup.exigir(conn, entidadId, cuentaCodigo);
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO conceptos_pago (id, entidad_id, codigo, nombre, tipo, cuenta_codigo) VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.setString(5, tipo);
                ps.setString(6, cuentaCodigo);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el concepto de pago: " + e.getMessage(), e);
        }
    }

    public List<ConceptoPagoRegistro> listarConceptosPago(String entidadId) {
        return listarSimple(entidadId, "conceptos_pago",
            "SELECT codigo, nombre, tipo, cuenta_codigo FROM conceptos_pago WHERE entidad_id = ? AND activo = TRUE",
            rs -> {
                try {
                    return new ConceptoPagoRegistro(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4));
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
    }

    /** Vista mínima de un concepto de pago reutilizable (un devengo o una retención). */
    public record ConceptoPagoRegistro(String codigo, String nombre, String tipo, String cuentaCodigo) {
    }

    /**
     * Siembra los 4 conceptos de pago por defecto si la entidad todavía no tiene ninguno. Todos son
     * devengos sobre la cuenta 822-824.
     */
    public void precargarConceptosPorDefecto(String entidadId) {
        // Seeding happens only when the entity has no active concept at all. If any concept
        // already exists, none of the four defaults is added, even if some are missing.
        if (!listarConceptosPago(entidadId).isEmpty()) {
            return;
        }
        crearConceptoPago(entidadId, "SAL-BASICO", "Salario básico", "devengo", "822-824");
        crearConceptoPago(entidadId, "PAGO-RESULTADOS", "Pago por resultados", "devengo", "822-824");
        crearConceptoPago(entidadId, "VACACIONES", "Vacaciones", "devengo", "822-824");
        crearConceptoPago(entidadId, "SUBSIDIO-SS-CORTO-PLAZO", "Subsidio de seguridad social a corto plazo",
            "devengo", "822-824");
    }

    // ======================================================================
    // Codificador de retenciones
    // ======================================================================

    public String crearCodigoRetencion(String entidadId, String codigo, String nombre) {
        try (Connection conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO retenciones_codificador (id, entidad_id, codigo, nombre) VALUES (?,?,?,?)")) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, nombre);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el código de retención: " + e.getMessage(), e);
        }
    }

    public List<RetencionCodigoRegistro> listarCodigosRetencion(String entidadId) {
        return listarSimple(entidadId, "retenciones_codificador",
            "SELECT codigo, nombre FROM retenciones_codificador WHERE entidad_id = ? AND activo = TRUE",
            rs -> {
                try {
                    return new RetencionCodigoRegistro(rs.getString(1), rs.getString(2));
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
    }

    /**
     * Vista mínima de un código del codificador de retenciones: una entrada del catálogo de códigos
     * posibles, no una retención que se haya aplicado en una nómina concreta.
     */
    public record RetencionCodigoRegistro(String codigo, String nombre) {
    }

    /**
     * Siembra los códigos del codificador de retenciones por defecto si la entidad todavía no tiene
     * ninguno.
     */
    public void precargarRetencionesPorDefecto(String entidadId) {
        // Same rule as for the concepts: one existing active code is enough to skip seeding all of
        // the defaults.
        if (!listarCodigosRetencion(entidadId).isEmpty()) {
            return;
        }
        crearCodigoRetencion(entidadId, "PENSION-ALIMENTICIA", "Pensión alimenticia");
        crearCodigoRetencion(entidadId, "PAGO-VIVIENDA", "Pago por la vivienda");
        crearCodigoRetencion(entidadId, "CREDITO-PERSONAL-BANCARIO", "Crédito personal bancario");
        crearCodigoRetencion(entidadId, "EMBARGO-JUDICIAL", "Embargo judicial");
    }

    /**
     * The mapper gets the ResultSet already positioned on a row and must not advance it. The table
     * name is used only in the error message.
     */
    private <T> List<T> listarSimple(String entidadId, String tabla, String sql, Function<ResultSet, T> mapeador) {
        try (Connection conn = dataSource.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            List<T> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(mapeador.apply(rs));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar " + tabla + ": " + e.getMessage(), e);
        }
    }

    // ======================================================================
    // Tasas de nómina por año fiscal
    // ======================================================================

    /** Siembra las 3 tasas con 5.00 cada una para un {@code anioFiscal}. No-op si ya hay tasas
     *  para ese año. */
    public void sembrarTasasPorDefecto(int anioFiscal) {
        sembrarTasas(anioFiscal, new BigDecimal("5.00"), new BigDecimal("5.00"), new BigDecimal("5.00"));
    }

    /** Siembra las 3 tasas con los valores dados. No-op si ya hay tasas para el año. */
    public void sembrarTasas(int anioFiscal, BigDecimal tasaSeguridadSocial, BigDecimal tasaFuerzaTrabajo,
        BigDecimal tasaIngresosPersonales) {
        // The existence check and the insert are not atomic, so two concurrent calls for the same
        // year can both pass the check. A year is seeded only once; later calls never change its
        // rates.
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM tasas_nomina_por_anio WHERE anio_fiscal = ?")) {
                ps.setInt(1, anioFiscal);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return;
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO tasas_nomina_por_anio (id, anio_fiscal, tasa_seguridad_social, tasa_fuerza_trabajo, tasa_ingresos_personales)
                VALUES (?, ?, ?, ?, ?)
                """)) {
                ps.setString(1, UuidV7.generar().toString());
                ps.setInt(2, anioFiscal);
                // Rates are stored as plain strings so that tasasDe can read them back with new
                // BigDecimal without exponent notation.
                ps.setString(3, tasaSeguridadSocial.toPlainString());
                ps.setString(4, tasaFuerzaTrabajo.toPlainString());
                ps.setString(5, tasaIngresosPersonales.toPlainString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo sembrar las tasas del año fiscal " + anioFiscal
                + ": " + e.getMessage(), e);
        }
    }

    private TasasNomina tasasDe(Connection conn, int anioFiscal) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT tasa_seguridad_social, tasa_fuerza_trabajo, tasa_ingresos_personales FROM tasas_nomina_por_anio WHERE anio_fiscal = ?")) {
            ps.setInt(1, anioFiscal);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // The payroll calculation needs the rates already seeded; they are never
                    // seeded on demand.
                    throw new IllegalStateException("No hay tasas sembradas para el año fiscal "
                        + anioFiscal + " — llame a sembrarTasas/sembrarTasasPorDefecto antes de calcular una nómina de ese año.");
                }
                return new TasasNomina(
                    new BigDecimal(rs.getString(1)),
                    new BigDecimal(rs.getString(2)),
                    new BigDecimal(rs.getString(3)));
            }
        }
    }

    private record TasasNomina(BigDecimal seguridadSocial, BigDecimal fuerzaTrabajo, BigDecimal ingresosPersonales) {
    }

    // ======================================================================
    // Prenómina
    // ======================================================================

    /**
     * Una retención personal (un descuento que resta al neto del trabajador, como una pensión
     * alimenticia o un crédito bancario).
     */
    public record RetencionAplicada(String codigoRetencion, Dinero monto) {
    }

    /**
     * Arma la prenómina (borrador) para un período y los trabajadores activos de la entidad, sin
     * contabilizar nada todavía (eso ocurre al {@link #devengar}): calcula las contribuciones y el
     * impuesto automáticos sobre el salario base de cada trabajador, aplica las retenciones
     * personales que se pasen para ese trabajador (un mapa vacío si no hay nada que descontar), y
     * deriva el neto a pagar por cada línea.
     *
     * @return el id de la nómina recién calculada (queda en estado {@code "prenomina"}).
     */
    public String calcularPrenomina(String entidadId, String periodoId,
        Map<String, List<RetencionAplicada>> retencionesPorTrabajador) {
        try (Connection conn = dataSource.getConnection()) {
            // The header and all of its lines commit together. Any failure rolls them back, so a
            // "prenomina" payroll never exists without its lines.
            conn.setAutoCommit(false);
            try {
                // The rates are chosen by the year of the period's fiscal year, not by today's
                // date, so recalculating an old period uses that year's rates. tasasDe throws if
                // the year has not been seeded, and the rollback then discards the payroll header.
                int anioFiscal = anioDelPeriodo(conn, periodoId);
                TasasNomina tasas = tasasDe(conn, anioFiscal);
                String nominaId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO nominas (id, entidad_id, periodo_id, estado) VALUES (?, ?, ?, 'prenomina')")) {
                    ps.setString(1, nominaId);
                    ps.setString(2, entidadId);
                    ps.setString(3, periodoId);
                    ps.executeUpdate();
                }
                // Only workers active at calculation time get a line. If the entity has no active
                // workers, a payroll with no lines is still created, and devengar and
                // provisionarVacaciones later reject it.
                List<Trabajador> trabajadores = trabajadoresActivos(conn, entidadId);
                try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO lineas_nomina (id, nomina_id, trabajador_id, salario_devengado, retenciones,
                        contribucion_seguridad_social, impuesto_fuerza_trabajo, impuesto_ingresos_personales, neto_a_pagar)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                    for (Trabajador t : trabajadores) {
                        // Employer charges (social security and labour-force tax) are computed on
                        // the base salary but never subtracted from the net; only the personal
                        // income tax and the personal withholdings are. With 1000.00 base and all
                        // rates at 5.00, each charge is 50.00, and 30.00 of withholdings leaves a
                        // net of 1000.00 − 30.00 − 50.00 = 920.00.
                        Dinero contribucionSS = t.salarioBase().por(porcentaje(tasas.seguridadSocial()));
                        Dinero impuestoFT = t.salarioBase().por(porcentaje(tasas.fuerzaTrabajo()));
                        Dinero impuestoIP = t.salarioBase().por(porcentaje(tasas.ingresosPersonales()));
                        Dinero retencionesPersonales = Dinero.CERO;
                        // Workers with no entry in the map get an empty list, so their
                        // withholdings stay at zero. Map keys are worker ids, and entries for
                        // workers that are inactive or belong to another entity are silently
                        // ignored.
                        for (RetencionAplicada r : retencionesPorTrabajador.getOrDefault(t.id(), List.of())) {
                            retencionesPersonales = retencionesPersonales.mas(r.monto());
                        }
                        // The net must stay equal to salary minus withholdings minus income tax,
                        // because devengar credits exactly these three pieces and relies on them
                        // summing back to the salary for the voucher to balance.
                        Dinero neto = t.salarioBase()
                            .menos(retencionesPersonales)
                            .menos(impuestoIP);
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, nominaId);
                        ps.setString(3, t.id());
                        ps.setString(4, t.salarioBase().toString());
                        ps.setString(5, retencionesPersonales.toString());
                        ps.setString(6, contribucionSS.toString());
                        ps.setString(7, impuestoFT.toString());
                        ps.setString(8, impuestoIP.toString());
                        ps.setString(9, neto.toString());
                        // All lines go in a single batch after the loop. They are written to the
                        // database only at executeBatch, and committed only at commit.
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                conn.commit();
                return nominaId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                // SQLException is wrapped, while runtime exceptions such as a missing rate keep
                // their own type and message after the rollback.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo calcular la prenómina: " + e.getMessage(), e);
        }
    }

    /** Versión sin retenciones personales — equivalente a {@code calcularPrenomina} con un mapa vacío. */
    public String calcularPrenomina(String entidadId, String periodoId) {
        return calcularPrenomina(entidadId, periodoId, Map.of());
    }

    /**
     * Converts a rate given in percent to a factor with six decimals, rounding half up: 5.00
     * becomes 0.050000 and 12.345 becomes 0.123450.
     */
    private static BigDecimal porcentaje(BigDecimal tasa) {
        return tasa.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
    }

    // ======================================================================
    // Ciclo de estados: revisión → devengo → cierre
    // ======================================================================

    /** Pasa una nómina de prenómina a revisión (sin contabilizar todavía). */
    public void revisar(String nominaId) {
        cambiarEstado(nominaId, "prenomina", "revision");
    }

    /**
     * Contabiliza el devengo de una nómina en revisión: un comprobante asentado que debita gastos
     * (822-824) por el salario devengado total y acredita nóminas por pagar (455-459) por el neto a
     * pagar total. Si la contribución de seguridad social más el impuesto de fuerza de trabajo son
     * mayores que cero, los debita en la misma cuenta de gastos y los acredita en obligaciones
     * (440-449). Si las retenciones más el impuesto de ingresos personales son mayores que cero, los
     * acredita en retenciones (460-469). Pasa la nómina a "devengada" y guarda el id de su
     * comprobante.
     *
     * @return el id del comprobante de devengo recién contabilizado.
     */
    public String devengar(String nominaId, String ejercicioId, String asentadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                NominaRegistro nomina = buscarNomina(conn, nominaId);
                // The claim runs before any totals are read or the voucher is built, so a second
                // concurrent request fails here and never posts a duplicate voucher. Because
                // autocommit is off, a later failure rolls the state change back together with
                // everything else.
                if (!reclamarNominaParaDevengo(conn, nominaId)) {
                    throw new IllegalStateException(
                        "Solo una nómina en revisión se puede devengar (o ya fue devengada por otra solicitud).");
                }

                Dinero totalSalarios = Dinero.CERO;
                Dinero totalRetenciones = Dinero.CERO;
                Dinero totalContribucionSS = Dinero.CERO;
                Dinero totalImpuestoFT = Dinero.CERO;
                Dinero totalImpuestoIP = Dinero.CERO;
                Dinero totalNeto = Dinero.CERO;
                try (PreparedStatement ps = conn.prepareStatement("""
                    SELECT salario_devengado, retenciones, contribucion_seguridad_social,
                           impuesto_fuerza_trabajo, impuesto_ingresos_personales, neto_a_pagar
                    FROM lineas_nomina WHERE nomina_id = ?
                    """)) {
                    ps.setString(1, nominaId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            totalSalarios = totalSalarios.mas(Dinero.de(rs.getString(1)));
                            totalRetenciones = totalRetenciones.mas(Dinero.de(rs.getString(2)));
                            totalContribucionSS = totalContribucionSS.mas(Dinero.de(rs.getString(3)));
                            totalImpuestoFT = totalImpuestoFT.mas(Dinero.de(rs.getString(4)));
                            totalImpuestoIP = totalImpuestoIP.mas(Dinero.de(rs.getString(5)));
                            totalNeto = totalNeto.mas(Dinero.de(rs.getString(6)));
                        }
                    }
                }
                // Zero total salary is taken to mean there are no lines, which rejects an empty
                // payroll before any account lookup or voucher numbering.
                if (totalSalarios.esCero()) {
                    throw new IllegalStateException("La nómina no tiene líneas: no hay nada que devengar.");
                }

                String cuentaGastos = CuentaLookup.exigir(conn, nomina.entidadId(), "822-824");
                String cuentaNominasPagar = CuentaLookup.exigir(conn, nomina.entidadId(), "455-459");
                List<LineaComprobanteInput> lineas = new ArrayList<>();
                // The voucher balances only because neto + withholdings + income tax = salary for
                // every line. In the 1000.00 example the debits are 1000.00 + 100.00 and the
                // credits are 920.00 + 100.00 + 80.00, both 1100.00.
                lineas.add(LineaComprobanteInput.debito(cuentaGastos, totalSalarios));
                // The employer charges are a cost on top of the salary, so they are debited to the
                // same expense account and credited to obligations. The line pair is added only
                // when the sum is positive, so a voucher never carries zero-amount lines.
                Dinero totalAportePatronal = totalContribucionSS.mas(totalImpuestoFT);
                if (totalAportePatronal.esPositivo()) {
                    String cuentaObligacionesPresupuesto = CuentaLookup.exigir(conn, nomina.entidadId(), "440-449");
                    lineas.add(LineaComprobanteInput.debito(cuentaGastos, totalAportePatronal));
                    lineas.add(LineaComprobanteInput.credito(cuentaObligacionesPresupuesto, totalAportePatronal));
                }
                lineas.add(LineaComprobanteInput.credito(cuentaNominasPagar, totalNeto));
                // Personal withholdings and income tax share one credit in 460-469. Without this
                // line the credits would fall short of the salary debit by exactly this amount.
                Dinero totalRetencionesYPersonal = totalRetenciones.mas(totalImpuestoIP);
                if (totalRetencionesYPersonal.esPositivo()) {
                    String cuentaRetenciones = CuentaLookup.exigir(conn, nomina.entidadId(), "460-469");
                    lineas.add(LineaComprobanteInput.credito(cuentaRetenciones, totalRetencionesYPersonal));
                }

                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto,
                    nomina.entidadId(), ejercicioId, nomina.periodoId(), fechaDelPeriodo(conn, nomina.periodoId()),
                    "diario", "Devengo de nómina", "nomina", lineas);
                // The number is taken after the draft is inserted and inside the same transaction,
                // so a rollback gives up both the draft and its number.
                long numero = comprobantes.siguienteNumero(conn, nomina.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                // The voucher id is stored in the same transaction as the state change, so a
                // committed "devengada" payroll always has its comprobante_id.
                try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE nominas SET comprobante_id = ? WHERE id = ?")) {
                    ps.setString(1, comprobanteId);
                    ps.setString(2, nominaId);
                    ps.executeUpdate();
                }
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo devengar la nómina: " + e.getMessage(), e);
        }
    }

    /** Cierra una nómina ya devengada. */
    public void cerrar(String nominaId) {
        cambiarEstado(nominaId, "devengada", "cerrada");
    }

    /**
     * Paga una nómina cerrada: registra un egreso de tesorería contra
     * {@code cuenta_codigo = "455-459"} (nóminas por pagar), por el total neto a pagar de todas las
     * líneas de la nómina, y vincula ese egreso con la nómina (pasa la nómina a "pagada" y guarda
     * {@code egreso_comprobante_id}).
     *
     * @return el id del comprobante de egreso recién registrado.
     */
    public String pagar(String nominaId, String cajaId, String ejercicioId, LocalDate fecha,
        String asentadoPor) {
        // The net is summed from the stored lines after the claim, so the amount paid matches what
        // devengar credited to 455-459.
        Dinero totalNeto = Dinero.CERO;
        NominaRegistro nomina;
        // This connection runs in autocommit, so the claim to "pagada" is committed immediately,
        // before the treasury movement exists. This is what lets a concurrent payment attempt get
        // 0 rows while this one is still working.
        try (Connection conn = dataSource.getConnection()) {
            nomina = buscarNomina(conn, nominaId);
            if (!reclamarNominaParaPago(conn, nominaId)) {
                throw new IllegalStateException(
                    "Solo una nómina cerrada se puede pagar (o ya fue pagada por otra solicitud).");
            }
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT neto_a_pagar FROM lineas_nomina WHERE nomina_id = ?")) {
                ps.setString(1, nominaId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        totalNeto = totalNeto.mas(Dinero.de(rs.getString(1)));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo preparar el pago de nómina: " + e.getMessage(), e);
        }

        // Un solo egreso por el total neto de la nómina.
        String egresoComprobanteId;
        // The treasury service opens its own connections, so the egress cannot share a transaction
        // with the claim. A failure here is undone by hand through revertirReclamoDePago, and the
        // original exception is rethrown.
        try {
            TesoreriaService tesoreria = new TesoreriaService(dataSource, dialecto);
            egresoComprobanteId = tesoreria.registrarMovimiento(nomina.entidadId(), cajaId,
                TesoreriaService.TipoMovimiento.EGRESO, totalNeto, "455-459", ejercicioId,
                nomina.periodoId(), fecha, "Pago de nómina", asentadoPor);
        } catch (RuntimeException e) {
            // Only a runtime failure of the egress reverts the claim. A failure in the later link
            // step leaves the payroll "pagada" with no egreso_comprobante_id.
            revertirReclamoDePago(nominaId);
            throw e;
        }

        // Linking the egress is a separate step after the money movement. Once
        // egreso_comprobante_id is set, revertirReclamoDePago no longer touches this row.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "UPDATE nominas SET egreso_comprobante_id = ? WHERE id = ?")) {
            ps.setString(1, egresoComprobanteId);
            ps.setString(2, nominaId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("El egreso se registró pero no se pudo marcar la nómina como pagada: "
                + e.getMessage(), e);
        }
        return egresoComprobanteId;
    }

    /**
     * Reclama la nómina para su pago: un UPDATE atómico condicional al estado "cerrada" que se lleva
     * la fila, o 0 filas si otra solicitud ya la pagó. El catch de {@code pagar} revierte el reclamo
     * si el egreso de tesorería falla.
     */
    private boolean reclamarNominaParaPago(Connection conn, String nominaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE nominas SET estado = 'pagada' WHERE id = ? AND estado = 'cerrada'")) {
            ps.setString(1, nominaId);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Revierte un reclamo de pago si el egreso de tesorería falló. Best-effort y solo sobre un
     * reclamo real (la nómina sigue "pagada" y no tiene egreso vinculado): no borra un reclamo de
     * una solicitud que ya registró su egreso.
     */
    private void revertirReclamoDePago(String nominaId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "UPDATE nominas SET estado = 'cerrada' "
                     + "WHERE id = ? AND estado = 'pagada' AND egreso_comprobante_id IS NULL")) {
            ps.setString(1, nominaId);
            ps.executeUpdate();
        } catch (SQLException ignorada) {
            // La reversión es best-effort: no enmascara el error original del egreso.
        }
    }

    /**
     * Reclama la nómina para el devengo: un UPDATE atómico condicional al estado "revision" que se
     * lleva la fila y la pasa a "devengada". Solo una solicitud adquiere el reclamo; cualquier otra
     * recibe 0 filas y no asienta su comprobante. El cambio de estado se confirma junto con el
     * comprobante en la misma transacción.
     */
    private boolean reclamarNominaParaDevengo(Connection conn, String nominaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "UPDATE nominas SET estado = 'devengada' WHERE id = ? AND estado = 'revision'")) {
            ps.setString(1, nominaId);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * The read and the UPDATE here are separate statements in autocommit, so unlike the claims,
     * two concurrent calls can both pass the check. It is used only for the prenomina → revision
     * and devengada → cerrada transitions.
     */
    private void cambiarEstado(String nominaId, String estadoRequerido, String estadoNuevo) {
        try (Connection conn = dataSource.getConnection()) {
            NominaRegistro nomina = buscarNomina(conn, nominaId);
            if (!estadoRequerido.equals(nomina.estado())) {
                throw new IllegalStateException("La nómina debe estar en estado '" + estadoRequerido
                    + "' para pasar a '" + estadoNuevo + "' (está en '" + nomina.estado() + "').");
            }
            try (PreparedStatement ps = conn.prepareStatement("UPDATE nominas SET estado = ? WHERE id = ?")) {
                ps.setString(1, estadoNuevo);
                ps.setString(2, nominaId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo cambiar el estado de la nómina: " + e.getMessage(), e);
        }
    }

    // ======================================================================
    // Provisión de vacaciones
    // ======================================================================

    /**
     * Contabiliza una provisión para vacaciones sobre una nómina: un comprobante asentado que
     * debita {@code cuentaGastoCodigo} por {@code porcentajeProvision} del salario devengado total
     * de la nómina y acredita la cuenta 492. Es un comprobante propio, separado del de
     * {@link #devengar}.
     *
     * @return el id del comprobante de provisión recién contabilizado.
     */
    public String provisionarVacaciones(String nominaId, java.math.BigDecimal porcentajeProvision,
        String cuentaGastoCodigo, String ejercicioId, String asentadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                NominaRegistro nomina = buscarNomina(conn, nominaId);
                Dinero totalSalarios = Dinero.CERO;
                try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT salario_devengado FROM lineas_nomina WHERE nomina_id = ?")) {
                    ps.setString(1, nominaId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            totalSalarios = totalSalarios.mas(Dinero.de(rs.getString(1)));
                        }
                    }
                }
                // A payroll with no lines would produce a zero-amount voucher, so it is rejected
                // before any account lookup.
                if (totalSalarios.esCero()) {
                    throw new IllegalStateException(
                        "La nómina no tiene líneas: no hay salario devengado sobre el cual provisionar.");
                }
                // The provision is a percentage of the total salary earned, not of the net. For
                // example, a total of 10000.00 with a porcentajeProvision of 9.09 gives 909.00.
                // Its state is not checked, so any payroll that has lines can be provisioned, and
                // more than once.
                Dinero montoProvision = totalSalarios.por(porcentaje(porcentajeProvision));
                String cuentaGasto = CuentaLookup.exigir(conn, nomina.entidadId(), cuentaGastoCodigo);
                String cuentaProvision = CuentaLookup.exigir(conn, nomina.entidadId(), "492");
                List<LineaComprobanteInput> lineas = List.of(
                    LineaComprobanteInput.debito(cuentaGasto, montoProvision),
                    LineaComprobanteInput.credito(cuentaProvision, montoProvision));
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, nomina.entidadId(),
                    ejercicioId, nomina.periodoId(), fechaDelPeriodo(conn, nomina.periodoId()),
                    "diario", "Provisión para vacaciones (7.4)", "nomina", lineas);
                long numero = comprobantes.siguienteNumero(conn, nomina.entidadId(), ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo provisionar las vacaciones: " + e.getMessage(), e);
        }
    }

    // ======================================================================
    // Reportes: vistas derivadas de lineas_nomina
    // ======================================================================

    /**
     * Totales agregados de una nómina: desglose bruto → deducciones → neto.
     */
    public ReporteNomina reporteDe(String nominaId) {
        // These totals are read on every call from the stored lines and are not the amounts posted
        // in the voucher. For an empty or unknown id the result is all zeros.
        Dinero totalSalarios = Dinero.CERO;
        Dinero totalRetenciones = Dinero.CERO;
        Dinero totalSS = Dinero.CERO;
        Dinero totalFT = Dinero.CERO;
        Dinero totalIP = Dinero.CERO;
        Dinero totalNeto = Dinero.CERO;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                 SELECT salario_devengado, retenciones, contribucion_seguridad_social,
                        impuesto_fuerza_trabajo, impuesto_ingresos_personales, neto_a_pagar
                 FROM lineas_nomina WHERE nomina_id = ?
                 """)) {
            ps.setString(1, nominaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    totalSalarios = totalSalarios.mas(Dinero.de(rs.getString(1)));
                    totalRetenciones = totalRetenciones.mas(Dinero.de(rs.getString(2)));
                    totalSS = totalSS.mas(Dinero.de(rs.getString(3)));
                    totalFT = totalFT.mas(Dinero.de(rs.getString(4)));
                    totalIP = totalIP.mas(Dinero.de(rs.getString(5)));
                    totalNeto = totalNeto.mas(Dinero.de(rs.getString(6)));
                }
            }
            return new ReporteNomina(nominaId, totalSalarios, totalRetenciones, totalSS, totalFT,
                totalIP, totalNeto);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo generar el reporte de nómina: " + e.getMessage(), e);
        }
    }

    /** Totales agregados de una nómina (ver {@link #reporteDe}). */
    public record ReporteNomina(String nominaId, Dinero totalSalarios, Dinero totalRetenciones,
        Dinero totalContribucionSeguridadSocial, Dinero totalImpuestoFuerzaTrabajo,
        Dinero totalImpuestoIngresosPersonales, Dinero totalNeto) {
    }

    /**
     * Un comprobante individual por trabajador: el desglose bruto → deducciones → neto de su propia
     * línea, más el nombre para identificarlo. Es una vista de una sola línea, no un comprobante
     * contable.
     */
    public record VolantePago(String trabajadorNombre, Dinero salarioDevengado, Dinero retenciones,
        Dinero contribucionSeguridadSocial, Dinero impuestoFuerzaTrabajo, Dinero impuestoIngresosPersonales,
        Dinero netoAPagar) {
    }

    /**
     * The inner join drops lines whose worker no longer exists in trabajadores. Inactive workers
     * still appear, because there is no filter on activo.
     */
    public List<VolantePago> comprobantesIndividuales(String nominaId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                 SELECT t.nombre, ln.salario_devengado, ln.retenciones, ln.contribucion_seguridad_social,
                        ln.impuesto_fuerza_trabajo, ln.impuesto_ingresos_personales, ln.neto_a_pagar
                 FROM lineas_nomina ln JOIN trabajadores t ON t.id = ln.trabajador_id
                 WHERE ln.nomina_id = ?
                 """)) {
            ps.setString(1, nominaId);
            List<VolantePago> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new VolantePago(rs.getString(1), Dinero.de(rs.getString(2)),
                        Dinero.de(rs.getString(3)), Dinero.de(rs.getString(4)), Dinero.de(rs.getString(5)),
                        Dinero.de(rs.getString(6)), Dinero.de(rs.getString(7))));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron generar los comprobantes individuales: "
                + e.getMessage(), e);
        }
    }

    /**
     * Resumen anual para la declaración de la ONAT: agrega, para un año fiscal, las tres columnas
     * de contribución/impuesto de todas las líneas de las nóminas de la entidad que quedaron
     * devengadas, cerradas o pagadas.
     */
    public record ResumenOnat(String entidadId, int anioFiscal, Dinero totalContribucionSeguridadSocial,
        Dinero totalImpuestoFuerzaTrabajo, Dinero totalImpuestoIngresosPersonales) {
    }

    /**
     * Only payrolls that are devengada, cerradas or pagadas count, so prenomina and revision
     * drafts never add to the annual declaration. The year is the fiscal year of each payroll's
     * period.
     */
    public ResumenOnat resumenOnatDe(String entidadId, int anioFiscal) {
        Dinero totalSS = Dinero.CERO;
        Dinero totalFT = Dinero.CERO;
        Dinero totalIP = Dinero.CERO;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                 SELECT ln.contribucion_seguridad_social, ln.impuesto_fuerza_trabajo, ln.impuesto_ingresos_personales
                 FROM lineas_nomina ln
                 JOIN nominas n ON n.id = ln.nomina_id
                 JOIN periodos p ON p.id = n.periodo_id
                 JOIN ejercicios e ON e.id = p.ejercicio_id
                 WHERE n.entidad_id = ? AND e.anio = ? AND n.estado IN ('devengada','cerrada','pagada')
                 """)) {
            ps.setString(1, entidadId);
            ps.setInt(2, anioFiscal);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    totalSS = totalSS.mas(Dinero.de(rs.getString(1)));
                    totalFT = totalFT.mas(Dinero.de(rs.getString(2)));
                    totalIP = totalIP.mas(Dinero.de(rs.getString(3)));
                }
            }
            return new ResumenOnat(entidadId, anioFiscal, totalSS, totalFT, totalIP);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo generar el resumen para la ONAT: " + e.getMessage(), e);
        }
    }

    private int anioDelPeriodo(Connection conn, String periodoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT e.anio FROM periodos p JOIN ejercicios e ON e.id = p.ejercicio_id WHERE p.id = ?")) {
            ps.setString(1, periodoId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** Última fecha del mes del período — fecha de referencia para los comprobantes de la nómina. */
    private LocalDate fechaDelPeriodo(Connection conn, String periodoId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT p.mes, e.anio FROM periodos p JOIN ejercicios e ON e.id = p.ejercicio_id WHERE p.id = ?")) {
            ps.setString(1, periodoId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                int mes = rs.getInt(1);
                int anio = rs.getInt(2);
                // Takes the last day of the period's month, for example day 30 for month 4, and
                // day 28 or 29 for month 2 depending on the year. The accrual and provision
                // vouchers are dated here, not on the day they are posted.
                return LocalDate.of(anio, mes, 1).withDayOfMonth(LocalDate.of(anio, mes, 1).lengthOfMonth());
            }
        }
    }

    private List<Trabajador> trabajadoresActivos(Connection conn, String entidadId) throws SQLException {
        List<Trabajador> resultado = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT id, salario_base FROM trabajadores WHERE entidad_id = ? AND activo = TRUE")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new Trabajador(rs.getString(1), Dinero.de(rs.getString(2))));
                }
            }
        }
        return resultado;
    }

    private NominaRegistro buscarNomina(Connection conn, String nominaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "SELECT entidad_id, periodo_id, estado FROM nominas WHERE id = ?")) {
            ps.setString(1, nominaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // An unknown id gives IllegalArgumentException, while a payroll in the wrong
                    // state gives IllegalStateException, so callers can tell the two apart.
                    throw new IllegalArgumentException("No existe la nómina " + nominaId);
                }
                return new NominaRegistro(rs.getString(1), rs.getString(2), rs.getString(3));
            }
        }
    }

    private record Trabajador(String id, Dinero salarioBase) {
    }

    private record NominaRegistro(String entidadId, String periodoId, String estado) {
    }
}
