/*
 * Builds and checks a tamper-evident chain over an entity's posted vouchers. When a voucher is
 * posted, calcularHashParaAsentar reads the entity's last stored link through the caller's
 * connection and serializes the voucher and its lines into one delimited string. That string is
 * prefixed with the previous hash, or "GENESIS" for the first link, and its SHA-256 hex is
 * returned. verificarCadena walks the stored chain, rebuilds the same string from the persisted
 * rows and compares the results. verificarYMarcarSiCorresponde runs that check and, on a mismatch,
 * flags the exercise and writes an audit entry. Posting and verification stay consistent only as
 * long as canonicalizar produces identical text for both.
 */
package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.seguridad.AuditoriaService;
import com.garrirex.sabal.api.soporte.Dialecto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import javax.sql.DataSource;

/**
 * CadenaHashComprobantesService — cadena de hash de los comprobantes
 * asentados de una entidad: cada eslabón es el SHA-256 de los datos del
 * comprobante y sus líneas, encadenado con el hash del eslabón anterior
 * (o "GENESIS" para el primero).
 */
public final class CadenaHashComprobantesService {

    // Algoritmo del hash de cada eslabón.
    private static final String ALGORITMO = "SHA-256";

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * Supplies the stored chain, the vouchers and their lines; every call below passes it an
     * explicit connection.
     */
    private final ComprobanteRepository comprobantes = new ComprobanteRepository();
    /**
     * Audit writer, built over the same DataSource in the constructor.
     */
    private final AuditoriaService auditoria;

    public CadenaHashComprobantesService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
        auditoria = new AuditoriaService(dataSource);
    }

    /**
     * Calcula el {@code hash_cadena} del comprobante que se asienta,
     * encadenándolo al último eslabón de la entidad. Usa la conexión del
     * llamador, de modo que la lectura queda dentro de su transacción.
     */
    String calcularHashParaAsentar(Connection conn, String comprobanteId, String entidadId, String ejercicioId,
                                   String periodoId, long numero, String serie, String fecha, String tipo,
                                   String concepto, String origenModulo,
                                   List<ComprobanteRepository.LineaComprobanteRegistro> lineas) throws SQLException {
        // With no earlier link for the entity, the chain is seeded with the literal "GENESIS", the
        // same seed verificarCadena starts from.
        String hashAnterior = comprobantes.ultimoEslabon(conn, entidadId)
                .map(ComprobanteRepository.EslabonHash::hashCadena).orElse("GENESIS");
        return sha256(canonicalizar(comprobanteId, entidadId, ejercicioId, periodoId, numero, serie, fecha, tipo,
                concepto, origenModulo, lineas, hashAnterior));
    }

    /**
     * Arma la cadena canónica: hash anterior y campos del comprobante
     * separados por '|', seguidos de cada línea (número, cuenta, subcuenta,
     * débito y crédito).
     */
    private static String canonicalizar(String comprobanteId, String entidadId, String ejercicioId,
                                        String periodoId, long numero, String serie, String fecha, String tipo,
                                        String concepto, String origenModulo,
                                        List<ComprobanteRepository.LineaComprobanteRegistro> lineas,
                                        String hashAnterior) {
        // For a voucher numbered 7 with one line, the result has the shape
        // prev|id|ent|ej|per|7|serie|fecha|tipo|concepto|origen||1:cuenta::deb:cred. A null header
        // field is appended as the text "null". Any change to field order or separators changes
        // every hash and makes already stored links fail verification.
        StringBuilder sb = new StringBuilder();
        sb.append(hashAnterior).append('|')
                .append(comprobanteId).append('|')
                .append(entidadId).append('|')
                .append(ejercicioId).append('|')
                .append(periodoId).append('|')
                .append(numero).append('|')
                .append(serie).append('|')
                .append(fecha).append('|')
                .append(tipo).append('|')
                .append(concepto).append('|')
                .append(origenModulo);
        // Lines are appended in list order, so lineasDe must return them in the order the caller
        // supplied at posting, or the hashes will differ.
        for (ComprobanteRepository.LineaComprobanteRegistro l : lineas) {
            // Each line starts with "||" and its fields are joined by ':'. A null subcuenta is
            // written as empty text, which is why two colons appear together.
            sb.append("||").append(l.linea()).append(':')
                    .append(l.cuentaId()).append(':')
                    .append(l.subcuentaId() == null ? "" : l.subcuentaId()).append(':')
                    .append(l.debito().toString()).append(':')
                    .append(l.credito().toString());
        }
        return sb.toString();
    }

    private static String sha256(String contenido) {
        try {
            // A fresh MessageDigest is obtained per call, so no digest state is shared between
            // calls or threads.
            MessageDigest md = MessageDigest.getInstance(ALGORITMO);
            byte[] digest = md.digest(contenido.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest becomes 64 lowercase hex characters, the form compared with
            // hashCadena during verification.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 no disponible en esta JVM.", e);
        }
    }

    /**
     * Recorre la cadena completa de la entidad y recalcula cada eslabón;
     * devuelve el primer comprobante cuyo hash no coincide con su eslabón.
     */
    public ResultadoVerificacion verificarCadena(String entidadId) {
        try (Connection conn = dataSource.getConnection()) {
            // Links are checked in the order cadenaCompleta returns them; that order must be the
            // order in which the links were created for the previous hashes to line up.
            List<ComprobanteRepository.EslabonHash> cadena = comprobantes.cadenaCompleta(conn, entidadId);
            String hashAnteriorEsperado = "GENESIS";
            for (ComprobanteRepository.EslabonHash eslabon : cadena) {
                // Each link is rebuilt from the current voucher row and its lines, so any later
                // edit to either changes hashEsperado.
                ComprobanteRepository.ComprobanteRegistro comp = comprobantes.buscar(conn, dialecto,
                                eslabon.comprobanteId())
                        .orElseThrow(() -> new IllegalStateException(
                                "Comprobante desapareció durante la verificación: " + eslabon.comprobanteId()));
                List<ComprobanteRepository.LineaComprobanteRegistro> lineas = comprobantes.lineasDe(conn,
                        dialecto, eslabon.comprobanteId());
                // fecha is turned into text with toString here, so posting must have passed
                // exactly that text as fecha for the hashes to match.
                String hashEsperado = sha256(canonicalizar(comp.id(), comp.entidadId(), comp.ejercicioId(),
                        comp.periodoId(), comp.numero(), comp.serie(), comp.fecha().toString(), comp.tipo(),
                        comp.concepto(), comp.origenModulo(), lineas, hashAnteriorEsperado));
                // Stops at the first mismatch; later links are not examined.
                if (!hashEsperado.equals(eslabon.hashCadena())) {
                    return new ResultadoVerificacion(false, eslabon.comprobanteId(),
                            "El comprobante " + eslabon.comprobanteId() + " no coincide con el hash esperado — "
                            + "fue modificado, o algún eslabón anterior de la cadena lo fue.");
                }
                // The next link is chained to this stored hash, not to the recomputed one, so an
                // edited voucher is reported at its own position.
                hashAnteriorEsperado = eslabon.hashCadena();
            }
            // An entity with no posted vouchers has an empty chain and is reported as intact.
            return new ResultadoVerificacion(true, null, null);
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo verificar la cadena de integridad: " + e.getMessage(), e);
        }
    }

    /**
     * Marca el ejercicio como integridad comprometida SOLO si la
     * verificación falla, y lo registra en la auditoría.
     */
    public void verificarYMarcarSiCorresponde(String entidadId, String ejercicioId) {
        ResultadoVerificacion resultado = verificarCadena(entidadId);
        if (resultado.intacta()) {
            return;
        }
        // The condition integridad_comprometida = false means only the first detected failure sets
        // the timestamp and detail; later failing runs update no row.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     UPDATE ejercicios
                     SET integridad_comprometida = ?, integridad_comprometida_desde = ?, integridad_comprometida_detalle = ?
                     WHERE id = ? AND integridad_comprometida = ?
                     """)) {
            ps.setBoolean(1, true);
            ps.setString(2, Instant.now().toString());
            ps.setString(3, resultado.detalle());
            ps.setString(4, ejercicioId);
            ps.setBoolean(5, false);  // no sobreescribe la primera falla registrada
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo marcar el ejercicio con integridad comprometida: " + e.getMessage(),
                    e);
        }
        // The audit entry is written after every failed verification, even when the update above
        // changed no row.
        auditoria.registrar("sistema", "Verificación de cadena de hash", null, null, "contabilidad",
                "integridad_comprometida", "comprobantes");
    }

    /**
     * primerComprobanteRoto and detalle are null when intacta is true, and both are set when it is
     * false.
     */
    public record ResultadoVerificacion(boolean intacta, String primerComprobanteRoto, String detalle) {}
}
