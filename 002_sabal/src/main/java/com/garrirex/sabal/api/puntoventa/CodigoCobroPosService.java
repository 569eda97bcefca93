/*
 * Keeps each entity's point-of-sale charge codes in the table codigos_cobro_pos. crear inserts a
 * row under a newly generated UuidV7 id and returns that id. listar returns only rows still
 * flagged activo, sorted by codigo, and eliminar clears that flag rather than deleting the row.
 * Each call borrows its own connection from the shared DataSource and wraps any SQLException in a
 * RuntimeException that carries the driver message.
 */
package com.garrirex.sabal.api.puntoventa;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Catálogo de códigos de cobro del punto de venta por entidad. Eliminar un código solo lo desactiva.
 */
public final class CodigoCobroPosService {

    private final DataSource dataSource;

    public CodigoCobroPosService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The id is generated before the insert, so it can be returned without reading the row back.
     * activo is not set here, so whether a new code shows in listar depends on how the table fills
     * that column.
     */
    public String crear(String entidadId, String codigo, String descripcion) {
        try (Connection conn = dataSource.getConnection()) {
            String id = UuidV7.generar().toString();
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                            INSERT INTO codigos_cobro_pos (id, entidad_id, codigo, descripcion)
                            VALUES (?, ?, ?, ?)
                            """)) {
                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, descripcion);
                ps.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo crear el código de cobro: " + e.getMessage(), e);
        }
    }

    /**
     * An entity with no active codes, or an unknown entidadId, yields an empty list, never null.
     */
    public List<CodigoCobroInfo> listar(String entidadId) {
        List<CodigoCobroInfo> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     """
                             SELECT id, codigo, descripcion FROM codigos_cobro_pos
                             WHERE entidad_id = ? AND activo ORDER BY codigo
                             """)) {
            ps.setString(1, entidadId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new CodigoCobroInfo(rs.getString("id"), rs.getString("codigo"), rs.getString("descripcion")));
                }
            }
            return resultado;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo listar los códigos de cobro: " + e.getMessage(), e);
        }
    }

    /**
     * Soft delete: the row stays in the table and only leaves listar. An unknown or already
     * inactive id updates zero or one rows without any error.
     */
    public void eliminar(String id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE codigos_cobro_pos SET activo = FALSE WHERE id = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo eliminar el código de cobro: " + e.getMessage(), e);
        }
    }

    public record CodigoCobroInfo(String id, String codigo, String descripcion) {}
}
