/*
 * Builds financial statements by reading a JSON mapping resource from the classpath and combining
 * it with account balances from BalanceComprobacionService. calcular walks the mapping's lines in
 * order: detalle lines sum account balances, total lines add or subtract values of earlier lines,
 * and an optional cuadre check compares two lines. The public methods differ only in which mapping
 * resource they pass. comparar runs calcular once per fiscal year and pairs the lines by orden.
 * Each call rereads the resource and reloads the balances; only the mapper and the balance service
 * persist across calls.
 */
package com.garrirex.sabal.api.reportes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrirex.sabal.api.contabilidad.BalanceComprobacionService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public final class EstadoFinancieroService {

    /**
     * Reused for every resource read.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final BalanceComprobacionService balanceService;

    /**
     * The balance service is built here from the given data source and dialect rather than
     * injected.
     */
    public EstadoFinancieroService(DataSource dataSource, Dialecto dialecto) {
        this.balanceService = new BalanceComprobacionService(dataSource, dialecto);
    }

    public Reporte calcularEstadoSituacion(String entidadId, String ejercicioId) {
        return calcular("/seed/mapeo_estado_situacion.json", entidadId, ejercicioId);
    }

    public Reporte calcularEstadoResultado(String entidadId, String ejercicioId) {
        return calcular("/seed/mapeo_estado_resultado.json", entidadId, ejercicioId);
    }

    // =====================================================================
    // Comparativo entre ejercicios
    // =====================================================================

    public ReporteComparativo compararEstadoSituacion(String entidadId, String ejercicioIdA, String ejercicioIdB) {
        return comparar("/seed/mapeo_estado_situacion.json", entidadId, ejercicioIdA, ejercicioIdB);
    }

    public ReporteComparativo compararEstadoResultado(String entidadId, String ejercicioIdA, String ejercicioIdB) {
        return comparar("/seed/mapeo_estado_resultado.json", entidadId, ejercicioIdA, ejercicioIdB);
    }

    /**
     * Lines of report A drive the output, so a B line whose orden is absent in A is dropped. An A
     * line missing from B gets a null valorB and a null variacion. The name of the result comes
     * from A.
     */
    private ReporteComparativo comparar(String recursoClasspath, String entidadId, String ejercicioIdA, String ejercicioIdB) {
        Reporte a = calcular(recursoClasspath, entidadId, ejercicioIdA);
        Reporte b = calcular(recursoClasspath, entidadId, ejercicioIdB);

        java.util.Map<Integer, LineaReporte> lineasB = new java.util.HashMap<>();
        // If B repeats an orden, the later line wins.
        for (LineaReporte ln : b.lineas()) lineasB.put(ln.orden(), ln);

        List<LineaComparativa> lineas = new ArrayList<>();
        for (LineaReporte lnA : a.lineas()) {
            LineaReporte lnB = lineasB.get(lnA.orden());
            Dinero valorA = lnA.valor();
            Dinero valorB = lnB != null ? lnB.valor() : null;
            // Example: A 500 and B 300 give a variacion of valorA.menos(valorB). Lines whose tipo
            // is neither detalle nor total carry null, so their variacion is null.
            Dinero variacion = (valorA != null && valorB != null) ? valorA.menos(valorB) : null;
            lineas.add(new LineaComparativa(lnA.orden(), lnA.nivel(), lnA.etiqueta(), lnA.tipo(), valorA, valorB, variacion));
        }
        return new ReporteComparativo(a.nombre(), ejercicioIdA, ejercicioIdB, lineas);
    }

    // =====================================================================
    // Motor genérico — se manda el archivo de mapeo, no la lógica.
    // =====================================================================

    private Reporte calcular(String recursoClasspath, String entidadId, String ejercicioId) {
        // The root must hold "datos" with "lineas". Jackson's get returns null for a missing
        // field, so a missing key fails with a NullPointerException on first use.
        JsonNode raiz = leerJson(recursoClasspath);
        JsonNode datos = raiz.get("datos");
        JsonNode lineasJson = datos.get("lineas");

        // Saldos agregados por código de cuenta, vía balance de comprobación.
        Map<String, Dinero> saldoPorCodigo = new HashMap<>();
        for (BalanceComprobacionService.SaldoCuenta s : balanceService.calcular(entidadId, ejercicioId)) {
            // A repeated codigo overwrites the earlier saldo.
            saldoPorCodigo.put(s.codigo(), s.saldo());
        }

        Map<Integer, Dinero> valorPorOrden = new HashMap<>();
        List<LineaReporte> lineas = new ArrayList<>();

        // Lines are evaluated in file order. A total can see only orden values stored by earlier
        // lines; a forward or unknown reference resolves to CERO.
        for (JsonNode ln : lineasJson) {
            int orden = ln.get("orden").asInt();
            int nivel = ln.get("nivel").asInt();
            String etiqueta = ln.get("etiqueta").asText();
            String tipo = ln.get("tipo").asText();
            Dinero valor = null;

            // Codes not in the balance count as CERO. A negative signo negates the sum: cuentas
            // 101 and 102 holding 40 and 60 with signo -1 give CERO.menos(100).
            if ("detalle".equals(tipo)) {
                JsonNode cuentasNode = ln.get("cuentas");
                Dinero suma = Dinero.CERO;
                for (JsonNode c : cuentasNode) {
                    suma = suma.mas(saldoPorCodigo.getOrDefault(c.asText(), Dinero.CERO));
                }
                int signo = ln.has("signo") ? ln.get("signo").asInt() : 1;
                valor = (signo < 0) ? Dinero.CERO.menos(suma) : suma;
                valorPorOrden.put(orden, valor);

            } else if ("total".equals(tipo)) {
                Dinero suma = Dinero.CERO;
                // Each reference is a string, and a leading "-" subtracts it. With 10→500 and
                // 20→150, ["10","-20"] gives 350. A non-numeric reference throws
                // NumberFormatException.
                for (JsonNode refNode : ln.get("suma_ordenes")) {
                    String ref = refNode.asText();
                    boolean negativo = ref.startsWith("-");
                    int ordenRef = Integer.parseInt(negativo ? ref.substring(1) : ref);
                    Dinero valorRef = valorPorOrden.getOrDefault(ordenRef, Dinero.CERO);
                    suma = negativo ? suma.menos(valorRef) : suma.mas(valorRef);
                }
                valor = suma;
                valorPorOrden.put(orden, valor);
            }
            // Any other tipo keeps a null valor and is not stored in valorPorOrden, so totals that
            // reference it read CERO.
            lineas.add(new LineaReporte(orden, nivel, etiqueta, tipo, valor));
        }

        // cuadra stays null when the mapping has no cuadre. Otherwise it is Dinero.equals between
        // the two referenced lines, with missing ones taken as CERO.
        Boolean cuadra = null;
        if (datos.has("cuadre")) {
            int izq = datos.get("cuadre").get("izquierda").asInt();
            int der = datos.get("cuadre").get("derecha").asInt();
            cuadra = valorPorOrden.getOrDefault(izq, Dinero.CERO)
                    .equals(valorPorOrden.getOrDefault(der, Dinero.CERO));
        }

        return new Reporte(datos.get("nombre").asText(), lineas, cuadra);
    }

    private JsonNode leerJson(String recurso) {
        // The leading "/" makes the path absolute on the classpath. try-with-resources closes the
        // stream. A missing resource raises IllegalStateException, and read errors are wrapped in
        // RuntimeException.
        try (InputStream in = getClass().getResourceAsStream(recurso)) {
            if (in == null) throw new IllegalStateException("No se encontró " + recurso + " en el classpath.");
            return mapper.readTree(in);
        } catch (IOException e) {
            throw new RuntimeException("No se pudo leer " + recurso + ": " + e.getMessage(), e);
        }
    }

    // =====================================================================
    // Tipos de salida
    // =====================================================================

    public record LineaReporte(int orden, int nivel, String etiqueta, String tipo, Dinero valor) {}

    /**
     * A null cuadra means no check was configured.
     */
    public record Reporte(String nombre, List<LineaReporte> lineas, Boolean cuadra) {

        /**
         * Returns the first line whose etiqueta matches exactly. Null covers two cases: no
         * matching line, and a matching line whose valor is null.
         */
        public Dinero valorDe(String etiqueta) {
            return lineas.stream()
                    .filter(l -> l.etiqueta().equals(etiqueta))
                    .findFirst()
                    .map(LineaReporte::valor)
                    .orElse(null);
        }
    }

    public record LineaComparativa(int orden, int nivel, String etiqueta, String tipo,
                                   Dinero valorA, Dinero valorB, Dinero variacion) {}

    public record ReporteComparativo(String nombre, String ejercicioIdA, String ejercicioIdB, List<LineaComparativa> lineas) {}
}
