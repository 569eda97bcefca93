/*
 * Persists and reads accounting vouchers (comprobantes) and their lines (asientos) over a JDBC
 * Connection the caller supplies, never committing or closing it, so several calls can share one
 * transaction. A voucher is inserted as borrador with numbered lines. Later it is updated to
 * asentado with a correlative number, serie, timestamp and optional chain hash, or to
 * anulado_por_contraasiento, or it is deleted with its lines and attachments. Money columns go
 * through DineroJdbc with the caller's Dialecto. The hash-chain queries read back the hashes
 * stored by asentar, ordered by the asentado_en text it writes.
 */
package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.api.soporte.DineroJdbc;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Acceso a BD para comprobantes y asientos. Capa delgada
 * que solo hace queries; las operaciones de negocio (validar cuadre, rectificar por
 * contraasiento, etc.) las orquesta ComprobanteService.
 *
 * <p>Los importes monetarios se mapean mediante {@link DineroJdbc}. Cada linea de
 * tipo {@code LineaComprobanteInput} se inserta con su propia query.
 */
public final class ComprobanteRepository {

    /**
     * Inserta un comprobante en estado {@code borrador} con sus lineas asociadas.
     * Numero y serie quedan {@code null} hasta que el comprobante se asiente.
     */
    public String insertarBorrador(
        Connection conn,
        Dialecto dialecto,
        String entidadId,
        String ejercicioId,
        String periodoId,
        LocalDate fecha,
        String tipo,
        String concepto,
        String origenModulo,
        List<LineaComprobanteInput> lineas
    ) throws SQLException {
        // The id is generated here rather than by the database, so it can be bound into the header
        // insert and then reused as comprobante_id for every line; it is also the value returned
        // to the caller.
        var comprobanteId = UuidV7.generar().toString();
        try (var ps = conn.prepareStatement("""
                INSERT INTO comprobantes
                    (id, entidad_id, ejercicio_id, periodo_id, fecha, tipo, concepto, origen_modulo, estado)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'borrador')
                """)) {
            ps.setString(1, comprobanteId);
            ps.setString(2, entidadId);
            ps.setString(3, ejercicioId);
            ps.setString(4, periodoId);
            // The date is stored as LocalDate.toString() text, the ISO year-month-day form; mapear
            // reads back only the first ten characters of this column.
            ps.setString(5, fecha.toString());
            ps.setString(6, tipo);
            ps.setString(7, concepto);
            ps.setString(8, origenModulo);
            ps.executeUpdate();
        }
        // Lines are inserted after the header row over the same connection, so they reference an
        // existing comprobantes row; if a line insert throws, the header is already written and is
        // removed only when the caller's transaction rolls back.
        insertarLineas(conn, dialecto, comprobanteId, lineas);
        return comprobanteId;
    }

    /**
     * Writes one asientos row per input line, numbering them 1, 2, 3 and so on in list order; an
     * empty list inserts nothing and leaves a header with no lines.
     */
    private void insertarLineas(Connection conn, Dialecto dialecto, String comprobanteId,
            List<LineaComprobanteInput> lineas) throws SQLException {
        var linea = 1;
        for (var l : lineas) {
            // importe_moneda_base takes the debit when debito().esPositivo() holds and the credit
            // otherwise: a line with debit 100 and credit 0 stores 100, and one with debit 0 and
            // credit 40 stores 40, provided esPositivo is false for zero.
            var importeBase = l.debito().esPositivo() ? l.debito() : l.credito();
            // A new statement is prepared for every line and closed before the next iteration.
            try (var ps = conn.prepareStatement("""
                    INSERT INTO asientos
                        (id, comprobante_id, linea, cuenta_id, subcuenta_id, analisis_tipo, analisis_id,
                         debito, credito, importe_moneda_base)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, UuidV7.generar().toString());
                ps.setString(2, comprobanteId);
                // The post-increment binds the current number and advances the counter for the
                // next line.
                ps.setInt(3, linea++);
                ps.setString(4, l.cuentaId());
                ps.setString(5, l.subcuentaId());
                ps.setString(6, l.analisisTipo());
                ps.setString(7, l.analisisId());
                DineroJdbc.bind(ps, 8, l.debito(), dialecto);
                DineroJdbc.bind(ps, 9, l.credito(), dialecto);
                DineroJdbc.bind(ps, 10, importeBase, dialecto);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Inserta una linea adicional a un comprobante existente (borrador), con el
     * numero de linea siguiente.
     */
    public void agregarLinea(Connection conn, Dialecto dialecto, String comprobanteId,
            LineaComprobanteInput linea) throws SQLException {
        var siguienteNumero = contarLineas(conn, comprobanteId) + 1;
        // Same base-amount rule as insertarLineas: the debit when esPositivo holds, otherwise the
        // credit.
        var importeBase = linea.debito().esPositivo() ? linea.debito() : linea.credito();
        try (var ps = conn.prepareStatement("""
                INSERT INTO asientos
                    (id, comprobante_id, linea, cuenta_id, subcuenta_id, analisis_tipo, analisis_id,
                     debito, credito, importe_moneda_base)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, UuidV7.generar().toString());
            ps.setString(2, comprobanteId);
            ps.setInt(3, siguienteNumero);
            ps.setString(4, linea.cuentaId());
            ps.setString(5, linea.subcuentaId());
            ps.setString(6, linea.analisisTipo());
            ps.setString(7, linea.analisisId());
            DineroJdbc.bind(ps, 8, linea.debito(), dialecto);
            DineroJdbc.bind(ps, 9, linea.credito(), dialecto);
            DineroJdbc.bind(ps, 10, importeBase, dialecto);
            ps.executeUpdate();
        }
    }

    /**
     * COUNT(*) always returns one row, holding 0 when the voucher has no lines, so rs.next() here
     * always lands on a value.
     */
    private int contarLineas(Connection conn, String comprobanteId) throws SQLException {
        try (var ps = conn.prepareStatement("SELECT COUNT(*) FROM asientos WHERE comprobante_id = ?")) {
            ps.setString(1, comprobanteId);
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Registro plano de un comprobante tal como esta en BD.
     */
    public record ComprobanteRegistro(
        String id,
        String entidadId,
        String ejercicioId,
        String periodoId,
        Long numero,
        String serie,
        LocalDate fecha,
        String tipo,
        String concepto,
        String origenModulo,
        String estado,
        String comprobanteRectificadoId
    ) { }

    /**
     * Una linea de un comprobante con sus importes en {@link Dinero}.
     */
    public record LineaComprobanteRegistro(
        int linea,
        String cuentaId,
        String subcuentaId,
        Dinero debito,
        Dinero credito,
        String analisisTipo,
        String analisisId
    ) { }

    /**
     * Loads one voucher header by id, or empty when no row matches; its lines are loaded
     * separately with lineasDe.
     */
    public Optional<ComprobanteRegistro> buscar(Connection conn, Dialecto dialecto,
            String comprobanteId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id, entidad_id, ejercicio_id, periodo_id, numero, serie, fecha, tipo, concepto,
                       origen_modulo, estado, comprobante_rectificado_id
                FROM comprobantes WHERE id = ?
                """)) {
            ps.setString(1, comprobanteId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapear(rs));
            }
        }
    }

    /** Los borradores de un per&iacute;odo, los que impiden cerrarlo. */
    public List<ComprobanteRegistro> borradoresDe(Connection conn, String periodoId) throws SQLException {
        // Filled in fecha order by the query; an empty list means the period has no drafts.
        var resultado = new ArrayList<ComprobanteRegistro>();
        try (var ps = conn.prepareStatement("""
                SELECT id, entidad_id, ejercicio_id, periodo_id, numero, serie, fecha, tipo, concepto,
                       origen_modulo, estado, comprobante_rectificado_id
                FROM comprobantes WHERE periodo_id = ? AND estado = 'borrador' ORDER BY fecha
                """)) {
            ps.setString(1, periodoId);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(mapear(rs));
                }
            }
        }
        return resultado;
    }

    /**
     * Returns the voucher's lines ordered by line number, with debito and credito rebuilt through
     * DineroJdbc for the given dialect; importe_moneda_base is not read. An unknown id gives an
     * empty list, not an error.
     */
    public List<LineaComprobanteRegistro> lineasDe(Connection conn, Dialecto dialecto,
            String comprobanteId) throws SQLException {
        var resultado = new ArrayList<LineaComprobanteRegistro>();
        try (var ps = conn.prepareStatement("""
                SELECT linea, cuenta_id, subcuenta_id, debito, credito, analisis_tipo, analisis_id
                FROM asientos WHERE comprobante_id = ? ORDER BY linea
                """)) {
            ps.setString(1, comprobanteId);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new LineaComprobanteRegistro(
                        rs.getInt("linea"),
                        rs.getString("cuenta_id"),
                        rs.getString("subcuenta_id"),
                        DineroJdbc.leer(rs, "debito", dialecto),
                        DineroJdbc.leer(rs, "credito", dialecto),
                        rs.getString("analisis_tipo"),
                        rs.getString("analisis_id")
                    ));
                }
            }
        }
        return resultado;
    }

    /**
     * Builds a ComprobanteRegistro from the current row; buscar and borradoresDe both select the
     * same columns, which are read here by name.
     */
    private ComprobanteRegistro mapear(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so getObject is checked first to keep numero null for
        // drafts, which have no number until asentar sets one.
        Long numero = rs.getObject("numero") != null ? rs.getLong("numero") : null;
        // The fecha text is cut to its first ten characters, the ISO year-month-day part, so a
        // stored value with a time suffix still parses; a value shorter than ten characters
        // throws.
        return new ComprobanteRegistro(
            rs.getString("id"),
            rs.getString("entidad_id"),
            rs.getString("ejercicio_id"),
            rs.getString("periodo_id"),
            numero,
            rs.getString("serie"),
            LocalDate.parse(rs.getString("fecha").substring(0, 10)),
            rs.getString("tipo"),
            rs.getString("concepto"),
            rs.getString("origen_modulo"),
            rs.getString("estado"),
            rs.getString("comprobante_rectificado_id")
        );
    }

    /**
     * Siguiente numero correlativo para una serie dentro del ejercicio. Usa la
     * convencion "el siguiente es max(numero) + 1".
     */
    public long siguienteNumero(Connection conn, String entidadId, String ejercicioId,
            String serie) throws SQLException {
        // Two SQL texts are needed because serie = ? with a null parameter never matches in SQL;
        // the null serie uses IS NULL, so vouchers without a series keep their own counter.
        // Numbering is per entity, ejercicio and serie.
        var sql = serie == null
            ? "SELECT COALESCE(MAX(numero), 0) FROM comprobantes WHERE entidad_id = ? AND ejercicio_id = ? AND serie IS NULL"
            : "SELECT COALESCE(MAX(numero), 0) FROM comprobantes WHERE entidad_id = ? AND ejercicio_id = ? AND serie = ?";
        try (var ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            ps.setString(2, ejercicioId);
            if (serie != null) {
                ps.setString(3, serie);
            }
            try (var rs = ps.executeQuery()) {
                rs.next();
                // COALESCE turns an empty MAX into 0, so the first voucher of a series gets 1; if
                // the highest existing number is 7, the result is 8.
                return rs.getLong(1) + 1;
            }
        }
    }

    /**
     * Stores a null hash_cadena, so ultimoEslabon and cadenaCompleta skip the voucher.
     */
    public void asentar(Connection conn, String comprobanteId, long numero, String serie,
            String asentadoPor) throws SQLException {
        asentar(conn, comprobanteId, numero, serie, asentadoPor, null);
    }

    /**
     * Marca un comprobante como asentado, fijando numero, serie, el usuario que
     * asienta y, si se proporciona, el hash de la cadena.
     */
    public void asentar(Connection conn, String comprobanteId, long numero, String serie,
            String asentadoPor, String hashCadena) throws SQLException {
        // The update does not look at the current estado; callers must check first that the
        // voucher is a borrador.
        try (var ps = conn.prepareStatement("""
                UPDATE comprobantes
                SET estado = 'asentado', numero = ?, serie = ?, asentado_en = ?, asentado_por = ?, hash_cadena = ?
                WHERE id = ?
                """)) {
            ps.setLong(1, numero);
            ps.setString(2, serie);
            // The timestamp is ISO-8601 text in UTC with a fixed nine-digit fraction, which sorts
            // chronologically as a string; the ordering of the hash chain depends on this.
            var asentadoEn = new DateTimeFormatterBuilder().appendInstant(9).toFormatter().format(Instant.now());
            ps.setString(3, asentadoEn);
            ps.setString(4, asentadoPor);
            ps.setString(5, hashCadena);
            ps.setString(6, comprobanteId);
            ps.executeUpdate();
        }
    }

    /**
     * Devuelve el ultimo eslabon de la cadena de hash de la entidad. Si no hay
     * comprobantes asentados con hash, devuelve vacio.
     *
     * <p>Ordena por {@code asentado_en DESC}: el orden real de la cadena es el de
     * asentamiento.
     */
    public Optional<EslabonHash> ultimoEslabon(Connection conn, String entidadId) throws SQLException {
        // LIMIT 1 on the descending order returns the most recently settled voucher that has a
        // hash; the IS NOT NULL clause filters out those settled without one.
        try (var ps = conn.prepareStatement("""
                SELECT id, hash_cadena FROM comprobantes
                WHERE entidad_id = ? AND hash_cadena IS NOT NULL
                ORDER BY asentado_en DESC LIMIT 1
                """)) {
            ps.setString(1, entidadId);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new EslabonHash(rs.getString("id"), rs.getString("hash_cadena")));
            }
        }
    }

    /**
     * Devuelve todos los eslabones de la cadena de la entidad en orden de
     * ASENTAMIENTO. Los comprobantes sin hash no aparecen.
     */
    public List<EslabonHash> cadenaCompleta(Connection conn, String entidadId) throws SQLException {
        try (var ps = conn.prepareStatement("""
                SELECT id, hash_cadena FROM comprobantes
                WHERE entidad_id = ? AND hash_cadena IS NOT NULL
                ORDER BY asentado_en ASC
                """)) {
            ps.setString(1, entidadId);
            try (var rs = ps.executeQuery()) {
                // An entity with no hashed vouchers yields an empty list.
                var resultado = new ArrayList<EslabonHash>();
                while (rs.next()) {
                    resultado.add(new EslabonHash(rs.getString("id"), rs.getString("hash_cadena")));
                }
                return resultado;
            }
        }
    }

    /** Eslabon de la cadena: el id del comprobante y su hash_cadena. */
    public record EslabonHash(String comprobanteId, String hashCadena) { }

    /**
     * Changes only estado; number, serie and hash_cadena stay as asentar left them, so the
     * annulled voucher remains in the hash chain.
     */
    public void marcarAnuladoPorContraasiento(Connection conn, String comprobanteId) throws SQLException {
        try (var ps = conn.prepareStatement(
                "UPDATE comprobantes SET estado = 'anulado_por_contraasiento' WHERE id = ?")) {
            ps.setString(1, comprobanteId);
            ps.executeUpdate();
        }
    }

    /** Borra un comprobante con sus l&iacute;neas y adjuntos; el llamador comprueba que sea un borrador. */
    public void eliminar(Connection conn, String comprobanteId) throws SQLException {
        // Deletes attachments, then lines, then the header, so no comprobante_adjuntos or asientos
        // row is left pointing at a removed comprobantes row; an id with no rows deletes nothing.
        for (String sql : List.of("DELETE FROM comprobante_adjuntos WHERE comprobante_id = ?",
                "DELETE FROM asientos WHERE comprobante_id = ?", "DELETE FROM comprobantes WHERE id = ?")) {
            try (var ps = conn.prepareStatement(sql)) {
                ps.setString(1, comprobanteId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Sets comprobante_rectificado_id on the contraasiento row, pointing back to the original, and
     * leaves the original row untouched; the first id argument is the row that gets updated.
     */
    public void vincularRectificacion(Connection conn, String contraasientoId,
            String comprobanteOriginalId) throws SQLException {
        try (var ps = conn.prepareStatement(
                "UPDATE comprobantes SET comprobante_rectificado_id = ? WHERE id = ?")) {
            ps.setString(1, comprobanteOriginalId);
            ps.setString(2, contraasientoId);
            ps.executeUpdate();
        }
    }
}
