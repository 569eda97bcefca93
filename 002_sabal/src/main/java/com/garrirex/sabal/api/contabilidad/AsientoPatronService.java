/*
 * Turns a predefined accounting pattern, read from a JSON resource on the classpath, into a draft
 * voucher with one debit line and one credit line of the same amount. aplicarSimple looks the
 * pattern up by code, rejects any pattern without exactly one debit and one credit entry, and
 * resolves each entry's account by trying its '|'-separated candidate codes against the entity's
 * cuentas. Both lookups run on the connection before autocommit is turned off; only then is
 * ComprobanteRepository.insertarBorrador called, and the work is committed on success or rolled
 * back on any failure.
 */
package com.garrirex.sabal.api.contabilidad;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * AsientoPatronService — lee /seed/asientos_patrones.json y aplica un
 * patrón simple 1:1 (débito único / crédito único) resolviendo los códigos
 * de cuenta contra la entidad objetivo y delegando la creación del borrador
 * a ComprobanteRepository.
 *
 * Alcance: solo los patrones 1:1. Los patrones con más de una línea de
 * débito o de crédito no se aceptan.
 */
public final class AsientoPatronService {

    private final DataSource dataSource;
    private final Dialecto dialecto;
    /**
     * A single Jackson mapper, reused by every leerPatrones call.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Used only for the draft insert, and handed the connection opened in aplicarSimple so that
     * this service's commit and rollback apply to it.
     */
    private final ComprobanteRepository comprobanteRepository = new ComprobanteRepository();

    public AsientoPatronService(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    /**
     * Falls back to the SQLite dialect when none is given.
     */
    public AsientoPatronService(DataSource dataSource) {
        this(dataSource, Dialecto.SQLITE);
    }

    /** Solo los códigos de patrones 1:1, identificados como "simples". */
    public List<String> patronesSimplesDisponibles() {
        List<String> resultado = new ArrayList<>();
        // Results follow the order of the JSON array, so the list keeps the seed file's order.
        for (JsonNode p : leerPatrones()) {
            if (esPatronSimple(p)) {
                resultado.add(p.get("codigo").asText());
            }
        }
        return resultado;
    }

    /**
     * Crea un borrador usando el patrón indicado, con el monto recibido
     * y la fecha indicada.
     */
    public String aplicarSimple(String patronCodigo, String entidadId, String ejercicioId,
            String periodoId, LocalDate fecha, Dinero monto, String origenModulo) {
        // An unknown code and a non-1:1 pattern both raise IllegalArgumentException before any
        // connection is opened.
        JsonNode patron = buscarPatron(patronCodigo)
                .orElseThrow(() -> new IllegalArgumentException("No existe el patrón '" + patronCodigo + "'."));
        if (!esPatronSimple(patron)) {
            throw new IllegalArgumentException(
                    "El patrón '" + patronCodigo + "' no es 1:1 (débito único / crédito único); "
                    + "aplicarSimple no puede resolverlo. Ver la nota de alcance de AsientoPatronService.");
        }
        // Index 0 is the single element that esPatronSimple has just confirmed each array holds.
        JsonNode lineaDebito = patron.get("debito").get(0);
        JsonNode lineaCredito = patron.get("credito").get(0);

        try (Connection conn = dataSource.getConnection()) {
            // Both accounts are resolved before the transaction begins. If either line matches
            // none of its candidate codes, cuentaNoCargada's IllegalStateException aborts the call
            // with nothing written.
            String cuentaDebitoId = resolverCuenta(conn, entidadId, lineaDebito)
                    .orElseThrow(() -> cuentaNoCargada(lineaDebito, entidadId));
            String cuentaCreditoId = resolverCuenta(conn, entidadId, lineaCredito)
                    .orElseThrow(() -> cuentaNoCargada(lineaCredito, entidadId));

            // The same monto is used on both sides, so the draft always balances; a monto of 100
            // gives a debit of 100 on the first account and a credit of 100 on the second.
            List<LineaComprobanteInput> lineas = List.of(
                    LineaComprobanteInput.debito(cuentaDebitoId, monto),
                    LineaComprobanteInput.credito(cuentaCreditoId, monto));

            conn.setAutoCommit(false);
            try {
                // The voucher type is fixed to "diario", and the concept is taken from the
                // pattern's nombre.
                String comprobanteId = comprobanteRepository.insertarBorrador(conn, dialecto, entidadId,
                        ejercicioId, periodoId, fecha, "diario", patron.get("nombre").asText(),
                        origenModulo, lineas);
                conn.commit();
                return comprobanteId;
            } catch (RuntimeException | SQLException e) {
                conn.rollback();
                // SQLExceptions raised during the insert or commit are wrapped here without the
                // "No se pudo aplicar" prefix. The outer catch therefore sees only SQL failures
                // from opening the connection, from the lookups, from setAutoCommit or from
                // rollback.
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo aplicar el patrón: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the exception without throwing it. The message shows the raw candidate string, for
     * example "A|B", so it is clear which codes were tried.
     */
    private IllegalStateException cuentaNoCargada(JsonNode linea, String entidadId) {
        return new IllegalStateException(
                "La entidad no tiene cargada ninguna de las cuentas del patrón para '"
                + linea.get("descripcion").asText() + "' (códigos candidatos: " + linea.get("cuenta").asText()
                + "). Verifique el nomenclador de la entidad " + entidadId + ".");
    }

    // --- helpers ---

    private boolean esPatronSimple(JsonNode patron) {
        return patron.get("debito").size() == 1 && patron.get("credito").size() == 1;
    }

    private Optional<JsonNode> buscarPatron(String codigo) {
        for (JsonNode p : leerPatrones()) {
            // The first pattern whose codigo matches exactly is returned; any later entry with the
            // same code is never reached.
            if (p.get("codigo").asText().equals(codigo)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    /**
     * Prueba cada código candidato (separados por "|") en orden — el
     * primero que exista en la entidad gana.
     */
    private Optional<String> resolverCuenta(Connection conn, String entidadId, JsonNode linea) throws SQLException {
        // The pipe is escaped because split takes a regex. "A|B" yields ["A", "B"]: A is queried
        // first, and B only when A is not loaded for the entity.
        String[] candidatos = linea.get("cuenta").asText().split("\\|");
        for (String codigo : candidatos) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id FROM cuentas WHERE entidad_id = ? AND codigo = ?")) {
                ps.setString(1, entidadId);
                ps.setString(2, codigo);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(rs.getString(1));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private JsonNode leerPatrones() {
        // The resource is opened and parsed again on every call; nothing is cached between calls.
        try (InputStream in = getClass().getResourceAsStream("/seed/asientos_patrones.json")) {
            if (in == null) {
                throw new IllegalStateException("No se encontró /seed/asientos_patrones.json en el classpath.");
            }
            // Only the array under the "datos" key is returned; callers iterate it directly as the
            // list of patterns.
            return mapper.readTree(in).get("datos");
        } catch (IOException e) {
            throw new RuntimeException("No se pudo leer asientos_patrones.json: " + e.getMessage(), e);
        }
    }
}
