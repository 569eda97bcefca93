/*
 * Builds the accountant panel. panel lists the active entities by name and runs three separate
 * lookups for each one: the newest open fiscal year, the trial balance of that year, and the count
 * of draft vouchers. Every helper opens and closes its own connection from the DataSource, so one
 * panel call makes several queries per entity and shares no transaction between them. Any
 * SQLException is rethrown as a RuntimeException whose message names the step that failed.
 */
package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.api.contabilidad.BalanceComprobacionService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Vista de contador: la lista de entidades activas acompañada de tres
 * indicadores (ejercicio abierto, balance cuadrado, documentos pendientes).
 */
public final class ContadorPanelService {

    private final DataSource dataSource;
    private final BalanceComprobacionService balanceService;

    public ContadorPanelService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        // The balance service is built once here, with the same DataSource and dialect, and is
        // reused for every entity in panel.
        this.balanceService = new BalanceComprobacionService(dataSource, dialecto);
    }

    public List<ResumenEntidad> panel() {
        List<ResumenEntidad> resultado = new ArrayList<>();
        for (EntidadBasica entidad : listarEntidadesActivas()) {
            String ejercicioAbiertoId = ejercicioAbiertoDe(entidad.id());
            boolean tieneEjercicioAbierto = ejercicioAbiertoId != null;

            // An entity with no open fiscal year is reported as balanced, since there is nothing
            // to add up.
            boolean cuadra = true;
            if (tieneEjercicioAbierto) {
                Dinero totalDebito = Dinero.CERO;
                Dinero totalCredito = Dinero.CERO;
                // Debit and credit totals are summed over every account balance of the open year.
                // For example, debits of 100 and 50 against a single credit of 150 give equal
                // totals, so cuadra is true.
                for (BalanceComprobacionService.SaldoCuenta saldo
                        : balanceService.calcular(entidad.id(), ejercicioAbiertoId)) {
                    totalDebito = totalDebito.mas(saldo.totalDebito());
                    totalCredito = totalCredito.mas(saldo.totalCredito());
                }
                // Balanced means the two Dinero totals are equal under Dinero.equals.
                cuadra = totalDebito.equals(totalCredito);
            }

            int documentosPendientes = documentosPendientesDe(entidad.id());

            resultado.add(new ResumenEntidad(entidad.id(), entidad.nombre(), entidad.tipoEntidad(),
                    tieneEjercicioAbierto, cuadra, documentosPendientes));
        }
        return resultado;
    }

    private List<EntidadBasica> listarEntidadesActivas() {
        // Only rows with activa = TRUE are listed, ordered by nombre, and that order is the order
        // of the panel rows.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, nombre, tipo_entidad FROM entidades WHERE activa = TRUE ORDER BY nombre");
             ResultSet rs = ps.executeQuery()) {
            List<EntidadBasica> lista = new ArrayList<>();
            while (rs.next()) {
                lista.add(new EntidadBasica(rs.getString("id"), rs.getString("nombre"),
                        rs.getString("tipo_entidad")));
            }
            return lista;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar las entidades: " + e.getMessage(), e);
        }
    }

    /**
     * Devuelve el ejercicio abierto mas reciente de la entidad, o {@code null}
     * si no tiene ninguno abierto.
     */
    private String ejercicioAbiertoDe(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id FROM ejercicios WHERE entidad_id = ? AND estado = 'abierto'"
                             + " ORDER BY anio DESC")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // Years are sorted by anio descending, so the first row is the newest open year
                // and any later rows are ignored. An empty result gives null.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo consultar el ejercicio abierto: " + e.getMessage(), e);
        }
    }

    private int documentosPendientesDe(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) FROM comprobantes WHERE entidad_id = ? AND estado = 'borrador'")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields exactly one row, so next is not checked before the value
                // is read.
                rs.next();
                // Counts only comprobantes whose estado is 'borrador'. An entity without any gives
                // 0.
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo contar los documentos pendientes: " + e.getMessage(), e);
        }
    }

    /**
     * Holds only the three columns the panel needs from each active entity.
     */
    private record EntidadBasica(String id, String nombre, String tipoEntidad) {}

    /**
     * One panel row. cuadra is true both when the totals match and when the entity has no open
     * year.
     */
    public record ResumenEntidad(String entidadId,
                                 String nombre,
                                 String tipoEntidad,
                                 boolean tieneEjercicioAbierto,
                                 boolean cuadra,
                                 int documentosPendientes) {}
}
