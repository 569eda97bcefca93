package com.garrirex.sabal.api.configuracion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sql.DataSource;

/**
 * Respaldos de la base SQLite local: cada respaldo es una copia consistente del archivo
 * ({@code VACUUM INTO}) en la carpeta {@code respaldos} junto a la base. La restauración se deja
 * preparada en {@code restaurar.pendiente}, que el motor aplica en su próximo arranque.
 */
public class RespaldoService implements Respaldos {

    public record ResultadoRespaldo(String nombreArchivo, long tamanoBytes, boolean integro) {}

    public record RespaldoInfo(String nombreArchivo, long tamanoBytes, String creadoEn) {}

    /**
     * The first character must be a letter or digit, and the rest letters, digits, dot, underscore
     * or hyphen. So a name has no path separator, cannot be . or .., and resolves to an entry
     * directly inside the backups folder.
     */
    static final Pattern NOMBRE_VALIDO = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    /**
     * Fixed-width stamp from year down to milliseconds, so names built with it sort by text in the
     * same order as by time.
     */
    static final DateTimeFormatter SELLO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final DataSource dataSource;
    private final Path directorioDatos;
    private final Path directorioRespaldos;

    public RespaldoService(DataSource dataSource, Path rutaBaseDeDatos) {
        this.dataSource = dataSource;
        // Backups and the restore marker live next to the database file, in the directory that
        // contains it.
        this.directorioDatos = rutaBaseDeDatos.toAbsolutePath().getParent();
        this.directorioRespaldos = directorioDatos.resolve("respaldos");
    }

    @Override
    public ResultadoRespaldo crear() {
        String nombre = "respaldo-" + LocalDateTime.now().format(SELLO) + ".db";
        Path destino = directorioRespaldos.resolve(nombre);
        try {
            Files.createDirectories(directorioRespaldos);
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, destino.toString());
                ps.execute();
            }
            // Size and integrity are read from the new copy, so a copy that fails the check is
            // still kept and reported with integro false.
            return new ResultadoRespaldo(nombre, Files.size(destino), verificarIntegridad(nombre));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("No se pudo crear el respaldo: " + e.getMessage(), e);
        }
    }

    @Override
    public List<RespaldoInfo> listar() {
        return listarEn(directorioRespaldos, ".db");
    }

    @Override
    public boolean verificarIntegridad(String nombreArchivo) {
        Path archivo = existente(directorioRespaldos, nombreArchivo);
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + archivo + "?open_mode=1");
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
            // A sound database gives exactly one row with the text ok; any other text, extra rows
            // listing problems, or no row at all counts as not sound.
            return rs.next() && "ok".equalsIgnoreCase(rs.getString(1)) && !rs.next();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void prepararRestauracion(String nombreArchivo) {
        if (!verificarIntegridad(nombreArchivo)) {
            throw new IllegalStateException("El respaldo " + nombreArchivo
                    + " no pasó la verificación de integridad; no se restaura.");
        }
        escribirMarcador(directorioDatos, directorioRespaldos.resolve(nombreArchivo));
    }

    @Override
    public void eliminar(String nombreArchivo) {
        try {
            Files.delete(existente(directorioRespaldos, nombreArchivo));
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo borrar el respaldo: " + e.getMessage(), e);
        }
    }

    /** El archivo de respaldo con ese nombre dentro de la carpeta, o un error si no existe. */
    static Path existente(Path directorio, String nombreArchivo) {
        if (nombreArchivo == null || !NOMBRE_VALIDO.matcher(nombreArchivo).matches()) {
            throw new IllegalArgumentException("Nombre de respaldo no válido: " + nombreArchivo);
        }
        Path archivo = directorio.resolve(nombreArchivo);
        // A directory or missing path under a valid name is rejected the same as an unknown
        // backup.
        if (!Files.isRegularFile(archivo)) {
            throw new IllegalArgumentException("No existe el respaldo " + nombreArchivo);
        }
        return archivo;
    }

    static List<RespaldoInfo> listarEn(Path directorio, String extension) {
        // No backups folder yet, as before the first backup, gives an empty list rather than an
        // error.
        if (!Files.isDirectory(directorio)) {
            return List.of();
        }
        try (Stream<Path> archivos = Files.list(directorio)) {
            List<RespaldoInfo> resultado = new ArrayList<>();
            for (Path p : archivos.filter(p -> p.getFileName().toString().endsWith(extension)).toList()) {
                // creadoEn is the file's last-modified time in the system time zone, cut to whole
                // seconds and written as ISO local date-time text.
                LocalDateTime creado = LocalDateTime.ofInstant(Files.getLastModifiedTime(p).toInstant(),
                        ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
                resultado.add(new RespaldoInfo(p.getFileName().toString(), Files.size(p), creado.toString()));
            }
            // Los nombres llevan el sello de creación, así que el orden inverso es el más reciente primero.
            resultado.sort(Comparator.comparing(RespaldoInfo::nombreArchivo).reversed());
            return resultado;
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo listar los respaldos: " + e.getMessage(), e);
        }
    }

    /**
     * Si hay un archivo {@code restaurar.pendiente} junto a la base, copia el respaldo cuya ruta
     * contiene sobre la base y borra el marcador. Corre al arrancar el motor, antes de abrir la base.
     */
    public static void aplicarRestauracionPendiente(Path rutaBaseDeDatos) {
        Path marcador = rutaBaseDeDatos.toAbsolutePath().getParent().resolve("restaurar.pendiente");
        if (!Files.exists(marcador)) return;
        try {
            // The marker holds the backup path as text. Surrounding whitespace and newlines are
            // stripped.
            Path origen = Path.of(Files.readString(marcador).strip());
            // If the backup no longer exists, nothing is copied and the current base stays, but
            // the marker is still removed.
            if (Files.exists(origen)) {
                // REPLACE_EXISTING lets the copy overwrite the current database file; without it
                // Files.copy fails because the target exists.
                Files.copy(origen, rutaBaseDeDatos, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // El marcador se conserva para reintentar la restauración en el próximo arranque.
            throw new UncheckedIOException("No se pudo aplicar la restauración pendiente: " + e.getMessage(), e);
        }
        // Deleted once the restore has been applied (or the backup no longer exists), so the same
        // restore is not repeated on the next startup.
        try { Files.deleteIfExists(marcador); } catch (IOException ignorado) { /* ignorado */ }
    }

    static void escribirMarcador(Path directorioDatos, Path respaldo) {
        try {
            // Files.writeString creates or truncates the marker, so preparing a second restore
            // replaces the first and only the latest one is applied.
            Files.writeString(directorioDatos.resolve("restaurar.pendiente"), respaldo.toAbsolutePath().toString());
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo preparar la restauración: " + e.getMessage(), e);
        }
    }
}
