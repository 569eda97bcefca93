/*
 * Detects the active database's SQL dialect from the JDBC URL of an open connection, so the
 * support code can choose between the SQLite and PostgreSQL forms.
 */
package com.garrirex.sabal.api.soporte;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Dialecto SQL de la base de datos activa: SQLite o PostgreSQL, según la URL de la base.
 */
public enum Dialecto {
    SQLITE,
    POSTGRESQL;

    /** Detecta el dialecto a partir de la URL JDBC de una conexión abierta. */
    public static Dialecto desdeConexion(Connection conn) throws SQLException {
        String url = conn.getMetaData().getURL();
        if (url.startsWith("jdbc:sqlite:")) {
            return SQLITE;
        }
        if (url.startsWith("jdbc:postgresql:")) {
            return POSTGRESQL;
        }
        // The prefix match is case-sensitive, so any other URL, such as jdbc:h2:mem:x, ends here
        // with an exception.
        throw new IllegalArgumentException("Dialecto no soportado para la URL: " + url);
    }
}
