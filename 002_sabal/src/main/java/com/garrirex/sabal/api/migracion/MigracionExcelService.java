/*
 * Reads the first sheet of an uploaded workbook and turns its rows into database records. Opening
 * balances become one posted journal voucher, and customer and supplier rows become one record per
 * named row. Opening balances run in one manual transaction: each code is matched through the
 * caller's manual map first, then by account lookup. Any unmatched code rolls the whole import
 * back and returns the pending rows with suggestions instead. Every import that finishes,
 * including one left pending, writes a history row through guardarReporte on a separate
 * connection, and listarReportes reads that history back.
 */
package com.garrirex.sabal.api.migracion;

import com.garrirex.sabal.api.compras.CompraService;
import com.garrirex.sabal.api.contabilidad.ComprobanteRepository;
import com.garrirex.sabal.api.contabilidad.LineaComprobanteInput;
import com.garrirex.sabal.api.facturacion.ClienteRepository;
import com.garrirex.sabal.api.soporte.CuentaLookup;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Service: migración desde Excel (saldos iniciales, clientes, proveedores,
 *  reportes de migración).
 *
 *  <p>Tras cada ejecución, el service persiste un registro en
 *  {@code reportes_migracion}.
 */
public final class MigracionExcelService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Built here rather than injected; its methods receive the caller's connection, so they share
     * the import transaction.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    private final ClienteRepository clienteRepository = new ClienteRepository();
    /**
     * Built in each constructor from the same data source and dialect, so supplier inserts go
     * through that service rather than through a connection opened here.
     */
    private final CompraService compraService;

    public MigracionExcelService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        this.compraService = new CompraService(dataSource, dialecto);
    }

    /**
     * Defaults to SQLITE, which decides how the cuadro_a_la_primera flag is written and read back
     * in guardarReporte and listarReportes.
     */
    public MigracionExcelService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    // ---------- Saldos iniciales ----------

    public record CuentaPendiente(int fila, String codigoOrigen, String debito, String credito,
                                  List<CuentaLookup.SugerenciaCuenta> sugerencias) { }

    /**
     * comprobanteId is null whenever pendientesDeMapeoManual is non-empty; totalDebito is the
     * signed sum of column B over matched rows, so negative entries reduce it.
     */
    public record ResultadoSaldosIniciales(String comprobanteId, int filasProcesadas,
                                           int cuentasAutomaticas, int cuentasManuales,
                                           List<CuentaPendiente> pendientesDeMapeoManual,
                                           Dinero totalDebito) { }

    /**
     * Mirrors a reportes_migracion row without the entity id or the pending-detail JSON;
     * ejecutadoEn is the instant text written by guardarReporte.
     */
    public record ReporteMigracion(String id, String tipo, String ejecutadoEn, String ejecutadoPor,
                                   int filasProcesadas, int cuentasAutomaticas, int cuentasManuales,
                                   boolean cuadroALaPrimera, String comprobanteId) { }

    /** Migración de saldos iniciales. Una sola transacción: mapea cuentas por
     *  código, valida cuadre débito=crédito, crea un comprobante de apertura y
     *  lo asienta; o, si quedan cuentas sin mapear, no crea nada y devuelve el
     *  detalle para resolverlas.
     */
    public ResultadoSaldosIniciales importarSaldosIniciales(String entidadId, String ejercicioId, String periodoId,
                                                             byte[] contenidoXlsx, LocalDate fecha,
                                                             String importadoPor) {
        // Passes an empty map, so every code must be found by lookup and cuadroALaPrimera can only
        // be false if codes stay pending.
        return importarSaldosIniciales(entidadId, ejercicioId, periodoId, contenidoXlsx, fecha,
                importadoPor, Map.of());
    }

    /**
     * mapeoManual keys are origin codes exactly as textoDe returns them, and its values are used
     * directly as account ids without any lookup.
     */
    @SuppressWarnings("java:S3776") // SONAR S3776: procesamiento tabular con decisión binaria localizada
    public ResultadoSaldosIniciales importarSaldosIniciales(String entidadId, String ejercicioId, String periodoId,
                                                             byte[] contenidoXlsx, LocalDate fecha,
                                                             String importadoPor,
                                                             Map<String, String> mapeoManual) {
        // One connection serves the lookups, suggestions, voucher insert, numbering and posting,
        // so all of them see the same transaction.
        try (Connection conn = dataSource.getConnection()) {
            // With autocommit off, the draft insert and its posting become visible together on
            // commit, or not at all after any of the rollbacks below.
            conn.setAutoCommit(false);
            try {
                List<LineaComprobanteInput> lineas = new ArrayList<>();
                List<CuentaPendiente> pendientes = new ArrayList<>();
                Dinero totalDebito = Dinero.CERO;
                Dinero totalCredito = Dinero.CERO;
                int filas = 0;
                int cuentasAutomaticas = 0;
                int cuentasManuales = 0;
                // WorkbookFactory detects the workbook format from the bytes; only sheet index 0
                // is read, and a read failure surfaces as IllegalArgumentException, which the
                // outer catch rolls back.
                try (Workbook libro = WorkbookFactory.create(new ByteArrayInputStream(contenidoXlsx))) {
                    Sheet hoja = libro.getSheetAt(0);
                    for (Row fila : hoja) {
                        // Only rows present in the sheet are iterated, so fully empty rows never
                        // reach the checks below.
                        if (fila.getRowNum() == 0) {
                            continue; // encabezados
                        }
                        // A numeric code cell is truncated by textoDe, so 1105.0 and 1105.9 both
                        // become "1105".
                        String codigo = textoDe(fila.getCell(0));
                        if (codigo == null || codigo.isBlank()) {
                            continue;
                        }
                        // A negative amount (a contrary balance) is added to its column's total and
                        // becomes a line on the other side for its absolute value.
                        String debitoTexto = numeroDe(fila.getCell(1));
                        String creditoTexto = numeroDe(fila.getCell(2));
                        Dinero debito = Dinero.de(debitoTexto);
                        Dinero credito = Dinero.de(creditoTexto);
                        // A row with both amounts zero counts neither as processed nor as pending.
                        if (debito.esCero() && credito.esCero()) {
                            continue;
                        }
                        // Counted before mapping, so rows that end up pending are included in
                        // filas too.
                        filas++;
                        // The manual map wins over the lookup even when the code also exists in
                        // the chart of accounts.
                        String cuentaId = mapeoManual.get(codigo);
                        if (cuentaId != null) {
                            cuentasManuales++;
                        } else {
                            Optional<String> encontrada = CuentaLookup.porCodigo(conn, entidadId, codigo);
                            if (encontrada.isPresent()) {
                                cuentaId = encontrada.get();
                                cuentasAutomaticas++;
                            } else {
                                // La cuenta no se inventa: queda pendiente con sugerencias.
                                List<CuentaLookup.SugerenciaCuenta> sugerencias =
                                        CuentaLookup.sugerir(conn, entidadId, codigo);
                                // fila is the zero-based sheet index, so the first data row under
                                // the header is 1; the raw amount texts are kept for display.
                                pendientes.add(new CuentaPendiente(fila.getRowNum(), codigo,
                                        debitoTexto, creditoTexto, sugerencias));
                                // Skipping here keeps this row's amounts out of both the lines and
                                // the totals.
                                continue;
                            }
                        }
                        // Example: debit 1000 and credit -200 give two debit lines, 1000 and 200,
                        // while the totals move by +1000 and -200.
                        if (debito.esPositivo()) {
                            lineas.add(LineaComprobanteInput.debito(cuentaId, debito));
                        } else if (debito.esNegativo()) {
                            lineas.add(LineaComprobanteInput.credito(cuentaId, Dinero.CERO.menos(debito)));
                        }
                        if (credito.esPositivo()) {
                            lineas.add(LineaComprobanteInput.credito(cuentaId, credito));
                        } else if (credito.esNegativo()) {
                            lineas.add(LineaComprobanteInput.debito(cuentaId, Dinero.CERO.menos(credito)));
                        }
                        // Because the totals stay signed, totalDebito equal to totalCredito is the
                        // same as the generated debit lines equalling the credit lines.
                        totalDebito = totalDebito.mas(debito);
                        totalCredito = totalCredito.mas(credito);
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("No se pudo leer el archivo Excel: " + e.getMessage(), e);
                }
                // Also reached when every row was blank or zero; the exception goes through the
                // rollback below and no report is written.
                if (filas == 0) {
                    throw new IllegalArgumentException("El archivo no tiene filas con saldos que migrar.");
                }

                // Any manual mapping makes this false, even when the file balances.
                boolean cuadroALaPrimera = pendientes.isEmpty() && cuentasManuales == 0;
                String comprobanteId = null;
                // Pending codes are returned, not thrown: the rollback discards only this
                // transaction, and the report is still saved with the pending detail and a null
                // voucher id.
                if (!pendientes.isEmpty()) {
                    // Ningún mapeo se resuelve en silencio; se devuelve
                    // todo al usuario para que complete el mapeo manual.
                    conn.rollback();
                } else {
                    // No hay apertura si no cuadra.
                    if (!totalDebito.equals(totalCredito)) {
                        // Thrown inside the transaction, so the catch below rolls it back and no
                        // report row is written.
                        throw new IllegalStateException("Los saldos iniciales no cuadran: débito " + totalDebito
                                + " vs crédito " + totalCredito + ". Corrija el archivo antes de migrar.");
                    }
                    // Un comprobante de apertura, asentado.
                    comprobanteId = comprobantes.insertarBorrador(conn, dialecto, entidadId, ejercicioId, periodoId,
                            fecha, "apertura", "Saldos iniciales (migración desde Excel)",
                            "migracion", lineas);
                    // The number is taken inside the open transaction, so a later failure rolls it
                    // back with the voucher.
                    long numero = comprobantes.siguienteNumero(conn, entidadId, ejercicioId, null);
                    comprobantes.asentar(conn, comprobanteId, numero, null, importadoPor);
                    conn.commit();
                }
                // Runs after the commit or rollback above and opens its own connection, so it is
                // not part of the import transaction.
                guardarReporte(entidadId, "saldos_iniciales", importadoPor,
                        filas, cuentasAutomaticas, cuentasManuales, cuadroALaPrimera, comprobanteId, pendientes);
                return new ResultadoSaldosIniciales(comprobanteId, filas, cuentasAutomaticas,
                        cuentasManuales, pendientes, totalDebito);
            } catch (RuntimeException | java.sql.SQLException e) {
                conn.rollback();
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (java.sql.SQLException e) {
            // Catches SQL errors from opening the connection, switching autocommit or the rollback
            // itself.
            throw new RuntimeException("No se pudo migrar los saldos iniciales: " + e.getMessage(), e);
        }
    }

    // ---------- Plantillas estructurales ----------

    /** Clientes desde Excel. Estructura fija: fila 1 es encabezado y las
     *  columnas son nombre, nit, esJuridica. Se crea un registro por cada fila
     *  con nombre.
     */
    public int importarClientes(String entidadId, byte[] contenidoXlsx) {
        // Autocommit is not touched and no commit or rollback is issued here, so each insert
        // follows the connection's default mode.
        try (Connection conn = dataSource.getConnection()) {
            int filas = 0;
            try (Workbook libro = WorkbookFactory.create(new ByteArrayInputStream(contenidoXlsx))) {
                Sheet hoja = libro.getSheetAt(0);
                for (Row fila : hoja) {
                    if (fila.getRowNum() == 0) {
                        continue; // encabezados
                    }
                    String nombre = textoDe(fila.getCell(0));
                    if (nombre == null || nombre.isBlank()) {
                        continue;
                    }
                    // A numeric NIT cell loses any decimals through textoDe; a missing cell passes
                    // null.
                    String nit = textoDe(fila.getCell(1));
                    // Only the text "true" in any case, or a boolean TRUE cell, marks a legal
                    // person; a numeric 1 becomes "1" and counts as false.
                    boolean esPersonaJuridica = "true".equalsIgnoreCase(textoDe(fila.getCell(2)));
                    clienteRepository.crear(conn, entidadId, nombre, nit, esPersonaJuridica);
                    filas++;
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("No se pudo leer el archivo Excel: " + e.getMessage(), e);
            }
            // Every created row is recorded as automatic, with no user, no manual mappings and the
            // flag set to true.
            guardarReporte(entidadId, "clientes", null, filas, filas, 0, true, null, List.of());
            return filas;
        } catch (java.sql.SQLException e) {
            throw new RuntimeException("No se pudo migrar los clientes: " + e.getMessage(), e);
        }
    }

    /** Proveedores desde Excel. Misma estructura fija que clientes: nombre,
     *  nit, subcuenta. Delega a {@link CompraService#crearProveedor}; sin
     *  subcuenta se usa 0020.
     */
    public int importarProveedores(String entidadId, byte[] contenidoXlsx) {
        // No connection is opened here; each row is created through compraService.
        int filas = 0;
        try (Workbook libro = WorkbookFactory.create(new ByteArrayInputStream(contenidoXlsx))) {
            Sheet hoja = libro.getSheetAt(0);
            for (Row fila : hoja) {
                if (fila.getRowNum() == 0) {
                    continue; // encabezados
                }
                String nombre = textoDe(fila.getCell(0));
                if (nombre == null || nombre.isBlank()) {
                    continue;
                }
                String nit = textoDe(fila.getCell(1));
                String subcuenta = textoDe(fila.getCell(2));
                compraService.crearProveedor(entidadId, nombre, nit,
                        subcuenta == null || subcuenta.isBlank() ? "0020" : subcuenta);
                filas++;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("No se pudo leer el archivo Excel: " + e.getMessage(), e);
        }
        guardarReporte(entidadId, "proveedores", null,
                filas, filas, 0, true, null, List.of());
        return filas;
    }

    // ---------- Reportes de migración ----------

    private void guardarReporte(String entidadId, String tipo, String ejecutadoPor,
                                int filas, int automaticas, int manuales, boolean cuadroALaPrimera,
                                String comprobanteId, List<CuentaPendiente> pendientes) {
        // This connection is separate from any import connection, and the statement runs in its
        // default commit mode.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO reportes_migracion
                  (id, entidad_id, tipo, ejecutado_en, ejecutado_por, filas_procesadas,
                   cuentas_automaticas, cuentas_manuales, cuadro_a_la_primera, comprobante_id, detalle_pendientes_json)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, UuidV7.generar().toString());
            ps.setString(2, entidadId);
            ps.setString(3, tipo);
            // Stored as the Instant text form, not as a database timestamp type.
            ps.setString(4, Instant.now().toString());
            ps.setString(5, ejecutadoPor);
            ps.setInt(6, filas);
            ps.setInt(7, automaticas);
            ps.setInt(8, manuales);
            // Under SQLite the flag is stored as 1 or 0; other dialects bind a real boolean.
            // listarReportes decodes it the same way.
            if (dialecto == Dialecto.SQLITE) {
                ps.setInt(9, cuadroALaPrimera ? 1 : 0);
            } else {
                ps.setBoolean(9, cuadroALaPrimera);
            }
            ps.setString(10, comprobanteId);
            // Null when there are no pending codes, so clients and suppliers leave the column
            // empty.
            ps.setString(11, serializarPendientes(pendientes));
            ps.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw new RuntimeException("No se pudo guardar el reporte de migración: " + e.getMessage(), e);
        }
    }

    /**
     * Returns an empty list when the entity has no history; the pending-detail JSON is not read
     * back.
     */
    public List<ReporteMigracion> listarReportes(String entidadId) {
        List<ReporteMigracion> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, tipo, ejecutado_en, ejecutado_por, filas_procesadas, cuentas_automaticas,
                            cuentas_manuales, cuadro_a_la_primera, comprobante_id
                     FROM reportes_migracion WHERE entidad_id = ? ORDER BY ejecutado_en DESC
                     """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new ReporteMigracion(
                            rs.getString("id"),
                            rs.getString("tipo"),
                            rs.getString("ejecutado_en"),
                            rs.getString("ejecutado_por"),
                            rs.getInt("filas_procesadas"),
                            rs.getInt("cuentas_automaticas"),
                            rs.getInt("cuentas_manuales"),
                            dialecto == Dialecto.SQLITE
                                    ? rs.getInt("cuadro_a_la_primera") == 1
                                    : rs.getBoolean("cuadro_a_la_primera"),
                            rs.getString("comprobante_id")));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new RuntimeException("No se pudo consultar el historial de migraciones: " + e.getMessage(), e);
        }
        return resultado;
    }

    /** JSON mínimo de las pendientes de la migración: fila, código de origen
     *  y sugerencias.
     */
    private String serializarPendientes(List<CuentaPendiente> pendientes) {
        // Returns null instead of "[]" so the column stays NULL when nothing is pending.
        if (pendientes.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < pendientes.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            CuentaPendiente p = pendientes.get(i);
            // Produces, for example,
            // [{"fila":3,"codigoOrigen":"1105","sugerencias":[{"codigo":"110505","nombre":"X"}]}];
            // the amount texts are not included.
            sb.append("{\"fila\":").append(p.fila())
                    .append(",\"codigoOrigen\":\"").append(escapar(p.codigoOrigen())).append("\"")
                    .append(",\"sugerencias\":[");
            for (int j = 0; j < p.sugerencias().size(); j++) {
                if (j > 0) {
                    sb.append(",");
                }
                CuentaLookup.SugerenciaCuenta s = p.sugerencias().get(j);
                sb.append("{\"codigo\":\"").append(escapar(s.codigo()))
                        .append("\",\"nombre\":\"").append(escapar(s.nombre())).append("\"}");
            }
            sb.append("]}");
        }
        sb.append("]");
        return sb.toString();
    }

    private String escapar(String s) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; null becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ---------- Lectura de celdas ----------

    private String textoDe(Cell celda) {
        if (celda == null) {
            return null;
        }
        // Strings are trimmed; a numeric cell is cast to long, so 12.9 gives "12"; booleans give
        // "true" or "false"; formula, blank and error cells give null, as if the cell were empty.
        return switch (celda.getCellType()) {
            case STRING -> celda.getStringCellValue().trim();
            case NUMERIC -> String.valueOf((long) celda.getNumericCellValue());
            case BOOLEAN -> String.valueOf(celda.getBooleanCellValue());
            default -> null;
        };
    }

    private String numeroDe(Cell celda) {
        if (celda == null) {
            return "0";
        }
        return switch (celda.getCellType()) {
            // BigDecimal.valueOf keeps the double's shortest decimal form and toPlainString avoids
            // exponents, so 1.0E7 becomes "10000000" and 1234.5 stays "1234.5". Non-blank text
            // passes through trimmed for Dinero.de to parse, and formula or other cells count as
            // zero.
            case NUMERIC -> BigDecimal.valueOf(celda.getNumericCellValue()).toPlainString();
            case STRING -> celda.getStringCellValue().isBlank() ? "0" : celda.getStringCellValue().trim();
            default -> "0";
        };
    }
}
