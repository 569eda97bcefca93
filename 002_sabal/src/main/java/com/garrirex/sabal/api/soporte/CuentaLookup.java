/*
 * Resolves a typed account code to the id of a cuentas row of one entity. It tries an exact code
 * match first, then an account whose range limits equal a "desde-hasta" pair, then the narrowest
 * range that contains a single number. exigir wraps porCodigo and throws when nothing matches, and
 * sugerir lists active accounts sharing a prefix. Every query runs on the caller's connection and
 * is filtered by entidad_id.
 */
package com.garrirex.sabal.api.soporte;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Búsqueda de cuentas del clasificador de una entidad por su código.
 * <p>
 * Un código puede ser el de la cuenta tal como figura en el nomenclador ("194", "101-108") o un
 * código que cae dentro del rango de una cuenta ("103" encuentra la cuenta 101-108). Un rango
 * "desde-hasta" que no figura como código se busca por sus límites.
 */
public final class CuentaLookup {

    /** Una cuenta candidata cuando el código buscado no existe. */
    public record SugerenciaCuenta(String codigo, String nombre) {}

    /**
     * Maximum number of suggestions, bound as the query's LIMIT.
     */
    private static final int MAX_SUGERENCIAS = 5;

    private CuentaLookup() {}

    /** Id de la cuenta, o {@link IllegalStateException} si la entidad no la tiene. */
    public static String exigir(Connection conn, String entidadId, String codigo) throws SQLException {
        return porCodigo(conn, entidadId, codigo).orElseThrow(() -> new IllegalStateException(
                "La cuenta " + codigo + " no existe en el clasificador de cuentas de la entidad."));
    }

    /**
     * A null or blank code returns empty without touching the database, and the code is stripped
     * before every query.
     */
    public static Optional<String> porCodigo(Connection conn, String entidadId, String codigo) throws SQLException {
        if (codigo == null || codigo.isBlank()) {
            return Optional.empty();
        }
        String buscado = codigo.strip();
        Optional<String> exacta = primerId(conn,
                "SELECT id FROM cuentas WHERE entidad_id = ? AND codigo = ?", entidadId, buscado);
        if (exacta.isPresent()) {
            return exacta;
        }
        // Spaces around the dash are allowed, so "101 - 108" splits into 101 and 108; anything
        // other than two numeric parts skips this step.
        String[] limites = buscado.split("\\s*-\\s*");
        if (limites.length == 2 && esNumero(limites[0]) && esNumero(limites[1])) {
            return primerId(conn, "SELECT id FROM cuentas WHERE entidad_id = ? "
                    + "AND CAST(rango_desde AS INTEGER) = ? AND CAST(rango_hasta AS INTEGER) = ?",
                    entidadId, Integer.parseInt(limites[0]), Integer.parseInt(limites[1]));
        }
        // Example: for "103" with accounts 100-199 and 101-108, both contain it, and ordering by
        // width picks 101-108 (7 before 99); equal widths fall back to the lower codigo.
        if (esNumero(buscado)) {
            // La cuenta más estrecha cuyo rango contiene el código.
            return primerId(conn, "SELECT id FROM cuentas WHERE entidad_id = ? "
                    + "AND CAST(rango_desde AS INTEGER) <= ? AND CAST(rango_hasta AS INTEGER) >= ? "
                    + "ORDER BY CAST(rango_hasta AS INTEGER) - CAST(rango_desde AS INTEGER), codigo",
                    entidadId, Integer.parseInt(buscado), Integer.parseInt(buscado));
        }
        return Optional.empty();
    }

    /** Cuentas activas cuyo código empieza como el buscado, del prefijo más largo al más corto. */
    public static List<SugerenciaCuenta> sugerir(Connection conn, String entidadId, String codigo) throws SQLException {
        List<SugerenciaCuenta> sugerencias = new ArrayList<>();
        String base = codigo == null ? "" : codigo.strip();
        // Tries the first three characters, then two, then one, and stops at the first length that
        // finds any active account: "1945" tries "194", "19", "1". An empty code runs no query and
        // returns an empty list.
        for (int largo = Math.min(3, base.length()); largo > 0 && sugerencias.isEmpty(); largo--) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT codigo, nombre FROM cuentas "
                    + "WHERE entidad_id = ? AND activa = TRUE AND codigo LIKE ? ORDER BY codigo LIMIT ?")) {
                ps.setString(1, entidadId);
                ps.setString(2, base.substring(0, largo) + "%");
                ps.setInt(3, MAX_SUGERENCIAS);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        sugerencias.add(new SugerenciaCuenta(rs.getString(1), rs.getString(2)));
                    }
                }
            }
        }
        return sugerencias;
    }

    /**
     * Binds entidadId as parameter 1 and the remaining values from parameter 2 on with setObject,
     * and returns only the first row's id.
     */
    private static Optional<String> primerId(Connection conn, String sql, String entidadId, Object... valores)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entidadId);
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 2, valores[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    private static boolean esNumero(String s) {
        // Staying under nine digits keeps Integer.parseInt within int range; the largest accepted
        // value is 99999999.
        return !s.isEmpty() && s.length() < 9 && s.chars().allMatch(Character::isDigit);
    }
}
