/*
 * Reads and writes single rows of the clientes table through a Connection the caller supplies, so
 * transaction and closing stay with the caller; neither method commits or closes it. crear returns
 * the id that buscar later takes.
 */
package com.garrirex.sabal.api.facturacion;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Operaciones sobre la fila del cliente: alta y búsqueda por id, sobre una
 * conexión provista por quien llama.
 */
public final class ClienteRepository {

    public record Cliente(String id, String nombre, String nit, boolean esPersonaJuridica) {
    }

    public String crear(Connection conn, String entidadId, String nombre, String nit,
            boolean esPersonaJuridica) throws SQLException {
        // The id comes from UuidV7.generar in Java before the insert, so it can be returned
        // without reading the row back.
        String id = UuidV7.generar().toString();
        try (var ps = conn.prepareStatement(
                """
                        INSERT INTO clientes (id, entidad_id, nombre, nit, es_persona_juridica) VALUES (?, ?, ?, ?, ?)
                        """)) {
            ps.setString(1, id);
            ps.setString(2, entidadId);
            ps.setString(3, nombre);
            ps.setString(4, nit);
            ps.setBoolean(5, esPersonaJuridica);
            ps.executeUpdate();
        }
        return id;
    }

    public Optional<Cliente> buscar(Connection conn, String clienteId) throws SQLException {
        try (var ps = conn.prepareStatement(
                "SELECT id, nombre, nit, es_persona_juridica FROM clientes WHERE id = ?")) {
            ps.setString(1, clienteId);
            try (var rs = ps.executeQuery()) {
                // An unknown id yields an empty Optional instead of an exception; only the first
                // matching row is read.
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new Cliente(rs.getString("id"), rs.getString("nombre"),
                        rs.getString("nit"), rs.getBoolean("es_persona_juridica")));
            }
        }
    }
}
