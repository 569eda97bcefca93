package com.garrirex.sabal.seed;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrirex.sabal.data.soporte.UuidV7;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Importa el seed del nomenclador de cuentas a la base del cliente.
 *
 * Lee dos recursos del classpath:
 *   /seed/nomenclador_cuentas_494_2016.json
 *   /seed/subcuentas_494_2016.json
 *
 * Filtrado: las cuentas con 'tipo_entidad_aplicable' == null son universales; las que
 * tienen la lista se incluyen solo si el tipo de la entidad aparece en ella.
 */
public final class CuentaSeedImporter {

    /**
     * The counts are of rows queued in each batch. They are not the update counts returned by the
     * database.
     */
    public record ResultadoImportacion(int cuentasImportadas, int subcuentasImportadas) {}

    private static final String RECURSO_CUENTAS = "/seed/nomenclador_cuentas_494_2016.json";
    private static final String RECURSO_SUBCUENTAS = "/seed/subcuentas_494_2016.json";

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param conn        conexión local.
     * @param entidadId   id de la entidad destino.
     * @param tipoEntidad tipo de la entidad (filtra las cuentas).
     */
    public ResultadoImportacion importar(Connection conn, String entidadId, String tipoEntidad)
            throws SQLException {

        // Both seeds are read before any insert runs. A missing resource therefore fails before
        // anything is written.
        JsonNode cuentasSeed = leerJson(RECURSO_CUENTAS).get("datos");
        JsonNode subcuentasSeed = leerJson(RECURSO_SUBCUENTAS).get("datos");

        Map<String, String> cuentaIdPorCodigo = new HashMap<>();
        int cuentasImportadas = 0;

        // Una entidad solo puede tener UNA cuenta por código: el seed trae a veces la misma
        // cuenta una vez universal y otra restringida a un tipo de entidad. Si aplica a este
        // tipo, gana la MÁS ESPECÍFICA (con restricción); si no aplica, la universal.
        Map<String, JsonNode> porCodigo = new LinkedHashMap<>();
        for (JsonNode c : cuentasSeed) {
            if (!aplicaAEntidad(c, tipoEntidad)) continue;
            String codigo = c.get("codigo").asText();
            JsonNode existente = porCodigo.get(codigo);
            // Only a restricted definition can replace a universal one. Between two of the same
            // kind, the first one seen is kept.
            if (existente == null || esMasEspecifica(c, existente)) {
                porCodigo.put(codigo, c);
            }
        }

        String sqlCuenta = """
            INSERT INTO cuentas
                (id, entidad_id, codigo, nombre, naturaleza, grupo, clase, rango_desde, rango_hasta,
                 requiere_subcuenta_obligatoria, permite_movimiento, requiere_analisis_por, activa,
                 origen, resolucion_origen, uso_y_contenido)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = conn.prepareStatement(sqlCuenta)) {
            for (JsonNode c : porCodigo.values()) {
                String codigo = c.get("codigo").asText();
                // Each import generates new ids. Running it twice for the same entity inserts a
                // second set of rows.
                String id = UuidV7.generar().toString();
                // This map links each subcuenta to the id of the account that was actually
                // inserted for its code.
                cuentaIdPorCodigo.put(codigo, id);

                ps.setString(1, id);
                ps.setString(2, entidadId);
                ps.setString(3, codigo);
                ps.setString(4, c.get("nombre").asText());
                ps.setString(5, c.get("naturaleza").asText());
                ps.setString(6, textoONulo(c, "grupo"));
                ps.setString(7, c.get("clase").asText());
                ps.setString(8, textoONulo(c, "rango_desde"));
                ps.setString(9, textoONulo(c, "rango_hasta"));
                ps.setBoolean(10, c.get("requiere_subcuenta_obligatoria").asBoolean());
                ps.setBoolean(11, c.get("permite_movimiento").asBoolean());
                // requiere_analisis_por es un array -> se guarda como JSON.
                ps.setString(12, c.has("requiere_analisis_por")
                        ? c.get("requiere_analisis_por").toString() : "[]");
                // Every imported account starts as active.
                ps.setBoolean(13, true);
                ps.setString(14, textoONulo(c, "origen"));
                ps.setString(15, textoONulo(c, "resolucion_origen"));
                ps.setString(16, textoONulo(c, "uso_y_contenido"));
                ps.addBatch();
                cuentasImportadas++;
            }
            // Accounts are written before subcuentas because subcuentas refer to the generated
            // account ids.
            ps.executeBatch();
        }

        int subcuentasImportadas = 0;
        String sqlSub = """
            INSERT INTO subcuentas (id, cuenta_id, codigo, nombre, obligatoria) VALUES (?, ?, ?, ?, ?)
            """;
        // This runs on the same connection as the account insert. Whether both inserts succeed or
        // fail together depends on the caller's transaction settings.
        try (PreparedStatement ps = conn.prepareStatement(sqlSub)) {
            for (JsonNode s : subcuentasSeed) {
                String cuentaCodigo = s.get("cuenta_codigo").asText();
                String cuentaId = cuentaIdPorCodigo.get(cuentaCodigo);
                // Subcuentas whose parent account was filtered out are skipped without any error.
                if (cuentaId == null) continue; // su cuenta padre no aplica a este tipo de entidad
                ps.setString(1, UuidV7.generar().toString());
                ps.setString(2, cuentaId);
                ps.setString(3, s.get("codigo").asText());
                ps.setString(4, s.get("nombre").asText());
                ps.setBoolean(5, s.get("obligatoria").asBoolean());
                ps.addBatch();
                subcuentasImportadas++;
            }
            ps.executeBatch();
        }

        return new ResultadoImportacion(cuentasImportadas, subcuentasImportadas);
    }

    /** Entre dos definiciones del mismo código, gana la restringida a un tipo de entidad. */
    private boolean esMasEspecifica(JsonNode candidata, JsonNode actual) {
        boolean candidataEspecifica = candidata.hasNonNull("tipo_entidad_aplicable");
        boolean actualEspecifica = actual.hasNonNull("tipo_entidad_aplicable");
        // Only a restricted candidate replacing a universal current entry returns true.
        return candidataEspecifica && !actualEspecifica;
    }

    /** Una cuenta aplica si no tiene restricción de tipo, o si la lista incluye a este tipo. */
    private boolean aplicaAEntidad(JsonNode cuenta, String tipoEntidad) {
        JsonNode aplicable = cuenta.get("tipo_entidad_aplicable");
        // A missing field and an explicit null both mean the account applies to every entity type.
        if (aplicable == null || aplicable.isNull()) return true;
        for (JsonNode t : aplicable) {
            // The type must match exactly, including case.
            if (t.asText().equals(tipoEntidad)) return true;
        }
        return false;
    }

    private String textoONulo(JsonNode nodo, String campo) {
        JsonNode v = nodo.get(campo);
        return (v == null || v.isNull()) ? null : v.asText();
    }

    private JsonNode leerJson(String recursoClasspath) {
        try (InputStream in = getClass().getResourceAsStream(recursoClasspath)) {
            if (in == null) {
                throw new IllegalStateException(
                        "No se encontró el recurso de seed " + recursoClasspath
                                + " en el classpath. ¿Se generó data/seed/*.json antes de compilar?");
            }
            // Only read failures are wrapped here. The IllegalStateException thrown above for a
            // missing resource propagates unchanged.
            return mapper.readTree(in);
        } catch (IOException e) {
            throw new RuntimeException("No se pudo leer el seed " + recursoClasspath + ": " + e.getMessage(), e);
        }
    }
}
