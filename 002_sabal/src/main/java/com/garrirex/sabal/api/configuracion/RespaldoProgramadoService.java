/*
 * Runs a daily scheduled backup and retention purge driven by the single row with id 1 of
 * configuracion_respaldo. leerConfiguracion and actualizarConfiguracion read and write that row.
 * respaldarYDepurar checks the enabled flag and creates a backup through the injected Respaldos
 * implementation. It then deletes expired backups with depurar.
 */
package com.garrirex.sabal.api.configuracion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Respaldo automático diario y depuración por retención. La política vive en la fila única de
 * {@code configuracion_respaldo}: si está habilitado, cada madrugada crea un respaldo y borra los
 * que pasan de {@code retencionDias}, conservando siempre los {@code respaldosMinimosAMantener}
 * más recientes.
 */
@Service
public class RespaldoProgramadoService {

    private static final Logger LOG = LoggerFactory.getLogger(RespaldoProgramadoService.class);

    public record ConfiguracionRespaldo(boolean habilitado, int retencionDias, int respaldosMinimosAMantener) {}

    private final Respaldos respaldos;
    private final DataSource dataSource;

    public RespaldoProgramadoService(Respaldos respaldos, DataSource dataSource) {
        this.respaldos = respaldos;
        this.dataSource = dataSource;
    }

    public ConfiguracionRespaldo leerConfiguracion() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT habilitado, retencion_dias, respaldos_minimos FROM configuracion_respaldo WHERE id = 1");
             ResultSet rs = ps.executeQuery()) {
            // The row with id 1 must exist; without it every read, including each scheduled run,
            // fails with IllegalStateException.
            if (!rs.next()) {
                throw new IllegalStateException("Falta la configuración de respaldos.");
            }
            return new ConfiguracionRespaldo(rs.getBoolean(1), rs.getInt(2), rs.getInt(3));
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo leer la configuración de respaldos: " + e.getMessage(), e);
        }
    }

    public void actualizarConfiguracion(boolean habilitado, int retencionDias, int respaldosMinimosAMantener) {
        // Both values must be at least 1, so a purge always keeps at least one backup and never
        // deletes one less than a day old.
        if (retencionDias < 1 || respaldosMinimosAMantener < 1) {
            throw new IllegalArgumentException(
                    "La retención y el mínimo de respaldos a conservar deben ser de al menos 1.");
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE configuracion_respaldo "
                     + "SET habilitado = ?, retencion_dias = ?, respaldos_minimos = ? WHERE id = 1")) {
            ps.setBoolean(1, habilitado);
            ps.setInt(2, retencionDias);
            ps.setInt(3, respaldosMinimosAMantener);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo guardar la configuración de respaldos: " + e.getMessage(), e);
        }
    }

    /** Cada día a la 01:30: respaldo y depuración, si la política está habilitada. */
    @Scheduled(cron = "0 30 1 * * *")
    public void respaldarYDepurar() {
        // Configuration is read outside the try, so a missing row or database error propagates to
        // the scheduler instead of being logged here.
        ConfiguracionRespaldo configuracion = leerConfiguracion();
        if (!configuracion.habilitado()) {
            return;
        }
        try {
            // If creating the backup throws, depurar is skipped, so no old backup is removed on a
            // run whose new backup failed.
            respaldos.crear();
            depurar(configuracion);
        } catch (RuntimeException e) {
            LOG.error("Falló el respaldo automático: {}", e.getMessage(), e);
        }
    }

    private void depurar(ConfiguracionRespaldo configuracion) {
        LocalDateTime limite = LocalDateTime.now().minusDays(configuracion.retencionDias());
        List<RespaldoService.RespaldoInfo> existentes = respaldos.listar();
        // listar returns newest first, so starting at index respaldosMinimosAMantener skips the
        // newest backups that must stay. With minimum 3, retention 30 days and five backups, only
        // the fourth and fifth are candidates, deleted if created more than 30 days ago.
        for (int i = configuracion.respaldosMinimosAMantener(); i < existentes.size(); i++) {
            RespaldoService.RespaldoInfo r = existentes.get(i);
            // creadoEn is the ISO local date-time text produced by listarEn, which
            // LocalDateTime.parse reads back.
            if (LocalDateTime.parse(r.creadoEn()).isBefore(limite)) {
                respaldos.eliminar(r.nombreArchivo());
            }
        }
    }
}
