package com.zentera.webload.reporter.services;

import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.StatisticDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Hands the database to the resources. start() prepares it: the base tables of the importer
 * (sql/schema.sql), the schema migrations, then the rows they need (sql/seed.sql).
 */
public class DatabaseServiceProvider {
    private Database database;

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    public void start() {
        runScript("/sql/schema.sql");
        database.performMigrations();
        runScript("/sql/seed.sql");
    }

    private void runScript(String resource) {
        try (InputStream in = DatabaseServiceProvider.class.getResourceAsStream(resource)) {
            database.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Cannot run " + resource + " on the database", e);
        }
    }

    public StatisticDefinition getStatisticsForSession(SessionData session) throws SQLException {
        return database.getStatistics(this, session.getSessionId());
    }
}
