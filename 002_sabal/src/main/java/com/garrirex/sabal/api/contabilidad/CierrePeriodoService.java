/*
 * Closes and reopens accounting periods, each inside one transaction on a connection with
 * auto-commit off that is rolled back on any runtime failure. Closing rejects a period already
 * closed or still holding draft vouchers, then runs the fixed-asset transitory-account check and
 * the subsystem reconciliation for the whole fiscal year before marking the period closed. Only
 * after a successful commit does a hash-chain check run for that year. Reopening needs a non-blank
 * reason and is refused once the year itself is closed.
 */
package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.activosfijos.ValidadorCuentasTransitoriasActivoFijo;
import com.garrirex.sabal.api.soporte.Dialecto;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public final class CierrePeriodoService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    private final PeriodoRepository periodos = new PeriodoRepository();

    public CierrePeriodoService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Callers that give no dialect get SQLite.
     */
    public CierrePeriodoService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    public void cerrar(String periodoId, String cerradoPor) {
        String entidadIdCerrada = null;
        String ejercicioIdCerrado = null;
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                PeriodoRepository.PeriodoRegistro periodo = periodos.buscar(conn, periodoId)
                        .orElseThrow(() -> new IllegalArgumentException("No existe el período " + periodoId));
                if ("cerrado".equals(periodo.estado())) {
                    throw new IllegalStateException("El período ya está cerrado.");
                }
                // Any unposted draft in the period blocks the close; with 3 drafts the message
                // reports 3 and nothing is written.
                int pendientes = periodos.contarBorradoresPendientes(conn, periodoId);
                if (pendientes > 0) {
                    throw new IllegalStateException("No se puede cerrar: hay " + pendientes
                            + " comprobante(s) en borrador sin asentar en este período. Asiéntelos o elimínelos antes de cerrar.");
                }

                // Bloqueo automático: validar que las cuentas transitorias del módulo de Activos Fijos
                // estén en cero antes de cerrar. Si hay diferencia, bloquea el cierre hasta que se
                // concilie. Es una validación a nivel ejercicio: al cerrar cualquier período, las
                // cuentas del ejercicio entero deben cuadrar.
                PeriodoRepository.EjercicioRegistro ejercicioParaValidar = periodos.buscarEjercicio(conn, periodo.ejercicioId()).orElseThrow();
                ValidadorCuentasTransitoriasActivoFijo.validar(conn, ejercicioParaValidar.entidadId(), periodo.ejercicioId());

                // Bloqueo automático: antes de cerrar, concilia cada subsistema cargado contra su
                // cuenta de mayor. Si hay alguna diferencia, bloquea el cierre.
                new ConciliacionSubsistemasService(dataSource, dialecto)
                        .verificarYBloquearSiNoCuadra(ejercicioParaValidar.entidadId(), periodo.ejercicioId());

                // Runs last so that every check above can throw before the period is marked
                // closed.
                periodos.cerrarPeriodo(conn, periodoId, cerradoPor);
                conn.commit();
                // Set only after commit, so the hash-chain check below is reached only for a close
                // that was actually stored; a failure leaves the method by the rethrow.
                entidadIdCerrada = ejercicioParaValidar.entidadId();
                ejercicioIdCerrado = periodo.ejercicioId();
            } catch (RuntimeException e) {
                // If rollback itself fails, its SQLException reaches the outer catch and is
                // wrapped there, replacing the original runtime exception.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            // Covers failures to get a connection, commit or roll back, turning them into an
            // unchecked exception.
            throw new RuntimeException("No se pudo cerrar el período: " + e.getMessage(), e);
        }
        // Verificación automática de la cadena del ejercicio como senal de integridad tras el cierre.
        new com.garrirex.sabal.api.contabilidad.CadenaHashComprobantesService(dataSource, dialecto)
                .verificarYMarcarSiCorresponde(entidadIdCerrada, ejercicioIdCerrado);
    }

    public void reabrir(String periodoId, String motivo, String reabiertoPor) {
        // Checked before any connection is opened, so a blank or null reason costs no database
        // work.
        if (motivo == null || motivo.isBlank()) {
            throw new IllegalArgumentException("La reapertura de un período exige un motivo.");
        }
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                PeriodoRepository.PeriodoRegistro periodo = periodos.buscar(conn, periodoId)
                        .orElseThrow(() -> new IllegalArgumentException("No existe el período " + periodoId));
                PeriodoRepository.EjercicioRegistro ejercicio = periodos.buscarEjercicio(conn, periodo.ejercicioId()).orElseThrow();
                // Only the year's state is checked; the period's own state is left to
                // reabrirPeriodo.
                if ("cerrado".equals(ejercicio.estado())) {
                    throw new IllegalStateException("No se puede reabrir: el ejercicio ya está cerrado.");
                }
                periodos.reabrirPeriodo(conn, periodoId, motivo, reabiertoPor);
                conn.commit();
            } catch (RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo reabrir el período: " + e.getMessage(), e);
        }
    }
}
