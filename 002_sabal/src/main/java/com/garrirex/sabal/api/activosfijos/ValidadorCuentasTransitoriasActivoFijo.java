/*
 * Blocks closing a period or fiscal year while either Fixed Assets transit account holds a
 * balance. validar looks up each listed account code for the entity and gets its balance from
 * saldoDelEjercicio. That balance is debits minus credits over the year's non-draft vouchers.
 * validar throws on the first account whose balance is not zero.
 */
package com.garrirex.sabal.api.activosfijos;

import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * Las cuentas transitorias de Activos Fijos (290 activos recibidos en tránsito, aún sin alta en el
 * libro; 291 activos enviados en tránsito, aún sin baja) deben quedar en cero en el ejercicio antes
 * de cerrar un período o el ejercicio: lo que entra en ellas tiene que salir.
 */
public final class ValidadorCuentasTransitoriasActivoFijo {

    /** Códigos del nomenclador que hacen de puente en el módulo de Activos Fijos. */
    static final List<String> CUENTAS_TRANSITORIAS = List.of("290", "291");

    private ValidadorCuentasTransitoriasActivoFijo() {}

    /** @throws IllegalStateException si alguna cuenta transitoria tiene saldo en el ejercicio. */
    public static void validar(Connection conn, String entidadId, String ejercicioId) throws SQLException {
        // Codes are checked in list order, 290 before 291, and the first non-zero balance ends the
        // loop with the exception.
        for (String codigo : CUENTAS_TRANSITORIAS) {
            Optional<String> cuentaId = CuentaLookup.porCodigo(conn, entidadId, codigo);
            // An entity whose chart has no account with that code is not checked for it and does
            // not block the close.
            if (cuentaId.isEmpty()) {
                continue;
            }
            Dinero saldo = saldoDelEjercicio(conn, ejercicioId, cuentaId.get());
            if (!saldo.esCero()) {
                throw new IllegalStateException("No se puede cerrar: la cuenta transitoria " + codigo
                        + " de Activos Fijos tiene saldo " + saldo + " en el ejercicio y debe quedar en cero. "
                        + "Complete el alta o la baja pendiente antes de cerrar.");
            }
        }
    }

    private static Dinero saldoDelEjercicio(Connection conn, String ejercicioId, String cuentaId) throws SQLException {
        Dinero saldo = Dinero.CERO;
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT a.debito, a.credito FROM asientos a JOIN comprobantes co ON co.id = a.comprobante_id
                WHERE co.ejercicio_id = ? AND co.estado <> 'borrador' AND a.cuenta_id = ?
                """)) {
            ps.setString(1, ejercicioId);
            ps.setString(2, cuentaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row adds its debit and subtracts its credit. An entry of 100 debit
                    // later matched by 100 credit nets to zero, while a lone 100 debit leaves 100
                    // and blocks the close.
                    saldo = saldo.mas(Dinero.de(rs.getString(1))).menos(Dinero.de(rs.getString(2)));
                }
            }
        }
        return saldo;
    }
}
