/*
 * Implements Respaldos for a PostgreSQL server by running the PostgreSQL command-line tools as
 * child processes. conConexion builds the common command with host, port and user, and each
 * operation appends its own arguments. ejecutar runs the command with the password in the
 * environment and turns a non-zero exit into IllegalStateException. Dumps sit in a respaldos
 * folder beside the marker path, and a restore prepared with prepararRestauracion is carried out
 * by the constructor of the next instance.
 */
package com.garrirex.sabal.api.configuracion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Respaldos del servidor PostgreSQL con las herramientas del propio PostgreSQL: {@code pg_dump}
 * en formato personalizado, {@code pg_restore --list} para verificar un volcado y
 * {@code pg_restore --clean} para restaurarlo. Los volcados viven en la carpeta {@code respaldos}
 * del directorio de datos del servidor; una restauración preparada se aplica al arrancar de nuevo.
 */
public class RespaldoPostgresService implements Respaldos {

    private final ConexionPostgres conexion;
    private final Path directorioDatos;
    private final Path directorioRespaldos;

    public RespaldoPostgresService(Path marcador, ConexionPostgres conexion) {
        this.conexion = conexion;
        // The data folder is the directory holding the given marker path; both the backups folder
        // and restaurar.pendiente are resolved from it.
        this.directorioDatos = marcador.toAbsolutePath().getParent();
        this.directorioRespaldos = directorioDatos.resolve("respaldos");
        // Runs inside the constructor, so a failing pending restore makes construction itself
        // throw.
        aplicarRestauracionPendiente();
    }

    @Override
    public RespaldoService.ResultadoRespaldo crear() {
        // The millisecond stamp keeps names distinct and makes name order match creation order,
        // which listarEn relies on for newest first.
        String nombre = "respaldo-" + LocalDateTime.now().format(RespaldoService.SELLO) + ".dump";
        Path destino = directorioRespaldos.resolve(nombre);
        try {
            Files.createDirectories(directorioRespaldos);
            List<String> comando = conConexion(conexion.rutaPgDump(), "-Fc");
            comando.add("-f");
            comando.add(destino.toString());
            comando.add(conexion.baseDatos());
            ejecutar(comando, "pg_dump");
            // Integrity is checked right after the dump, so a file pg_restore cannot read is
            // reported with integro false rather than as an error.
            return new RespaldoService.ResultadoRespaldo(nombre, Files.size(destino), verificarIntegridad(nombre));
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo crear el respaldo: " + e.getMessage(), e);
        }
    }

    @Override
    public List<RespaldoService.RespaldoInfo> listar() {
        return RespaldoService.listarEn(directorioRespaldos, ".dump");
    }

    @Override
    public boolean verificarIntegridad(String nombreArchivo) {
        Path archivo = RespaldoService.existente(directorioRespaldos, nombreArchivo);
        try {
            // pg_restore --list only reads the archive's table of contents and prints it, touching
            // no database; a zero exit counts as sound.
            ejecutar(new ArrayList<>(List.of(conexion.rutaPgRestore(), "--list", archivo.toString())), "pg_restore");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void prepararRestauracion(String nombreArchivo) {
        if (!verificarIntegridad(nombreArchivo)) {
            throw new IllegalStateException("El respaldo " + nombreArchivo
                    + " no pasó la verificación de integridad; no se restaura.");
        }
        RespaldoService.escribirMarcador(directorioDatos, directorioRespaldos.resolve(nombreArchivo));
    }

    @Override
    public void eliminar(String nombreArchivo) {
        try {
            Files.delete(RespaldoService.existente(directorioRespaldos, nombreArchivo));
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo borrar el respaldo: " + e.getMessage(), e);
        }
    }

    /** Restaura el volcado que indica {@code restaurar.pendiente} y retira el marcador. */
    private void aplicarRestauracionPendiente() {
        Path marcador = directorioDatos.resolve("restaurar.pendiente");
        if (!Files.exists(marcador)) {
            return;
        }
        try {
            Path volcado = Path.of(Files.readString(marcador).strip());
            // A marker naming a dump that no longer exists restores nothing, and the marker is
            // still removed in the finally block.
            if (Files.exists(volcado)) {
                // --clean with --if-exists drops each object before recreating it without failing
                // on objects that are absent, and --no-owner skips ownership commands.
                List<String> comando = conConexion(conexion.rutaPgRestore(), "--clean", "--if-exists", "--no-owner");
                comando.add("-d");
                comando.add(conexion.baseDatos());
                comando.add(volcado.toString());
                ejecutar(comando, "pg_restore");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo aplicar la restauración pendiente: " + e.getMessage(), e);
        } finally {
            try {
                Files.deleteIfExists(marcador);
            } catch (IOException ignorado) {
                // el marcador se intenta borrar siempre para no repetir la restauración
            }
        }
    }

    private List<String> conConexion(String programa, String... opciones) {
        List<String> comando = new ArrayList<>(List.of(programa));
        comando.addAll(List.of(opciones));
        // Connection options follow the program's own options. Callers then append the output file
        // or target database option, and last the database name or dump path.
        comando.addAll(List.of("-h", conexion.host(), "-p", String.valueOf(conexion.puerto()),
                "-U", conexion.usuario()));
        return comando;
    }

    private void ejecutar(List<String> comando, String nombre) {
        try {
            ProcessBuilder pb = new ProcessBuilder(comando).redirectErrorStream(true);
            // libpq reads PGPASSWORD from the environment, so the tools connect without prompting
            // for a password.
            pb.environment().put("PGPASSWORD", conexion.contrasena());
            Process proceso = pb.start();
            // Output is read to the end before waiting, so a process that writes a lot cannot
            // stall on a full pipe; with stderr merged, the text includes the error messages put
            // into the exception.
            String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (proceso.waitFor() != 0) {
                throw new IllegalStateException(nombre + " terminó con error: " + salida.strip());
            }
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo ejecutar " + nombre + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(nombre + " fue interrumpido.", e);
        }
    }
}
