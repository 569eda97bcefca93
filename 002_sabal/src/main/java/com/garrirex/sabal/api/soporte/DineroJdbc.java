/*
 * Converts Dinero values between JDBC parameters or columns and the database, using Dialecto to
 * pick the form. Call bind and leer with the same dialect, so a value written as text on SQLite is
 * read back as text and parsed with Dinero.de.
 */
package com.garrirex.sabal.api.soporte;

import com.garrirex.sabal.core.dinero.Dinero;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Conversión de {@link Dinero} hacia/desde JDBC según el dialecto de la base. */
public final class DineroJdbc {

    private DineroJdbc() {}

    /** Vincula un {@link Dinero} a un parámetro JDBC. SQLite lo recibe como cadena, PostgreSQL como BigDecimal. */
    public static void bind(PreparedStatement ps, int indice, Dinero valor, Dialecto dialecto)
            throws SQLException {
        // Any dialect other than SQLITE takes the BigDecimal path.
        if (dialecto == Dialecto.SQLITE) {
            ps.setString(indice, valor.toString());
        } else {
            ps.setBigDecimal(indice, valor.comoBigDecimal());
        }
    }

    /** Lee un valor monetario de una columna. SQLite lo entrega como cadena y PostgreSQL como BigDecimal. */
    public static Dinero leer(ResultSet rs, String columna, Dialecto dialecto) throws SQLException {
        if (dialecto == Dialecto.SQLITE) {
            return Dinero.de(rs.getString(columna));
        }
        return Dinero.de(rs.getBigDecimal(columna));
    }
}
