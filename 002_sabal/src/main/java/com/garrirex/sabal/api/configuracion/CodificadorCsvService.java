/*
 * Moves rows of per-entity master tables (clientes, proveedores, centros_costo) between the
 * database and CSV text. A fixed map of profiles gives the table, the exchanged columns and the
 * required columns, and both exportar and importar resolve the profile by key and build SQL text
 * from its names, binding only the entity id and the cell values. Export writes id plus the
 * profile columns, quoting cells through celda. Import decodes the bytes as UTF-8, splits every
 * line with partirLinea, pairs values with headers by position, and inserts each valid row under a
 * fresh UuidV7 id, collecting errors per row instead of stopping.
 */
package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * CSV por entidad en clientes, proveedores y centros de costo (exportar e importar).
 *
 * <p>Mecanismo genérico: cada "codificador" (clientes, proveedores, centros_costo) es un perfil
 * (tabla, columnas, columnas obligatorias). Exportar vuelca todas las filas de la entidad;
 * importar agrega filas nuevas (no hace upsert contra registros existentes).
 *
 * <p>Parser de CSV hecho a mano: separador coma, comillas dobles para campos con coma o
 * comillas (comillas dobles escapadas duplicándolas), primera línea = encabezados.
 */
public final class CodificadorCsvService {

    private final DataSource dataSource;

    public CodificadorCsvService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The table and column names are concatenated into SQL, and they only ever come from the
     * constants in PERFILES. Caller-supplied keys select a profile but never become SQL text
     * themselves, because perfilDe rejects any unknown key.
     */
    private record Perfil(String tabla, List<String> columnas, List<String> columnasObligatorias) {
    }

    /**
     * Each column list sets both the column order of the export and the binding order of the
     * import insert. Map.of yields an immutable map.
     */
    private static final Map<String, Perfil> PERFILES = Map.of(
        "clientes", new Perfil("clientes", List.of("nombre", "nit", "es_persona_juridica", "activo"), List.of("nombre")),
        "proveedores", new Perfil("proveedores", List.of("nombre", "nit", "subcuenta_obligatoria", "activo"), List.of("nombre")),
        "centros_costo", new Perfil("centros_costo", List.of("codigo", "nombre", "activo"), List.of("codigo", "nombre"))
    );

    /**
     * Returns the key set of the immutable PERFILES map. Map.of gives no defined iteration order,
     * so callers should not rely on the order of the names.
     */
    public Set<String> codificadoresDisponibles() {
        return PERFILES.keySet();
    }

    /**
     * The header is "id," followed by the profile columns; for centros_costo that is
     * "id,codigo,nombre,activo". Rows are sorted by nombre, every value is read with getString,
     * and a SQL null becomes an empty cell.
     */
    public String exportar(String codificador, String entidadId) {
        Perfil perfil = perfilDe(codificador);
        String columnasSql = String.join(", ", perfil.columnas());
        StringBuilder csv = new StringBuilder();
        csv.append("id,").append(String.join(",", perfil.columnas())).append("\n");
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT id, " + columnasSql + " FROM " + perfil.tabla() + " WHERE entidad_id = ? ORDER BY nombre")) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<String> valores = new ArrayList<>();
                    // The exported id is never read back by importar, which always generates a new
                    // id, so reimporting an export adds copies rather than updating rows.
                    valores.add(celda(rs.getString("id")));
                    for (String columna : perfil.columnas()) {
                        valores.add(celda(rs.getString(columna)));
                    }
                    csv.append(String.join(",", valores)).append("\n");
                }
            }
            return csv.toString();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo exportar " + codificador + ": " + e.getMessage(), e);
        }
    }

    /**
     * Resultado de una importación: cuántas filas se agregaron y qué filas fallaron (con motivo),
     * sin que una fila con error impida importar el resto del archivo.
     */
    public record ResultadoImportacion(int filasInsertadas, List<String> errores) {
    }

    /**
     * Works in two phases: the whole CSV is parsed into maps in memory, then the rows are
     * inserted. Empty content raises IllegalArgumentException, and a file with only headers gives
     * zero inserts and no errors.
     */
    public ResultadoImportacion importar(String codificador, String entidadId, byte[] contenidoCsv) {
        Perfil perfil = perfilDe(codificador);
        List<Map<String, String>> filas = new ArrayList<>();
        try (BufferedReader lector = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(contenidoCsv), StandardCharsets.UTF_8))) {
            String primeraLinea = lector.readLine();
            if (primeraLinea == null) {
                throw new IllegalArgumentException("El archivo CSV está vacío.");
            }
            List<String> encabezados = partirLinea(primeraLinea);
            String linea;
            while ((linea = lector.readLine()) != null) {
                // Blank lines are skipped without becoming rows. Row numbers in error messages
                // therefore count only the lines kept, with the header as 1.
                if (linea.isBlank()) {
                    continue;
                }
                List<String> valores = partirLinea(linea);
                Map<String, String> fila = new LinkedHashMap<>();
                // Pairs cells up to the shorter of the headers and the values, so extra values are
                // dropped. Headers outside the profile, such as the exported id, are ignored. For
                // example, header "codigo,nombre" with "A1,Ventas,extra" gives {codigo=A1,
                // nombre=Ventas}, and activo is then bound as null.
                for (int i = 0; i < encabezados.size() && i < valores.size(); i++) {
                    fila.put(encabezados.get(i), valores.get(i));
                }
                filas.add(fila);
            }
        } catch (IOException e) {
            throw new RuntimeException("No se pudo leer el CSV: " + e.getMessage(), e);
        }

        int insertadas = 0;
        List<String> errores = new ArrayList<>();
        try (Connection conn = dataSource.getConnection()) {
            for (int i = 0; i < filas.size(); i++) {
                Map<String, String> fila = filas.get(i);
                boolean faltaObligatoria = false;
                // Every missing required column is reported before the row is skipped, so a
                // centros_costo row lacking both codigo and nombre produces two messages.
                for (String columnaObligatoria : perfil.columnasObligatorias()) {
                    String valor = fila.get(columnaObligatoria);
                    if (valor == null || valor.isBlank()) {
                        // Adding 2 turns the zero-based index into a line count that starts at the
                        // header: the first data row is "Fila 2".
                        errores.add("Fila " + (i + 2) + ": falta la columna obligatoria '" + columnaObligatoria + "'.");
                        faltaObligatoria = true;
                    }
                }
                if (faltaObligatoria) {
                    continue;
                }
                List<String> columnasInsert = new ArrayList<>(List.of("id", "entidad_id"));
                columnasInsert.addAll(perfil.columnas());
                // There are two placeholders for id and entidad_id plus one per profile column.
                // clientes has four columns, so this gives six placeholders.
                String placeholders = "?, ?" + ", ?".repeat(perfil.columnas().size());
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + perfil.tabla() + " (" + String.join(", ", columnasInsert) + ") VALUES (" + placeholders + ")")) {
                    ps.setString(1, UuidV7.generar().toString());
                    ps.setString(2, entidadId);
                    int indice = 3;
                    for (String columna : perfil.columnas()) {
                        // Every value is bound as a string, including es_persona_juridica and
                        // activo, and absent keys are bound as null.
                        ps.setString(indice++, fila.get(columna));
                    }
                    ps.executeUpdate();
                    insertadas++;
                } catch (SQLException e) {
                    // A failed insert is recorded against its row and the loop goes on, so the
                    // remaining rows are still attempted.
                    errores.add("Fila " + (i + 2) + ": " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            // Only a failure to obtain or close the connection lands here, and it aborts the whole
            // import.
            throw new RuntimeException("No se pudo importar " + codificador + ": " + e.getMessage(), e);
        }
        return new ResultadoImportacion(insertadas, errores);
    }

    private Perfil perfilDe(String codificador) {
        // An unknown key raises IllegalArgumentException that lists the available keys.
        Perfil perfil = PERFILES.get(codificador);
        if (perfil == null) {
            throw new IllegalArgumentException("Codificador desconocido: '" + codificador + "'. Disponibles: " + PERFILES.keySet());
        }
        return perfil;
    }

    /**
     * Null and the empty string both export as an empty field. A value containing a comma, a
     * double quote or a newline is wrapped in quotes with inner quotes doubled: Perez, Juan
     * becomes "Perez, Juan" and a"b becomes "a""b". Other values are written unchanged.
     */
    private static String celda(String valor) {
        if (valor == null) {
            return "";
        }
        if (valor.contains(",") || valor.contains("\"") || valor.contains("\n")) {
            return "\"" + valor.replace("\"", "\"\"") + "\"";
        }
        return valor;
    }

    /**
     * A two-state scanner: a quote outside quotes starts quoting, a doubled quote inside quotes
     * emits one quote, a single quote inside quotes ends quoting, and a comma splits fields only
     * when outside quotes. The quote marks themselves are never kept, and spaces are not trimmed.
     * For example, "Perez, Juan",123 gives [Perez, Juan] and [123].
     */
    private static List<String> partirLinea(String linea) {
        List<String> valores = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        boolean dentroComillas = false;
        for (int i = 0; i < linea.length(); i++) {
            char c = linea.charAt(i);
            if (dentroComillas) {
                if (c == '"' && i + 1 < linea.length() && linea.charAt(i + 1) == '"') {
                    actual.append('"');
                    i++;
                } else if (c == '"') {
                    dentroComillas = false;
                } else {
                    actual.append(c);
                }
            } else {
                if (c == '"') {
                    dentroComillas = true;
                } else if (c == ',') {
                    valores.add(actual.toString());
                    actual.setLength(0);
                } else {
                    actual.append(c);
                }
            }
        }
        // The last field is added after the loop, so the result always has at least one value: an
        // empty line gives one empty value, and "a,b," gives three values, the last one empty.
        valores.add(actual.toString());
        return valores;
    }
}
