package com.garrirex.sabal.api.config;

import com.garrirex.sabal.api.configuracion.RespaldoService;
import com.garrirex.sabal.api.configuracion.Respaldos;
import com.garrirex.sabal.api.soporte.Dialecto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.sqlite.SQLiteDataSource;

/**
 * Configuración del origen de datos SQLite para la instalación local.
 * <p>
 * La base vive como archivo local (por defecto
 * {@code ~/.contabilidad-mipymes/data.db}); su directorio se crea si falta.
 * Al arrancar se aplican SOLO las migraciones de SQLite.
 * <p>
 * Esta configuración se activa con el perfil {@code !servidor} — cuando NO está
 * encendido el perfil servidor. Para el despliegue PostgreSQL, ver
 * {@link PostgresDataSourceConfig}.
 */
@Configuration
@Profile("!servidor")
public class DataSourceConfig {

    /**
     * The path may be overridden by property; otherwise the database file sits under the user's
     * home directory.
     */
    @Value("${contabilidad.datasource.path:${user.home}/.contabilidad-mipymes/data.db}")
    private String rutaBaseDeDatos;

    @Bean
    public DataSource dataSource() throws IOException {
        Path archivo = Path.of(rutaBaseDeDatos);
        // The path must include a directory, because only its parent is created here and the file
        // itself is left for SQLite to create.
        Files.createDirectories(archivo.getParent());
        // Una restauración preparada reemplaza la base antes de abrirla y migrarla.
        RespaldoService.aplicarRestauracionPendiente(archivo);

        String url = "jdbc:sqlite:" + archivo;

        SQLiteDataSource dataSource = new SQLiteDataSource();
        // The same URL is handed to Flyway below, so migrations and the application hit the same
        // file.
        dataSource.setUrl(url);
        // This applies only to connections opened through this data source. Flyway opens its own
        // connection from the bare URL and does not get this setting.
        dataSource.setEnforceForeignKeys(true);

        // Migramos SOLO lo propio de SQLite.
        Flyway.configure()
                .dataSource(url, null, null)
                .locations("classpath:db/migration/sqlite")
                .mixed(true)
                .load()
                .migrate();

        // Migrations have already run by the time the bean is returned, so no consumer sees an
        // unmigrated schema.
        return dataSource;
    }

    @Bean
    public Dialecto dialecto() {
        return Dialecto.SQLITE;
    }

    /**
     * This is the same file path as the data source, exposed as a bean so backup code can copy the
     * database file directly.
     */
    @Bean
    public Path rutaBaseDeDatos() {
        return Path.of(rutaBaseDeDatos);
    }

    @Bean
    public Respaldos respaldos(DataSource dataSource, Path rutaBaseDeDatos) {
        return new RespaldoService(dataSource, rutaBaseDeDatos);
    }
}
