package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Patrones de asiento y asientos recurrentes.
 *
 * <h3>Idempotencia por patrón y período</h3>
 *
 * <p>Ejecutar dos veces la generación del mismo período para el mismo patrón
 * <b>no duplica</b> un asiento. El registro de idempotencia ({@code patron_generaciones})
 * determina si ya se generó: si existe se devuelve el comprobante existente; si no, se crea
 * en la misma transacción que asienta el nuevo.
 */
public final class PatronAsientoService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * The repository is created per service and receives the caller's connection on each call.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public PatronAsientoService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    // ------------------------------------------------------------------
    // Registro de patrones
    // ------------------------------------------------------------------

    /** Crea un patrón de asiento y devuelve su ID (UUID v7). */
    public String crearPatron(
            String entidadId, String codigo, String nombre,
            String cuentaDebitoId, String cuentaCreditoId, Dinero monto,
            boolean recurrente, String frecuencia, Integer diaGeneracion) {

        // A non-recurrent pattern may leave frequency and day null. The range of diaGeneracion is
        // not checked.
        if (recurrente && (frecuencia == null || diaGeneracion == null)) {
            throw new IllegalArgumentException(
                    "Un patrón recurrente necesita frecuencia y día de generación.");
        }

        // The id is generated before the insert and returned only if the insert did not throw.
        String id = UuidV7.generar().toString();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("""
                     INSERT INTO patrones_asiento
                         (id, entidad_id, codigo, nombre, cuenta_debito_id, cuenta_credito_id, monto,
                          recurrente, frecuencia, dia_generacion)
                     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                     """)) {
            ps.setString(1, id);
            ps.setString(2, entidadId);
            ps.setString(3, codigo);
            ps.setString(4, nombre);
            ps.setString(5, cuentaDebitoId);
            ps.setString(6, cuentaCreditoId);
            // A null monto fails here with NullPointerException.
            ps.setBigDecimal(7, monto.comoBigDecimal());
            ps.setBoolean(8, recurrente);
            ps.setString(9, frecuencia);
            // A null day is stored as SQL NULL of type INTEGER instead of being unboxed.
            if (diaGeneracion != null) ps.setInt(10, diaGeneracion);
            else ps.setNull(10, java.sql.Types.INTEGER);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el patrón: " + e.getMessage(), e);
        }
        return id;
    }

    /** Un patrón registrado. */
    public record PatronRegistro(
            String id,
            String entidadId,
            String codigo,
            String nombre,
            String cuentaDebitoId,
            String cuentaCreditoId,
            Dinero monto,
            boolean recurrente,
            String frecuencia,
            Integer diaGeneracion
    ) {}

    /**
     * Lista los patrones activos de la entidad.
     */
    public List<PatronRegistro> listarActivos(String entidadId) {
        // mapear leaves entidadId null because this query does not select entidad_id.
        var resultado = new java.util.ArrayList<PatronRegistro>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("""
                     SELECT id, codigo, nombre, cuenta_debito_id, cuenta_credito_id, monto,
                            recurrente, frecuencia, dia_generacion
                     FROM patrones_asiento WHERE entidad_id = ? AND activo = TRUE
                     """)) {
            ps.setString(1, entidadId);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) resultado.add(mapear(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los patrones: " + e.getMessage(), e);
        }
        return resultado;
    }

    // ------------------------------------------------------------------
    // Generación de asientos recurrentes
    // ------------------------------------------------------------------

    /**
     * Lista los patrones recurrentes activos programados para un día del mes.
     */
    public List<PatronRegistro> listarRecurrentesParaDia(int diaDelMes) {
        // Filters only by day of month, across all entities; frecuencia is not checked in this
        // query.
        var resultado = new java.util.ArrayList<PatronRegistro>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement("""
                     SELECT id, entidad_id, codigo, nombre, cuenta_debito_id, cuenta_credito_id, monto,
                            recurrente, frecuencia, dia_generacion
                     FROM patrones_asiento WHERE activo = TRUE AND recurrente = TRUE AND dia_generacion = ?
                     """)) {
            ps.setInt(1, diaDelMes);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(mapearConEntidad(rs));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los patrones recurrentes: " + e.getMessage(), e);
        }
        return resultado;
    }

    /**
     * Genera el asiento de un patrón para un período, de forma idempotente.
     *
     * <p>Si ya existe una generación previa para {@code (patron, período)}, devuelve su
     * comprobante sin crear uno nuevo. Si no, crea y asienta el comprobante y registra el
     * vínculo en la misma transacción.
     *
     * @param patronId    patrón a generar
     * @param entidadId   entidad
     * @param ejercicioId ejercicio
     * @param periodoId   período destino
     * @param fecha       fecha del comprobante generado
     * @param generadoPor actor que promueve la generación
     * @return el id del comprobante generado (o el pre-existente si la generación ya corrió)
     */
    public String generarParaPeriodo(
            String patronId, String entidadId, String ejercicioId,
            String periodoId, LocalDate fecha, String generadoPor) {

        // The idempotence lookup and the pattern load run in autocommit mode, before the
        // transaction opens.
        try (var conn = dataSource.getConnection()) {
            // ¿Ya se generó para este patrón y período? (idempotencia)
            Optional<String> yaGenerado = comprobanteYaGenerado(conn, patronId, periodoId);
            // An existing generation returns its voucher id as is, whatever entity, fiscal year or
            // date are passed in this call.
            if (yaGenerado.isPresent()) {
                return yaGenerado.get();
            }

            // Cargar el patrón
            PatronRegistro patron = buscarPorId(conn, patronId)
                    .orElseThrow(() -> new IllegalArgumentException("No existe el patrón " + patronId));

            // From here on, the draft, its number, the posting and the generation record commit or
            // roll back together.
            conn.setAutoCommit(false);
            try {
                // Los asientos generados por patrón no llevan subcuenta ni análisis.
                List<LineaComprobanteInput> lineas = List.of(
                        LineaComprobanteInput.debito(patron.cuentaDebitoId(), patron.monto()),
                        LineaComprobanteInput.credito(patron.cuentaCreditoId(), patron.monto()));

                // The order matters: insert the draft, take the next number, post with that
                // number, then record the generation that points at the voucher.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId,
                        periodoId, fecha, "diario", patron.nombre() + " (generación automática)", "contabilidad", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, generadoPor);
                registrarGeneracion(conn, patronId, ejercicioId, periodoId, comprobanteId);
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | java.sql.SQLException e) {
                // Rollback undoes every insert from this attempt. Checked exceptions are wrapped;
                // unchecked ones are rethrown unchanged.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // Also catches SQLException from getConnection, setAutoCommit or rollback.
            throw new RuntimeException("No se pudo generar el asiento recurrente: " + e.getMessage(), e);
        }
    }

    /**
     * The idempotence key is (patron_id, periodo_id) only; the fiscal year is not part of the
     * lookup.
     */
    private Optional<String> comprobanteYaGenerado(
            java.sql.Connection conn, String patronId, String periodoId) throws java.sql.SQLException {
        try (var ps = conn.prepareStatement(
                "SELECT comprobante_id FROM patron_generaciones WHERE patron_id = ? AND periodo_id = ?")) {
            ps.setString(1, patronId);
            ps.setString(2, periodoId);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    /**
     * Runs on the caller's connection so it shares the generation's transaction.
     */
    private void registrarGeneracion(
            java.sql.Connection conn, String patronId,
            String ejercicioId, String periodoId, String comprobanteId) throws java.sql.SQLException {
        try (var ps = conn.prepareStatement("""
                INSERT INTO patron_generaciones (id, patron_id, ejercicio_id, periodo_id, comprobante_id)
                VALUES (?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, UuidV7.generar().toString());
            ps.setString(2, patronId);
            ps.setString(3, ejercicioId);
            ps.setString(4, periodoId);
            ps.setString(5, comprobanteId);
            ps.executeUpdate();
        }
    }

    /**
     * Finds inactive patterns too; no activo filter is applied.
     */
    private Optional<PatronRegistro> buscarPorId(java.sql.Connection conn, String patronId)
            throws java.sql.SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id, entidad_id, codigo, nombre, cuenta_debito_id, cuenta_credito_id, monto,
                       recurrente, frecuencia, dia_generacion
                FROM patrones_asiento WHERE id = ?
                """)) {
            ps.setString(1, patronId);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapearConEntidad(rs)) : Optional.empty();
            }
        }
    }

    /**
     * For queries that do not select entidad_id; entidadId comes back null.
     */
    private PatronRegistro mapear(java.sql.ResultSet rs) throws java.sql.SQLException {
        return new PatronRegistro(rs.getString("id"), null, rs.getString("codigo"),
                rs.getString("nombre"), rs.getString("cuenta_debito_id"),
                rs.getString("cuenta_credito_id"), Dinero.de(rs.getBigDecimal("monto")),
                rs.getBoolean("recurrente"), rs.getString("frecuencia"),
                rs.getObject("dia_generacion") != null ? rs.getInt("dia_generacion") : null);
    }

    /**
     * Needs entidad_id in the result set; mapping a row without it throws.
     */
    private PatronRegistro mapearConEntidad(java.sql.ResultSet rs) throws java.sql.SQLException {
        return new PatronRegistro(rs.getString("id"), rs.getString("entidad_id"),
                rs.getString("codigo"), rs.getString("nombre"),
                rs.getString("cuenta_debito_id"), rs.getString("cuenta_credito_id"),
                Dinero.de(rs.getBigDecimal("monto")), rs.getBoolean("recurrente"),
                rs.getString("frecuencia"),
                rs.getObject("dia_generacion") != null ? rs.getInt("dia_generacion") : null);
    }
}
