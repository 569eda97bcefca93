package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.api.licenciamiento.EstadoLicenciaService;
import com.garrirex.sabal.licensing.LicenciaFirmada;
import com.garrirex.sabal.seed.CuentaSeedImporter;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Puesta en marcha: encadena en una sola transaccion la creacion de la
 * entidad, la importacion del seed de cuentas y la creacion del primer
 * ejercicio contable con sus 12 periodos abiertos.
 * <p>
 * Antes de crear la entidad verifica el limite de entidades permitido por
 * el estado de licencia vigente. Sin licencia valida queda acotada a una
 * sola entidad.
 */
public final class ConfiguracionInicialService {

    /**
     * Fallback limit used both when there is no valid license and when the license grants zero or
     * a negative number of entities.
     */
    private static final int MAX_ENTIDADES_SIN_LICENCIA = 1;

    private final DataSource dataSource;
    private final EntidadRepository entidades = new EntidadRepository();
    private final EjercicioSetupRepository ejercicios = new EjercicioSetupRepository();
    private final CuentaSeedImporter seedImporter = new CuentaSeedImporter();
    private final EstadoLicenciaService estadoLicenciaService;

    public ConfiguracionInicialService(DataSource dataSource, Path rutaBaseDeDatos) {
        this.dataSource = dataSource;
        this.estadoLicenciaService = new EstadoLicenciaService(dataSource, rutaBaseDeDatos);
    }

    /** Sin ruta a la base de datos, el limite de licencia no se verifica. */
    public ConfiguracionInicialService(DataSource dataSource) {
        this.dataSource = dataSource;
        this.estadoLicenciaService = null;
    }

    public ResultadoPuestaEnMarcha ponerEnMarcha(EntidadRepository.DatosEntidad datosEntidad,
                                                 int anioEjercicio) {
        long inicio = System.nanoTime();
        // Every step shares this one connection with auto-commit off, so entity, seed and fiscal
        // year are committed together or not at all.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // The limit is checked on the same connection before the insert, so the count does
                // not yet include the entity being created.
                verificarLimiteDeEntidades(conn, datosEntidad.nombre());

                String entidadId = entidades.insertar(conn, datosEntidad);
                CuentaSeedImporter.ResultadoImportacion seed =
                        seedImporter.importar(conn, entidadId, datosEntidad.tipoEntidad());
                EjercicioSetupRepository.Ejercicio ejercicio =
                        ejercicios.crearEjercicioConDocePeriodos(conn, entidadId, anioEjercicio);
                // Commit happens only after all three steps succeed; the elapsed time measured
                // next includes the commit.
                conn.commit();
                long milisegundos = (System.nanoTime() - inicio) / 1_000_000;
                return new ResultadoPuestaEnMarcha(entidadId, ejercicio.id(),
                        ejercicio.periodoIdPorMes(), seed.cuentasImportadas(),
                        seed.subcuentasImportadas(), milisegundos);
            } catch (RuntimeException | java.sql.SQLException e) {
                // Any failure, including an exceeded license limit, undoes whatever was already
                // inserted on this connection.
                conn.rollback();
                // SQLException is wrapped so callers only see unchecked exceptions; a
                // RuntimeException is rethrown unchanged.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (java.sql.SQLException e) {
            // Reached when the connection cannot be obtained, or when rollback or close fails.
            throw new RuntimeException("No se pudo completar la puesta en marcha: " + e.getMessage(), e);
        }
    }

    private void verificarLimiteDeEntidades(Connection conn, String nombreNuevaEntidad)
            throws java.sql.SQLException {
        // Only the constructor without a database path leaves this null, and then any number of
        // entities may be created.
        if (estadoLicenciaService == null) {
            return; // sin verificacion de licencia
        }
        EstadoLicenciaService.EstadoLicencia estado =
                estadoLicenciaService.estadoActual(nombreNuevaEntidad);
        // Read-only mode blocks creation even when the entity count is below the limit.
        if (estado.soloLectura()) {
            throw new IllegalStateException("La licencia venció hace más de 15 días y el sistema está "
                    + "en modo de solo lectura — no se pueden crear entidades nuevas. "
                    + "Contacte a Nodo Sistemas para renovar.");
        }
        // A license object is used only if the state reports it valid; an invalid license counts
        // the same as having none.
        LicenciaFirmada licencia = estado.valida() ? estado.licencia() : null;
        // Sin licencia valida -> max 1 entidad; con licencia -> el maximo que autorice,
        // y si ese maximo no es positivo, tambien 1.
        int maxEntidades = licencia != null ? licencia.maxEntidades() : MAX_ENTIDADES_SIN_LICENCIA;
        if (maxEntidades <= 0) {
            maxEntidades = MAX_ENTIDADES_SIN_LICENCIA;
        }
        int existentes = entidades.contar(conn);
        // With a limit of 3 and 3 existing entities this rejects; every row counts, including
        // inactive ones.
        if (existentes >= maxEntidades) {
            throw new IllegalStateException("Esta licencia permite un máximo de "
                    + maxEntidades + " entidad(es) y ya existen " + existentes + ". "
                    + "Para llevar más entidades se necesita una licencia de Edición "
                    + "Contador con un límite mayor — contacte a Nodo Sistemas.");
        }
    }

    public record ResultadoPuestaEnMarcha(String entidadId, String ejercicioId,
                                          Map<Integer, String> periodoIdPorMes,
                                          int cuentasImportadas,
                                          int subcuentasImportadas,
                                          long milisegundosTranscurridos) {}
}
