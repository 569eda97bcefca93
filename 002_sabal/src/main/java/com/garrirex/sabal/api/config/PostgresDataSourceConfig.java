package com.garrirex.sabal.api.config;

import com.garrirex.sabal.api.configuracion.ConexionPostgres;
import com.garrirex.sabal.api.configuracion.RespaldoPostgresService;
import com.garrirex.sabal.api.configuracion.Respaldos;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Configuración del origen de datos PostgreSQL para el despliegue compartido.
 * <p>
 * Se activa con el perfil {@code servidor}. En vez de un archivo local, lee
 * la conexión desde variables de entorno (o propiedades equivalentes) y aplica
 * las migraciones propias de PostgreSQL
 * ({@code classpath:db/migration/postgresql}) — el análogo de la rama
 * SQLite de {@link DataSourceConfig}.
 *
 * <h2>Variables de entorno esperadas</h2>
 * <ul>
 *   <li>{@code SABAL_DB_HOST}: host del servidor PostgreSQL (default {@code localhost}).</li>
 *   <li>{@code SABAL_DB_PORT}: puerto (default {@code 5432}).</li>
 *   <li>{@code SABAL_DB_NAME}: nombre de la base compartida (default {@code sabal}).</li>
 *   <li>{@code SABAL_DB_USER}: usuario de conexión.</li>
 *   <li>{@code SABAL_DB_PASSWORD}: contraseña.</li>
 *   <li>{@code SABAL_DATA_DIR}: directorio de datos donde vive el archivo
 *       marcador (default {@code ~/.sabal-servidor}).</li>
 *   <li>{@code SABAL_PG_DUMP_PATH} / {@code SABAL_PG_RESTORE_PATH}: nombre o ruta
 *       de las herramientas de PostgreSQL (default {@code pg_dump} / {@code pg_restore}).</li>
 * </ul>
 *
 * <h2>Ruta de la base del servidor</h2>
 * En el modo servidor NO hay un archivo de base único: la base vive en
 * PostgreSQL. La "ruta de la base de datos" que expone el bean
 * {@code Path} es el ARCHIVO MARCADOR {@code servidor.marcador} dentro del
 * directorio de datos.
 */
@Configuration
@Profile("servidor")
public class PostgresDataSourceConfig {

    @Value("${SABAL_DB_HOST:localhost}")
    private String host;

    @Value("${SABAL_DB_PORT:5432}")
    private int puerto;

    @Value("${SABAL_DB_NAME:sabal}")
    private String baseDatos;

    /**
     * There is no default, so startup fails if SABAL_DB_USER is unset; the same holds for the
     * password below.
     */
    @Value("${SABAL_DB_USER}")
    private String usuario;

    @Value("${SABAL_DB_PASSWORD}")
    private String contrasena;

    @Value("${SABAL_DATA_DIR:${user.home}/.sabal-servidor}")
    private String directorioDatos;

    @Value("${SABAL_PG_DUMP_PATH:pg_dump}")
    private String rutaPgDump;

    @Value("${SABAL_PG_RESTORE_PATH:pg_restore}")
    private String rutaPgRestore;

    @Bean
    public DataSource dataSource() {
        // Host, port and database name are concatenated as given, with no escaping.
        String url = "jdbc:postgresql://" + host + ":" + puerto + "/" + baseDatos;

        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(usuario);
        dataSource.setPassword(contrasena);
        // El código escribe importes, cantidades e indicadores como texto (la convención de SQLite):
        // sin tipo, PostgreSQL los convierte al tipo de la columna o del otro operando.
        dataSource.addDataSourceProperty("stringtype", "unspecified");
        // This caps concurrent database connections for the shared server at 20.
        dataSource.setMaximumPoolSize(20);
        dataSource.setPoolName("sabal-servidor");

        // Migramos SOLO lo propio de PostgreSQL.
        Flyway.configure()
                .dataSource(url, usuario, contrasena)
                .locations("classpath:db/migration/postgresql")
                .load()
                .migrate();

        return dataSource;
    }

    @Bean
    public Dialecto dialecto() {
        // Callers use this to pick SQL that differs between PostgreSQL and SQLite.
        return Dialecto.POSTGRESQL;
    }

    @Bean
    public Path rutaBaseDeDatos() throws IOException {
        // En el servidor no hay archivo de base — esta "ruta" es el marcador
        // dentro del directorio de datos.
        Path directorio = Path.of(directorioDatos);
        // Only the directory is created. The marker file itself is not written here, so it may not
        // exist yet.
        Files.createDirectories(directorio);
        return directorio.resolve("servidor.marcador");
    }

    @Bean
    public ConexionPostgres conexionPostgres() {
        // Carries connection data and the pg_dump and pg_restore executables for backup and
        // restore.
        return new ConexionPostgres(host, puerto, baseDatos, usuario, contrasena,
                rutaPgDump, rutaPgRestore);
    }

    @Bean
    public Respaldos respaldos(Path rutaBaseDeDatos, ConexionPostgres conexionPostgres) {
        // Unlike the SQLite variant, backups use the connection data instead of the DataSource,
        // plus the marker path.
        return new RespaldoPostgresService(rutaBaseDeDatos, conexionPostgres);
    }
}
