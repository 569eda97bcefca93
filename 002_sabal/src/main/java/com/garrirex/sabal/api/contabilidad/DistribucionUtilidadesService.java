/*
 * Registers partners of an entity and splits a positive amount of profit among the active ones.
 * distribuir first checks the amount and that active shares total exactly 100. Then, in one
 * transaction, it posts a two-line voucher through ComprobanteRepository, writes a
 * distribuciones_utilidad header and one line per partner, and commits only when every step
 * succeeds. listarSocios supplies the partners for the split, and detalleDeDistribucion reads the
 * stored lines back with partner names.
 */
package com.garrirex.sabal.api.contabilidad;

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

import javax.sql.DataSource;

/// Distribución de utilidades netas a los socios/accionistas de una entidad.
///
/// Debita utilidades retenidas (rango 630-634) y acredita «Dividendos por pagar» (rango 417). El reparto es
/// proporcional al porcentaje de participación de cada socio (`socios`); el último socio recibe el residuo para que
/// los montos sumen exactamente el total sin perder un centavo por redondeo.
public final class DistribucionUtilidadesService {

    private final DataSource dataSource;
    /**
     * Used only when inserting the voucher draft in distribuir.
     */
    private final Dialecto dialecto;
    /**
     * Its methods take the caller's connection, so inserting, numbering and posting the voucher
     * all join distribuir's transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();

    public DistribucionUtilidadesService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Falls back to the SQLITE dialect.
     */
    public DistribucionUtilidadesService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /**
     * porcentajeParticipacion is in percent points, so the active shares must total 100, not 1.
     */
    public record SocioRegistro(String id, String nombre, BigDecimal porcentajeParticipacion) {
    }

    public record LineaDistribucion(String socioNombre, Dinero monto) {
    }

    /**
     * Returns the generated UUIDv7 id. Nothing here checks that shares still total 100; distribuir
     * enforces that later.
     */
    public String crearSocio(String entidadId, String nombre, String nit, BigDecimal porcentajeParticipacion) {
        try (Connection conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO socios (id, entidad_id, nombre, nit, porcentaje_participacion)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, nombre);
                ps.setString(4, nit);
                // Stored as text so the exact decimal survives; listarSocios parses it back with
                // new BigDecimal.
                ps.setString(5, porcentajeParticipacion.toString());
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo registrar el socio: " + e.getMessage(), e);
        }
    }

    /**
     * Returns only active partners, in the order the database returns them; that order decides who
     * receives the rounding remainder in distribuir.
     */
    public List<SocioRegistro> listarSocios(String entidadId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, nombre, porcentaje_participacion FROM socios WHERE entidad_id = ? AND activo = TRUE")) {
            ps.setString(1, entidadId);
            List<SocioRegistro> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new SocioRegistro(rs.getString("id"), rs.getString("nombre"),
                            new BigDecimal(rs.getString("porcentaje_participacion"))));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /// Reconoce `montoADistribuir` como dividendos a los socios activos de la entidad, en proporción a su porcentaje de
    /// participación. Genera un comprobante asentado y guarda el detalle por socio en `distribuciones_utilidad_lineas`.
    ///
    /// @param montoADistribuir utilidad neta del ejercicio a repartir entre los socios
    /// @return el id del comprobante generado
    public String distribuir(String entidadId, String ejercicioId, Dinero montoADistribuir,
                              LocalDate fecha, String periodoId, String decididoPor) {
        if (montoADistribuir.esCero() || montoADistribuir.esNegativo()) {
            throw new IllegalArgumentException("El monto a distribuir debe ser positivo.");
        }
        List<SocioRegistro> socios = listarSocios(entidadId);
        if (socios.isEmpty()) {
            throw new IllegalStateException("La entidad no tiene socios registrados.");
        }
        // BigDecimal compareTo ignores scale, so 60.00 plus 40 (100.00) passes, while three shares
        // of 33.33 (99.99) are rejected.
        BigDecimal sumaPorcentajes = socios.stream()
                .map(SocioRegistro::porcentajeParticipacion)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (sumaPorcentajes.compareTo(BigDecimal.valueOf(100)) != 0) {
            throw new IllegalStateException("Los porcentajes de participación de los socios suman "
                    + sumaPorcentajes + "%, deben sumar exactamente 100% antes de distribuir.");
        }

        try (Connection conn = dataSource.getConnection()) {
            // Manual transaction: the voucher, header and partner lines are committed together or
            // rolled back together.
            conn.setAutoCommit(false);
            try {
                String cuentaUtilidadesRetenidas = CuentaLookup.exigir(conn, entidadId, "630-634");
                String cuentaDividendosPorPagar = CuentaLookup.exigir(conn, entidadId, "417");

                List<LineaComprobanteInput> lineas = new ArrayList<>();
                // One balanced entry for the full amount; the per-partner split exists only in the
                // detail table.
                lineas.add(LineaComprobanteInput.debito(cuentaUtilidadesRetenidas, montoADistribuir));
                lineas.add(LineaComprobanteInput.credito(cuentaDividendosPorPagar, montoADistribuir));

                // The voucher is inserted as a draft, then numbered and posted on the same
                // connection, before the distribution rows that reference its id.
                String comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                        fecha, "diario", "Distribución de utilidades a socios", "contabilidad", lineas);
                long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                comprobantes.asentar(conn, comprobanteId, numero, null, decididoPor);

                String distribucionId = UuidV7.generar().toString();
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO distribuciones_utilidad
                            (id, entidad_id, ejercicio_id, fecha, monto_total, comprobante_id, decidido_por)
                        VALUES (?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, distribucionId);
                    ps.setString(2, entidadId);
                    ps.setString(3, ejercicioId);
                    ps.setString(4, fecha.toString());
                    ps.setString(5, montoADistribuir.toString());
                    ps.setString(6, comprobanteId);
                    ps.setString(7, decididoPor);
                    ps.executeUpdate();
                }

                Dinero acumulado = Dinero.CERO;
                try (PreparedStatement ps = conn.prepareStatement("""
                        INSERT INTO distribuciones_utilidad_lineas (id, distribucion_id, socio_id, monto)
                        VALUES (?, ?, ?, ?)
                        """)) {
                    // Every partner but the last gets the amount times share/100; the last gets
                    // the amount minus what was already assigned. Example: 100.00 with shares
                    // 33.33, 33.33 and 33.34 gives 33.33, 33.33, then 100.00 minus 66.66 = 33.34.
                    for (int i = 0; i < socios.size(); i++) {
                        SocioRegistro socio = socios.get(i);
                        Dinero montoSocio;
                        // The last partner absorbs any rounding residue, so its amount can differ
                        // slightly from its exact share.
                        if (i == socios.size() - 1) {
                            montoSocio = montoADistribuir.menos(acumulado);
                        } else {
                            BigDecimal fraccion = socio.porcentajeParticipacion()
                                    .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
                            montoSocio = montoADistribuir.por(fraccion);
                            acumulado = acumulado.mas(montoSocio);
                        }
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, distribucionId);
                        ps.setString(3, socio.id());
                        ps.setString(4, montoSocio.toString());
                        // Lines are queued and sent in one executeBatch after the loop.
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                // Commit happens only after the header and all partner lines are written. The
                // result is the voucher id, not the distribution id.
                conn.commit();
                return comprobanteId;
            } catch (SQLException | RuntimeException e) {
                // Rolls back on both SQL and runtime failures, then rethrows runtime exceptions
                // unchanged and wraps checked ones.
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            // Also reached when the connection cannot be opened or the rollback itself fails.
            throw new RuntimeException("No se pudo registrar la distribución: " + e.getMessage(), e);
        }
    }

    /**
     * Expects a distribution id, not the voucher id that distribuir returns. The inner join drops
     * lines whose partner is missing from socios.
     */
    public List<LineaDistribucion> detalleDeDistribucion(String distribucionId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT s.nombre, l.monto FROM distribuciones_utilidad_lineas l
                     JOIN socios s ON s.id = l.socio_id WHERE l.distribucion_id = ?
                     """)) {
            ps.setString(1, distribucionId);
            List<LineaDistribucion> resultado = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Amounts are parsed from the text written by distribuir.
                    resultado.add(new LineaDistribucion(rs.getString("nombre"), Dinero.de(rs.getString("monto"))));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
