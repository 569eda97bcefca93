/*
 * Validates and stores statement templates (talones) as a header in talones plus ordered rows in
 * talon_filas, then evaluates them against posted journal lines to produce proformas stored in
 * talon_proformas and talon_proforma_lineas. crear is the only write path for templates:
 * importarCsv parses text into FilaInput records and hands them to crear, so CSV input and direct
 * input pass the same validation. calcularProforma reads rows by orden and feeds each computed
 * value into a map that later formula rows read through TalonExpresion. It then saves the result
 * with guardar on the same connection. listarProformas and the CSV, XML and text exporters only
 * read stored data or an in-memory Proforma.
 */
package com.garrirex.sabal.api.reportes;

import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Talones: modelos de estado propios de la entidad, fila a fila. Una fila de tipo {@code cuentas}
 * suma el saldo (débito menos crédito, por su signo) de las cuentas o rangos que lista; una de tipo
 * {@code formula} combina filas anteriores ({@code F1+F2}, ver {@link TalonExpresion}); una de tipo
 * {@code titulo} solo rotula. Cada cálculo queda guardado como proforma, exportable en XML y texto;
 * la definición del talón se exporta e importa en CSV separado por punto y coma.
 */
public final class TalonService {

    /**
     * One template row, either as entered or as read back from talon_filas; rows created through
     * crear always have signo stored as -1 or 1.
     */
    public record FilaInput(String codigoFila, int orden, String etiqueta, String tipo, String cuentas,
                            String formula, int signo) {}

    public record TalonInput(String entidadId, String numero, String titulo, String clasificacion,
                             List<FilaInput> filas) {}

    /**
     * valor is null for titulo rows, and the exporters and guardar keep that null as an absent
     * value rather than turning it into zero.
     */
    public record LineaProforma(String codigoFila, int orden, String etiqueta, BigDecimal valor) {}

    /**
     * numero and titulo are filled from the current talon header at calculation or listing time,
     * since talon_proformas does not store them.
     */
    public record Proforma(String id, String talonId, String numero, String titulo, String ejercicioId,
                           String calculadoEn, List<LineaProforma> lineas) {}

    private static final Set<String> TIPOS = Set.of("cuentas", "formula", "titulo");
    /**
     * Column order shared by exportarCsv and importarCsv; importarCsv skips a first line equal to
     * it, ignoring case, and requires exactly seven fields on every other line.
     */
    private static final String ENCABEZADO_CSV = "codigo_fila;orden;etiqueta;tipo;cuentas;formula;signo";

    private final DataSource dataSource;

    public TalonService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
    }

    /**
     * Validates every row before opening a connection, so invalid input never reaches the
     * database. It then inserts the header and the rows in one transaction and returns the new
     * talon id.
     */
    public String crear(TalonInput t) {
        if (t.numero() == null || t.numero().isBlank() || t.filas() == null || t.filas().isEmpty()) {
            throw new IllegalArgumentException("El talón necesita un número y al menos una fila.");
        }
        // Sorts a copy by orden so validation sees rows in evaluation order; List.sort is stable,
        // so rows with equal orden keep their input order.
        List<FilaInput> filas = new ArrayList<>(t.filas());
        filas.sort(Comparator.comparingInt(FilaInput::orden));
        Set<String> anteriores = new HashSet<>();
        for (FilaInput f : filas) {
            // Codes must match F plus digits exactly (F1 and F20 pass, f1 and F1a do not) and be
            // unique; a duplicate is caught on its second occurrence, because codes are recorded
            // only after they pass.
            if (f.codigoFila() == null || !f.codigoFila().matches("F\\d+") || anteriores.contains(f.codigoFila())) {
                throw new IllegalArgumentException("Código de fila inválido o repetido: " + f.codigoFila()
                        + " (debe ser F seguido de dígitos, único en el talón).");
            }
            if (!TIPOS.contains(f.tipo())) {
                throw new IllegalArgumentException("Tipo de fila desconocido: " + f.tipo() + " (use " + TIPOS + ").");
            }
            if ("formula".equals(f.tipo())) {
                if (f.formula() == null || f.formula().isBlank()) {
                    throw new IllegalArgumentException("La fila " + f.codigoFila() + " es de fórmula y no tiene fórmula.");
                }
                // validarReferencias receives only the codes of rows with lower orden, because the
                // current code is added at the end of the loop.
                TalonExpresion.validarReferencias(f.formula(), anteriores);
            }
            // A cuentas row needs at least one parseable range: "abc" or "," yields none and is
            // rejected, while "101, x" passes with only 101.
            if ("cuentas".equals(f.tipo()) && rangos(f.cuentas()).isEmpty()) {
                throw new IllegalArgumentException("La fila " + f.codigoFila() + " no indica cuentas válidas.");
            }
            anteriores.add(f.codigoFila());
        }
        String id = UuidV7.generar().toString();
        try (Connection conn = dataSource.getConnection()) {
            // Header and rows commit together, and any failure rolls back both, so a talon is
            // never left stored without its rows.
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO talones "
                        + "(id, entidad_id, numero, titulo, clasificacion, creado_en) VALUES (?, ?, ?, ?, ?, ?)")) {
                    ps.setString(1, id);
                    ps.setString(2, t.entidadId());
                    ps.setString(3, t.numero());
                    ps.setString(4, t.titulo());
                    ps.setString(5, t.clasificacion());
                    ps.setString(6, Instant.now().toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO talon_filas (id, talon_id, codigo_fila, "
                        + "orden, etiqueta, tipo, cuentas, formula, signo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (FilaInput f : filas) {
                        ps.setString(1, UuidV7.generar().toString());
                        ps.setString(2, id);
                        ps.setString(3, f.codigoFila());
                        ps.setInt(4, f.orden());
                        ps.setString(5, f.etiqueta());
                        ps.setString(6, f.tipo());
                        ps.setString(7, f.cuentas());
                        ps.setString(8, f.formula());
                        // Any negative signo is stored as -1 and zero or positive as 1, so
                        // calcularProforma multiplies by ±1 for rows created here.
                        ps.setInt(9, f.signo() < 0 ? -1 : 1);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                conn.commit();
                return id;
            } catch (SQLException | RuntimeException e) {
                // RuntimeException is rolled back as well; a rethrown SQLException then reaches
                // the outer catch and is wrapped, while a RuntimeException passes through
                // unchanged.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el talón: " + e.getMessage(), e);
        }
    }

    /** Calcula el talón sobre los comprobantes asentados del ejercicio y guarda la proforma. */
    public Proforma calcularProforma(String talonId, String entidadId, String ejercicioId) {
        // Rows arrive ordered by orden, so every formula sees in valores the values of the rows
        // above it.
        try (Connection conn = dataSource.getConnection()) {
            String[] cabecera = cabecera(conn, talonId);
            // cabecera[2] is entidad_id; the check stops a caller from calculating a talon that
            // belongs to another entity.
            if (!cabecera[2].equals(entidadId)) {
                throw new IllegalArgumentException("El talón " + talonId + " no pertenece a esa entidad.");
            }
            Map<String, BigDecimal> valores = new HashMap<>();
            List<LineaProforma> lineas = new ArrayList<>();
            for (FilaInput f : filas(conn, talonId)) {
                BigDecimal valor = switch (f.tipo()) {
                    // Example: debits of 1000 and credits of 250 in the listed ranges give 750.00;
                    // with signo -1 the row value is -750.00.
                    case "cuentas" -> saldo(conn, entidadId, ejercicioId, f.cuentas())
                            .multiply(BigDecimal.valueOf(f.signo()));
                    // Formula results are rounded to two decimals HALF_UP, matching the cent scale
                    // of cuentas rows; for example, 10.005 becomes 10.01.
                    case "formula" -> TalonExpresion.evaluar(f.formula(), valores).setScale(2, RoundingMode.HALF_UP);
                    // titulo rows get a null value but still produce a line, which keeps the
                    // proforma aligned with the template.
                    default -> null;
                };
                // Only non-null values enter valores, so a formula that names a titulo row finds
                // no entry for it.
                if (valor != null) {
                    valores.put(f.codigoFila(), valor);
                }
                lineas.add(new LineaProforma(f.codigoFila(), f.orden(), f.etiqueta(), valor));
            }
            Proforma proforma = new Proforma(UuidV7.generar().toString(), talonId, cabecera[0], cabecera[1],
                    ejercicioId, Instant.now().toString(), lineas);
            // guardar uses this same connection and switches it to manual commit for its own
            // transaction.
            guardar(conn, proforma);
            return proforma;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo calcular el talón: " + e.getMessage(), e);
        }
    }

    /**
     * Works in two passes: first the proforma headers, newest first by calculado_en, then one
     * reused statement per proforma that fills its lines in orden. The line lists are mutable
     * ArrayLists, so they can be filled after each record is built.
     */
    public List<Proforma> listarProformas(String talonId) {
        try (Connection conn = dataSource.getConnection()) {
            String[] cabecera = cabecera(conn, talonId);
            List<Proforma> resultado = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT id, ejercicio_id, calculado_en FROM talon_proformas "
                    + "WHERE talon_id = ? ORDER BY calculado_en DESC")) {
                ps.setString(1, talonId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        resultado.add(new Proforma(rs.getString(1), talonId, cabecera[0], cabecera[1],
                                rs.getString(2), rs.getString(3), new ArrayList<>()));
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT codigo_fila, orden, etiqueta, valor "
                    + "FROM talon_proforma_lineas WHERE proforma_id = ? ORDER BY orden")) {
                for (Proforma p : resultado) {
                    ps.setString(1, p.id());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // valor is read as text and parsed with BigDecimal, mirroring guardar,
                            // which writes it with toPlainString; a null value stays null.
                            String valor = rs.getString(4);
                            p.lineas().add(new LineaProforma(rs.getString(1), rs.getInt(2), rs.getString(3),
                                    valor == null ? null : new BigDecimal(valor)));
                        }
                    }
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar las proformas: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the XML by hand: text values go through xml() for escaping, and numbers are written
     * with toPlainString so no exponent notation appears. A line without a value gets no valor
     * element.
     */
    public String exportarProformaXml(Proforma p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<proforma id=\"").append(xml(p.id())).append("\" talon=\"").append(xml(p.numero()))
                .append("\" ejercicio=\"").append(xml(p.ejercicioId())).append("\" calculadoEn=\"")
                .append(xml(p.calculadoEn())).append("\">\n  <titulo>").append(xml(p.titulo())).append("</titulo>\n");
        for (LineaProforma l : p.lineas()) {
            sb.append("  <fila codigo=\"").append(xml(l.codigoFila())).append("\" orden=\"").append(l.orden())
                    .append("\"><etiqueta>").append(xml(l.etiqueta())).append("</etiqueta>");
            if (l.valor() != null) {
                sb.append("<valor>").append(l.valor().toPlainString()).append("</valor>");
            }
            sb.append("</fila>\n");
        }
        return sb.append("</proforma>\n").toString();
    }

    public String exportarProformaTexto(Proforma p) {
        StringBuilder sb = new StringBuilder();
        sb.append("Talón ").append(p.numero()).append(" — ").append(p.titulo() == null ? "" : p.titulo()).append('\n');
        sb.append("Calculado: ").append(p.calculadoEn()).append('\n');
        for (LineaProforma l : p.lineas()) {
            String valor = l.valor() == null ? "" : l.valor().toPlainString();
            // Fixed widths: the code is left-aligned in 6 columns, the label in 50 and the value
            // right-aligned in 18. Longer texts are not cut and push the following columns right.
            sb.append(String.format("%-6s %-50s %18s%n", l.codigoFila(), l.etiqueta() == null ? "" : l.etiqueta(), valor));
        }
        return sb.toString();
    }

    public String exportarCsv(String talonId) {
        try (Connection conn = dataSource.getConnection()) {
            // Called only so that an unknown id throws IllegalArgumentException; the result itself
            // is not used.
            cabecera(conn, talonId);
            StringBuilder sb = new StringBuilder(ENCABEZADO_CSV).append('\n');
            for (FilaInput f : filas(conn, talonId)) {
                sb.append(String.join(";", csv(f.codigoFila()), String.valueOf(f.orden()), csv(f.etiqueta()),
                        csv(f.tipo()), csv(f.cuentas()), csv(f.formula()), String.valueOf(f.signo()))).append('\n');
            }
            return sb.toString();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo exportar el talón: " + e.getMessage(), e);
        }
    }

    /**
     * Splits on any line break, skips blank lines and a header on the first line, and parses each
     * line with campos. Empty cuentas and formula become null, and an empty signo defaults to 1.
     * Error line numbers count from 1, skipped lines included. The rows then go through crear, so
     * all its validation applies.
     */
    public String importarCsv(String entidadId, String numero, String titulo, String clasificacion, String csv) {
        List<FilaInput> filas = new ArrayList<>();
        String[] renglones = csv == null ? new String[0] : csv.split("\\R");
        for (int i = 0; i < renglones.length; i++) {
            String renglon = renglones[i];
            if (renglon.isBlank() || (i == 0 && renglon.strip().equalsIgnoreCase(ENCABEZADO_CSV))) {
                continue;
            }
            List<String> c = campos(renglon);
            if (c.size() != 7) {
                throw new IllegalArgumentException("Renglón " + (i + 1) + " del CSV: se esperaban 7 campos ("
                        + ENCABEZADO_CSV + ").");
            }
            try {
                // orden and signo are stripped before parsing, so " 3 " is accepted; codigoFila
                // and tipo are not stripped, so " F1" fails crear's check.
                filas.add(new FilaInput(c.get(0), Integer.parseInt(c.get(1).strip()), c.get(2), c.get(3),
                        vacioANulo(c.get(4)), vacioANulo(c.get(5)),
                        c.get(6).isBlank() ? 1 : Integer.parseInt(c.get(6).strip())));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Renglón " + (i + 1) + " del CSV: orden o signo no numérico.");
            }
        }
        return crear(new TalonInput(entidadId, numero, titulo, clasificacion, filas));
    }

    /**
     * Returns numero, titulo and entidad_id at indexes 0, 1 and 2. An unknown id throws
     * IllegalArgumentException, which is not caught by the callers' SQLException handlers.
     */
    private String[] cabecera(Connection conn, String talonId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT numero, titulo, entidad_id FROM talones WHERE id = ?")) {
            ps.setString(1, talonId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No existe el talón " + talonId);
                }
                return new String[]{rs.getString(1), rs.getString(2), rs.getString(3)};
            }
        }
    }

    private List<FilaInput> filas(Connection conn, String talonId) throws SQLException {
        List<FilaInput> filas = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT codigo_fila, orden, etiqueta, tipo, cuentas, formula, "
                + "signo FROM talon_filas WHERE talon_id = ? ORDER BY orden")) {
            ps.setString(1, talonId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    filas.add(new FilaInput(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4),
                            rs.getString(5), rs.getString(6), rs.getInt(7)));
                }
            }
        }
        return filas;
    }

    /** Débito menos crédito asentado en el ejercicio, en las cuentas cuyo rango cae en los listados. */
    private BigDecimal saldo(Connection conn, String entidadId, String ejercicioId, String cuentas) throws SQLException {
        // Accumulates in Dinero so each step stays at cents; null or unparseable cuentas runs no
        // query and returns 0.00.
        Dinero saldo = Dinero.CERO;
        // Draft comprobantes are excluded. Each account is matched by its rango_desde alone, cast
        // to integer, against both ends of a range, and the statement runs once per range.
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT a.debito, a.credito FROM asientos a
                JOIN comprobantes co ON co.id = a.comprobante_id JOIN cuentas c ON c.id = a.cuenta_id
                WHERE co.entidad_id = ? AND co.ejercicio_id = ? AND co.estado <> 'borrador'
                  AND CAST(c.rango_desde AS INTEGER) >= ? AND CAST(c.rango_desde AS INTEGER) <= ?
                """)) {
            for (int[] rango : rangos(cuentas)) {
                ps.setString(1, entidadId);
                ps.setString(2, ejercicioId);
                ps.setInt(3, rango[0]);
                ps.setInt(4, rango[1]);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A null or blank debito or credito reads as zero through Dinero.de.
                        saldo = saldo.mas(Dinero.de(rs.getString(1))).menos(Dinero.de(rs.getString(2)));
                    }
                }
            }
        }
        return saldo.comoBigDecimal();
    }

    /** "101-108, 194" → [[101,108],[194,194]]; lo que no es un código o rango numérico se descarta. */
    private static List<int[]> rangos(String cuentas) {
        List<int[]> rangos = new ArrayList<>();
        if (cuentas == null) {
            return rangos;
        }
        // Parts are split on commas or vertical bars, then on '-': "101-108|194" gives [101,108]
        // and [194,194]. "5-6-7" uses only 5 and 6, and "-5" fails to parse its empty start, so it
        // is dropped.
        for (String parte : cuentas.split("[,|]")) {
            String[] limites = parte.strip().split("-");
            try {
                int desde = Integer.parseInt(limites[0].strip());
                int hasta = limites.length > 1 ? Integer.parseInt(limites[1].strip()) : desde;
                rangos.add(new int[]{desde, hasta});
            } catch (NumberFormatException e) {
                // parte vacía o no numérica
            }
        }
        return rangos;
    }

    /**
     * Writes the proforma header and all of its lines in one transaction; on any failure both are
     * rolled back and the exception is rethrown.
     */
    private void guardar(Connection conn, Proforma p) throws SQLException {
        conn.setAutoCommit(false);
        try {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO talon_proformas "
                    + "(id, talon_id, ejercicio_id, calculado_en) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, p.id());
                ps.setString(2, p.talonId());
                ps.setString(3, p.ejercicioId());
                ps.setString(4, p.calculadoEn());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO talon_proforma_lineas "
                    + "(id, proforma_id, codigo_fila, orden, etiqueta, valor) VALUES (?, ?, ?, ?, ?, ?)")) {
                for (LineaProforma l : p.lineas()) {
                    ps.setString(1, UuidV7.generar().toString());
                    ps.setString(2, p.id());
                    ps.setString(3, l.codigoFila());
                    ps.setInt(4, l.orden());
                    ps.setString(5, l.etiqueta());
                    // Stored as plain decimal text so that listarProformas can parse it back with
                    // the same value and scale.
                    ps.setString(6, l.valor() == null ? null : l.valor().toPlainString());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            conn.commit();
        } catch (SQLException | RuntimeException e) {
            conn.rollback();
            throw e;
        }
    }

    private static String xml(String s) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time; null becomes an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String csv(String s) {
        if (s == null) {
            return "";
        }
        // Quotes only when the value contains ';' or a double quote, doubling any inner quotes:
        // a;b becomes "a;b" and say "x" becomes "say ""x""".
        return s.contains(";") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private static String vacioANulo(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /**
     * Splits on ';' outside double quotes; inside quotes, a doubled quote stands for one quote and
     * a single quote ends the quoted part. Example: a;"b;c";"d""e" gives [a, b;c, d"e].
     */
    private static List<String> campos(String renglon) {
        List<String> campos = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        boolean entreComillas = false;
        for (int i = 0; i < renglon.length(); i++) {
            char ch = renglon.charAt(i);
            if (entreComillas) {
                if (ch == '"' && i + 1 < renglon.length() && renglon.charAt(i + 1) == '"') {
                    actual.append('"');
                    i++;
                } else if (ch == '"') {
                    entreComillas = false;
                } else {
                    actual.append(ch);
                }
            } else if (ch == '"') {
                entreComillas = true;
            } else if (ch == ';') {
                campos.add(actual.toString());
                actual.setLength(0);
            } else {
                actual.append(ch);
            }
        }
        // Adds the last field, which has no ';' after it; a trailing ';' therefore yields an empty
        // final field.
        campos.add(actual.toString());
        return campos;
    }
}
