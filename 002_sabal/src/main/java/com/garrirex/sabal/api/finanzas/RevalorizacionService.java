package com.garrirex.sabal.api.finanzas;

import com.garrirex.sabal.api.configuracion.EntidadRepository;
import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

/**
 * Revalorización de saldos en moneda extranjera.
 *
 * <p>Las cuentas bancarias conservan su saldo en moneda original ({@code saldo_moneda_original}).
 * {@link #revalorizarCuentaBancaria} calcula, con la nueva tasa, la diferencia contra el saldo
 * contable actual y la asienta como ganancia o pérdida en un comprobante de ajuste.</p>
 */
public final class RevalorizacionService {

    private final DataSource dataSource;
    private final Dialecto dialecto;

    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    private final TesoreriaService tesoreria;
    private final EntidadRepository entidades = new EntidadRepository();

    public RevalorizacionService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    public RevalorizacionService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.tesoreria = new TesoreriaService(dataSource, dialecto);
    }

    /**
     * Revaloriza la cuenta a {@code nuevaTasa} y asienta el ajuste de revalorización.
     *
     * @throws IllegalArgumentException si la cuenta bancaria no existe
     * @throws IllegalStateException    si la entidad tiene la dualidad monetaria eliminada o la cuenta
     *                                  bancaria no tiene cuenta contable asociada
     * @throws RuntimeException         por error de persistencia
     */
    public ResultadoRevalorizacion revalorizarCuentaBancaria(String entidadId, String cuentaBancariaId,
                                                              BigDecimal saldoEnMonedaOriginal,
                                                              BigDecimal nuevaTasa, String ejercicioId,
                                                              String periodoId, LocalDate fecha,
                                                              String asentadoPor) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Con la dualidad monetaria eliminada la entidad opera en una sola moneda y no hay
                // saldo en moneda extranjera que revalorizar.
                if (entidades.dualidadMonetariaEliminada(conn, entidadId)) {
                    throw new IllegalStateException("Esta entidad tiene la dualidad monetaria eliminada"
                            + " (3.7): opera en una sola moneda, no hay saldo en moneda extranjera que"
                            + " revalorizar. Actívela en Configuración si esta entidad realmente opera"
                            + " con dos monedas.");
                }

                String cuentaId = cuentaContableDe(conn, cuentaBancariaId);

                // The current base value is the book balance of the linked account, read inside
                // this transaction.
                Dinero valorBaseActual = tesoreria.saldoDeCuenta(conn, cuentaId);
                // The new base value is the original-currency balance times the rate. For example,
                // 1000 × 24.5 gives 24500, and against a book balance of 24000 the difference is
                // +500.
                Dinero valorBaseNuevo = Dinero.de(saldoEnMonedaOriginal.multiply(nuevaTasa));
                Dinero diferencia = valorBaseNuevo.menos(valorBaseActual);

                String comprobanteId = null;
                // When the difference is zero, no voucher is posted and comprobanteId stays null,
                // but the stored original-currency balance is still updated below.
                if (!diferencia.esCero()) {
                    boolean ganancia = diferencia.esPositivo();
                    // The difference is turned into a positive amount because the voucher lines
                    // carry the direction. A difference of -300 posts 300.
                    Dinero importe = ganancia ? diferencia : Dinero.CERO.menos(diferencia);

                    // Ganancia por revalorización → 920–929; pérdida por revalorización → 839.
                    String cuentaContrapartida = ganancia
                            ? CuentaLookup.exigir(conn, entidadId, "920-929")
                            : CuentaLookup.exigir(conn, entidadId, "839");

                    List<LineaComprobanteInput> lineas = ganancia
                            ? List.of(
                                  LineaComprobanteInput.debito(cuentaId, importe),  // el activo sube
                                  LineaComprobanteInput.credito(cuentaContrapartida, importe))
                            : List.of(
                                  LineaComprobanteInput.debito(cuentaContrapartida, importe),
                                  LineaComprobanteInput.credito(cuentaId, importe)); // el activo baja

                    comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId,
                            periodoId, fecha, "ajuste", "Revalorización de saldo en moneda extranjera (3.7)",
                            "finanzas", lineas);
                    long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, asentadoPor);
                }

                // This runs in the same transaction as the adjustment, so the stored balance and
                // the posted voucher commit or roll back together.
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE cuentas_bancarias SET saldo_moneda_original = ? WHERE id = ?")) {
                    ps.setString(1, saldoEnMonedaOriginal.toString());
                    ps.setString(2, cuentaBancariaId);
                    ps.executeUpdate();
                }

                conn.commit();
                // The returned difference keeps its sign, as the ResultadoRevalorizacion contract
                // describes.
                return new ResultadoRevalorizacion(valorBaseActual, valorBaseNuevo, diferencia, comprobanteId);
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo revalorizar la cuenta: " + e.getMessage(), e);
        }
    }

    private String cuentaContableDe(Connection conn, String cuentaBancariaId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT cuenta_id FROM cuentas_bancarias WHERE id = ?")) {
            ps.setString(1, cuentaBancariaId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown bank account is an argument error. A missing accounting link is a
                // state error, since the account exists but has not been configured.
                if (!rs.next()) throw new IllegalArgumentException("No existe la cuenta bancaria " + cuentaBancariaId);
                String cuentaId = rs.getString(1);
                if (cuentaId == null) {
                    throw new IllegalStateException("Esa cuenta bancaria no tiene una cuenta contable "
                            + "asociada — configúrela primero.");
                }
                return cuentaId;
            }
        }
    }

    /**
     * @param diferencia positiva = ganancia por tipo de cambio; negativa = pérdida;
     *                   cero = sin cambio de valor (no se asienta ajuste)
     * @param comprobanteId el ajuste contable, o {@code null} si {@code diferencia} es cero
     */
    public record ResultadoRevalorizacion(Dinero valorBaseAnterior, Dinero valorBaseNuevo,
                                           Dinero diferencia, String comprobanteId) {}
}
