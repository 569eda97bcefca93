package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/// Generación automática de asientos recurrentes en el período en curso: revisa diariamente los patrones de asiento
/// recurrentes del día y genera el asiento en el período abierto correspondiente. Reutiliza
/// `PatronAsientoService.generarParaPeriodo` en lugar de duplicar la lógica de armado.
@Component
public class GeneradorAsientosRecurrentesJob {

    private static final Logger LOG = LoggerFactory.getLogger(GeneradorAsientosRecurrentesJob.class);

    private final DataSource dataSource;
    private final PatronAsientoService patronService;

    public GeneradorAsientosRecurrentesJob(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.patronService = new PatronAsientoService(dataSource, dialecto);
    }

    /// Corre todos los días a las 02:00.
    @Scheduled(cron = "0 0 2 * * *")
    public void generarPatronesDelDia() {
        // Only the day of the month is matched, so on a day 31 no pattern set for the 30th runs,
        // and patterns set for days that do not occur in a month run on that month's last day.
        LocalDate fechaHoy = LocalDate.now();
        int hoy = fechaHoy.getDayOfMonth();
        int hasta = hoy == fechaHoy.lengthOfMonth() ? 31 : hoy;
        for (int dia = hoy; dia <= hasta; dia++) {
            for (PatronAsientoService.PatronRegistro patron : patronService.listarRecurrentesParaDia(dia)) {
                // An entity with no open period this month is skipped silently, and no retry happens
                // on a later day.
                periodoAbiertoDelMesActual(patron.entidadId()).ifPresent(periodo -> {
                    // The voucher date is the run date, not the pattern's scheduled day.
                    patronService.generarParaPeriodo(patron.id(), patron.entidadId(), periodo.ejercicioId(),
                            periodo.periodoId(), LocalDate.now(), "sistema-recurrente");
                });
            }
        }
    }

    /// El período en curso es el del mes calendario actual dentro de un ejercicio abierto del año actual. Si está
    /// cerrado (uno reabierto cuenta como abierto), o la consulta falla, se devuelve vacío y el patrón se omite en esta corrida.
    private Optional<PeriodoAbierto> periodoAbiertoDelMesActual(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT e.id AS ejercicio_id, p.id AS periodo_id
                     FROM periodos p
                     JOIN ejercicios e ON e.id = p.ejercicio_id
                     WHERE e.entidad_id = ? AND e.estado = 'abierto' AND p.estado <> 'cerrado'
                       AND e.anio = ? AND p.mes = ?
                     """)) {
            LocalDate hoy = LocalDate.now();
            ps.setString(1, entidadId);
            ps.setInt(2, hoy.getYear());
            ps.setInt(3, hoy.getMonthValue());
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is used if more than one period matches.
                if (!rs.next()) return Optional.empty();
                return Optional.of(new PeriodoAbierto(rs.getString("ejercicio_id"),
                        rs.getString("periodo_id")));
            }
        } catch (SQLException e) {
            // A query error does not stop the run; the pattern is omitted for today and the error logged.
            LOG.error("No se pudo consultar el período en curso de la entidad {}: sus patrones recurrentes no se generan hoy.",
                    entidadId, e);
            return Optional.empty();
        }
    }

    private record PeriodoAbierto(String ejercicioId, String periodoId) {
    }
}
