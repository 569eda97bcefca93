/*
 * Runs each voucher operation in its own database transaction. It takes a connection from the
 * DataSource, passes it to ComprobanteRepository, PeriodoRepository and
 * CadenaHashComprobantesService, and commits only if the whole operation succeeds. Settling loads
 * the draft and checks its state, that its period is not closed and that debits equal credits. It
 * then takes the next serie number, computes the chain hash from the stored lines and updates the
 * row. Rectifying builds and settles a mirror voucher with debit and credit swapped, links it to
 * the original and marks the original annulled.
 */
package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.asientos.ComprobanteDescuadradoException;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

/**
 * Servicio sobre ComprobanteRepository, PeriodoRepository y
 * CadenaHashComprobantesService.
 *
 * <p>Encapsula las reglas de negocio sobre comprobantes:
 * <ul>
 *   <li>Asentar = cuadra + periodo abierto + numero correlativo de serie
 *       + eslabon de la cadena de hash.</li>
 *   <li>Solo se asienta un comprobante en estado 'borrador'.</li>
 *   <li>Rectificar = crea un comprobante nuevo (contraasiento) con debitos/creditos
 *       invertidos, lo asienta con la fecha indicada y marca el original como
 *       anulado.</li>
 * </ul>
 */
public final class ComprobanteService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * ComprobanteRepository has no fields, so one instance serves every call; each call gets its
     * own connection from enTransaccion.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    private final PeriodoRepository periodos = new PeriodoRepository();
    private final CadenaHashComprobantesService cadenaHash;

    public ComprobanteService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        // The hash service gets the same DataSource and Dialecto, but asentar and rectificar pass
        // it their open connection, so the hash is computed inside the settling transaction.
        this.cadenaHash = new CadenaHashComprobantesService(dataSource, dialecto);
    }

    public String crearBorrador(String entidadId, String ejercicioId, String periodoId,
            LocalDate fecha, String tipo, String concepto, String origenModulo,
            List<LineaComprobanteInput> lineas) {
        // If a line insert fails, the rollback also removes the already inserted header.
        return enTransaccion(conn -> comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId,
            periodoId, fecha, tipo, concepto, origenModulo, lineas));
    }

    /**
     * Asienta un comprobante: valida estado, periodo abierto y cuadre, calcula el
     * siguiente numero correlativo para la serie, y enlaza con la cadena de hash.
     * Todo en una misma transaccion.
     */
    public long asentar(String comprobanteId, String serie, String asentadoPor) {
        return enTransaccion(conn -> {
            var comp = comprobantes.buscar(conn, dialecto, comprobanteId)
                .orElseThrow(() -> new ComprobanteNoEncontradoException(comprobanteId));
            // Only borrador is accepted; vouchers that are asentado or anulado_por_contraasiento
            // are rejected before anything is written.
            if (!"borrador".equals(comp.estado())) {
                throw new IllegalStateException(
                    "Solo un comprobante en borrador se puede asentar (estado actual: " + comp.estado() + ").");
            }
            var periodo = periodos.buscar(conn, comp.periodoId())
                .orElseThrow(() -> new IllegalStateException("El comprobante referencia un período inexistente."));
            // Only the estado value cerrado blocks settling. The ejercicio is looked up just to
            // put its year in the exception, and orElseThrow throws NoSuchElementException if it
            // is missing.
            if ("cerrado".equals(periodo.estado())) {
                var ejercicio = periodos.buscarEjercicio(conn, comp.ejercicioId()).orElseThrow();
                throw new PeriodoCerradoException(periodo.mes(), ejercicio.anio());
            }
            var lineas = comprobantes.lineasDe(conn, dialecto, comprobanteId);
            // Lines are read from the database, so lines added later by agregarLinea are included
            // in the balance check and the hash.
            validarCuadre(lineas);
            // The number is read in the same transaction as the update that stores it, as
            // max(numero) + 1 for this entity, ejercicio and serie.
            var numero = comprobantes.siguienteNumero(conn, comp.entidadId(), comp.ejercicioId(), serie);
            // The hash is computed before the update, from the values about to be stored,
            // including the new number and serie.
            var hash = cadenaHash.calcularHashParaAsentar(conn, comprobanteId,
                comp.entidadId(), comp.ejercicioId(), comp.periodoId(), numero, serie,
                comp.fecha().toString(), comp.tipo(), comp.concepto(), comp.origenModulo(), lineas);
            comprobantes.asentar(conn, comprobanteId, numero, serie, asentadoPor, hash);
            return numero;
        });
    }

    /**
     * Sums debits and credits over all lines with Dinero.mas and requires equal totals: debits of
     * 100 and 50 against a credit of 150 pass, while totals of 150 and 140 throw
     * ComprobanteDescuadradoException carrying both. A voucher with no lines is rejected first.
     */
    private void validarCuadre(List<ComprobanteRepository.LineaComprobanteRegistro> lineas) {
        if (lineas.isEmpty()) {
            throw new IllegalArgumentException("Un comprobante sin líneas no se puede asentar.");
        }
        Dinero debito = Dinero.CERO;
        Dinero credito = Dinero.CERO;
        for (var l : lineas) {
            debito = debito.mas(l.debito());
            credito = credito.mas(l.credito());
        }
        if (!debito.equals(credito)) {
            throw new ComprobanteDescuadradoException(debito, credito);
        }
    }

    /**
     * Rectifica un comprobante asentado creando uno nuevo (contraasiento) con las
     * lineas con debito/credito invertidos y enlazado al original. El nuevo
     * comprobante se asienta inmediatamente. Devuelve el id del contraasiento.
     */
    public String rectificar(String comprobanteOriginalId, LocalDate fechaContraasiento, String asentadoPor) {
        return enTransaccion(conn -> {
            var original = comprobantes.buscar(conn, dialecto, comprobanteOriginalId)
                .orElseThrow(() -> new ComprobanteNoEncontradoException(comprobanteOriginalId));
            // Only asentado vouchers can be rectified, so a draft or an already annulled voucher
            // is refused, which also stops a voucher from being rectified twice.
            if (!"asentado".equals(original.estado())) {
                throw new IllegalStateException(
                    "Solo un comprobante asentado se puede rectificar por contraasiento.");
            }
            var periodo = periodos.buscar(conn, original.periodoId())
                .orElseThrow(() -> new IllegalStateException("El comprobante referencia un período inexistente."));
            // The closed-period check uses the original's period, and the contraasiento is filed
            // in that same period whatever fechaContraasiento is.
            if ("cerrado".equals(periodo.estado())) {
                var ejercicio = periodos.buscarEjercicio(conn, original.ejercicioId()).orElseThrow();
                throw new PeriodoCerradoException(periodo.mes(), ejercicio.anio());
            }
            var lineasOriginal = comprobantes.lineasDe(conn, dialecto, comprobanteOriginalId);
            // Each line keeps its account, subaccount and analysis fields but swaps debit and
            // credit: debit 100 with credit 0 becomes debit 0 with credit 100, and insertarLineas
            // then stores 100 as its base amount.
            var lineasInvertidas = lineasOriginal.stream()
                .map(l -> new LineaComprobanteInput(l.cuentaId(), l.subcuentaId(), l.credito(), l.debito(),
                    l.analisisTipo(), l.analisisId()))
                .toList();
            // The concept names the original by its number, or by its id when the number is null;
            // the same text is passed to the hash calculation below, so the hashed value matches
            // the stored one.
            var contraasientoId = comprobantes.insertarBorrador(conn, dialecto,
                original.entidadId(), original.ejercicioId(), original.periodoId(),
                fechaContraasiento, "rectificacion",
                "Rectificación de comprobante " + (original.numero() != null ? original.numero() : original.id()),
                original.origenModulo(), lineasInvertidas);
            comprobantes.vincularRectificacion(conn, contraasientoId, comprobanteOriginalId);
            // Asienta el contraasiento (misma serie que el original, numero correlativo nuevo)
            var numero = comprobantes.siguienteNumero(conn, original.entidadId(), original.ejercicioId(), original.serie());
            // The new lines are read back from the database, so the hash sees the same stored
            // values it would see for any other voucher.
            var lineasContraasiento = comprobantes.lineasDe(conn, dialecto, contraasientoId);
            var hash = cadenaHash.calcularHashParaAsentar(conn, contraasientoId,
                original.entidadId(), original.ejercicioId(), original.periodoId(), numero,
                original.serie(), fechaContraasiento.toString(), "rectificacion",
                "Rectificación de comprobante " + (original.numero() != null ? original.numero() : original.id()),
                original.origenModulo(), lineasContraasiento);
            comprobantes.asentar(conn, contraasientoId, numero, original.serie(), asentadoPor, hash);
            // The original is marked annulled last; since all steps share one transaction, a
            // failure at any step leaves neither the contraasiento nor the status change.
            comprobantes.marcarAnuladoPorContraasiento(conn, comprobanteOriginalId);
            return contraasientoId;
        });
    }

    public List<ComprobanteRepository.ComprobanteRegistro> borradoresDe(String periodoId) {
        return enTransaccion(conn -> comprobantes.borradoresDe(conn, periodoId));
    }

    /** Elimina un comprobante en borrador que ya no se quiere; uno asentado o anulado se queda. */
    public void eliminarBorrador(String comprobanteId) {
        enTransaccion(conn -> {
            var comp = comprobantes.buscar(conn, dialecto, comprobanteId)
                .orElseThrow(() -> new ComprobanteNoEncontradoException(comprobanteId));
            if (!"borrador".equals(comp.estado())) {
                throw new IllegalStateException(
                    "Solo un comprobante en borrador se puede eliminar (estado actual: " + comp.estado() + ").");
            }
            comprobantes.eliminar(conn, comprobanteId);
            // enTransaccion needs a result value, so null is returned.
            return null;
        });
    }

    public ComprobanteRepository.ComprobanteRegistro buscar(String comprobanteId) {
        // A missing voucher throws ComprobanteNoEncontradoException here, where the repository
        // method returns empty.
        return enTransaccion(conn -> comprobantes.buscar(conn, dialecto, comprobanteId)
            .orElseThrow(() -> new ComprobanteNoEncontradoException(comprobanteId)));
    }

    public List<ComprobanteRepository.LineaComprobanteRegistro> lineasDe(String comprobanteId) {
        return enTransaccion(conn -> comprobantes.lineasDe(conn, dialecto, comprobanteId));
    }

    /**
     * Runs the operation with auto-commit off, so all its statements commit together;
     * try-with-resources closes the connection whether or not it commits.
     */
    private <T> T enTransaccion(OperacionSql<T> operacion) {
        try (var conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                var resultado = operacion.ejecutar(conn);
                conn.commit();
                return resultado;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException(traducirErrorSql(e), e);
        }
    }

    /**
     * Walks the cause chain and returns the first non-blank message, skipping any SQLException
     * whose SQL state is null and whose message starts with '['; if no link qualifies, the outer
     * message gets a generic prefix.
     */
    private String traducirErrorSql(SQLException e) {
        Throwable t = e;
        while (t != null) {
            if (t.getMessage() != null && !t.getMessage().isBlank()
                    && !(t instanceof SQLException se && se.getSQLState() == null && t.getMessage().startsWith("["))) {
                return t.getMessage();
            }
            t = t.getCause();
        }
        return "Error de base de datos: " + e.getMessage();
    }

    /**
     * A dedicated interface is needed because the java.util.function types cannot throw the
     * checked SQLException that repository calls declare.
     */
    @FunctionalInterface
    private interface OperacionSql<T> {
        T ejecutar(Connection conn) throws SQLException;
    }
}
