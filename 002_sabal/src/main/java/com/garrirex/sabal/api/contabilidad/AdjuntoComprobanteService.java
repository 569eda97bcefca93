/*
 * Stores attachment content for a voucher as base64 text in comprobante_adjuntos and reads it
 * back, each row keyed by a UUIDv7 id generated here. adjuntar inserts one row stamped with the
 * current instant; listar returns only the metadata of a voucher's attachments, ordered by that
 * stored timestamp; descargar fetches one attachment's content by its own id. Each method opens
 * and closes its own connection, shares nothing but the DataSource, and wraps any SQLException in
 * a RuntimeException carrying the driver's message.
 */
package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.data.soporte.UuidV7;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * AdjuntoComprobanteService — almacena y recupera el contenido (en base64)
 * de los adjuntos de un comprobante. Solo guarda y devuelve el contenido;
 * qué archivo se adjunta lo decide el que lo llama.
 *
 * No hay tope de tamaño de los adjuntos.
 */
public final class AdjuntoComprobanteService {

    /**
     * Metadata returned by listar; subidoEn is the ISO-8601 UTC text written by adjuntar, returned
     * as a string rather than parsed into a time.
     */
    public record AdjuntoInfo(String id, String nombreArchivo, String tipoContenido, String subidoEn, String subidoPor) {}

    /**
     * Payload returned by descargar; contenidoBase64 comes back exactly as stored, with no
     * decoding or validation in this class.
     */
    public record AdjuntoContenido(String nombreArchivo, String tipoContenido, String contenidoBase64) {}

    private final DataSource dataSource;

    public AdjuntoComprobanteService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the new id, which is the key descargar expects; the code itself does not check that
     * comprobanteId refers to an existing voucher.
     */
    public String adjuntar(String comprobanteId, String nombreArchivo, String tipoContenido,
            String contenidoBase64, String subidoPor) {
        // The id is generated before any database work, but it reaches the caller only if the
        // insert succeeds; on failure the wrapped exception propagates instead.
        String id = UuidV7.generar().toString();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     INSERT INTO comprobante_adjuntos
                         (id, comprobante_id, nombre_archivo, tipo_contenido, contenido_base64, subido_en, subido_por)
                     VALUES (?, ?, ?, ?, ?, ?, ?)
                     """)) {
            ps.setString(1, id);
            ps.setString(2, comprobanteId);
            ps.setString(3, nombreArchivo);
            ps.setString(4, tipoContenido);
            ps.setString(5, contenidoBase64);
            // Upload time is taken here, not from the caller, and stored as Instant.toString()
            // text in UTC.
            ps.setString(6, Instant.now().toString());
            ps.setString(7, subidoPor);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo adjuntar el archivo: " + e.getMessage(), e);
        }
        return id;
    }

    /**
     * Lista los adjuntos de un comprobante SIN el contenido base64
     * (solo metadata) — para no traer el binario completo cuando solo se
     * quiere mostrar la lista.
     */
    public List<AdjuntoInfo> listar(String comprobanteId) {
        // A voucher with no attachments, or an unknown voucher id, yields an empty list rather
        // than an error.
        List<AdjuntoInfo> resultado = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, nombre_archivo, tipo_contenido, subido_en, subido_por
                     FROM comprobante_adjuntos WHERE comprobante_id = ? ORDER BY subido_en
                     """)) {
            ps.setString(1, comprobanteId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    resultado.add(new AdjuntoInfo(
                            rs.getString("id"),
                            rs.getString("nombre_archivo"),
                            rs.getString("tipo_contenido"),
                            rs.getString("subido_en"),
                            rs.getString("subido_por")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudieron listar los adjuntos: " + e.getMessage(), e);
        }
        return resultado;
    }

    public Optional<AdjuntoContenido> descargar(String adjuntoId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT nombre_archivo, tipo_contenido, contenido_base64
                     FROM comprobante_adjuntos WHERE id = ?
                     """)) {
            ps.setString(1, adjuntoId);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing id gives Optional.empty, so callers can tell "no such attachment"
                // apart from a database failure, which throws.
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new AdjuntoContenido(
                        rs.getString("nombre_archivo"),
                        rs.getString("tipo_contenido"),
                        rs.getString("contenido_base64")));
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo leer el adjunto: " + e.getMessage(), e);
        }
    }
}
