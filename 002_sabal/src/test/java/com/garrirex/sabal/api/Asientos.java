/*
 * Test fixture that sets up one entity on a new engine for the current year. It records the
 * fiscal-year id and the id of the current month's period, and maps account codes to ids in both
 * directions. Tests use `cuerpo` to build request bodies with those ids already filled in,
 * `cuenta` to turn a code into an id, and `de` to read a posted voucher back as code, side and
 * amount lines.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Una entidad puesta en marcha en el año en curso, con lo que los subsistemas piden del contexto
 * (ejercicio, período del mes) y la lectura de un comprobante como la muestra Libros.
 */
final class Asientos {

    /**
     * Each fixture starts its own engine, so all of a test class's data lives in one temporary
     * folder.
     */
    final MotorSabal motor = MotorSabal.arrancar();
    final String ejercicio;
    final String periodo;
    /**
     * An ISO date such as "2024-03-15", used both as a field value and as a query parameter.
     */
    final String hoy = LocalDate.now().toString();
    private final Map<String, String> idPorCodigo = new HashMap<>();
    private final Map<String, String> codigoPorId = new HashMap<>();

    Asientos() {
        // `ponerEnMarcha` sets the motor's token and entity before the account list is read below.
        JsonNode puesta = motor.ponerEnMarcha(LocalDate.now().getYear());
        ejercicio = puesta.get("ejercicioId").asText();
        // The month map is keyed by the month number as text, so March is looked up with "3".
        periodo = puesta.get("periodoIdPorMes").get(String.valueOf(LocalDate.now().getMonthValue())).asText();
        // Both maps are filled from the same list: `cuenta` looks up by code, and `de` turns the
        // account ids on voucher lines back into codes.
        for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
            idPorCodigo.put(c.get("codigo").asText(), c.get("id").asText());
            codigoPorId.put(c.get("id").asText(), c.get("codigo").asText());
        }
    }

    /** Un cuerpo JSON con la entidad, el ejercicio, el período, la fecha y quien asienta, más los pares dados. */
    Map<String, Object> cuerpo(Object... pares) {
        // `Map.of` rejects null values, so `motor.entidad` must already be set, which the
        // constructor guarantees. The pairs can override any of these defaults.
        Map<String, Object> c = new LinkedHashMap<>(Map.of("entidadId", motor.entidad, "ejercicioId", ejercicio,
                "periodoId", periodo, "fecha", hoy, "asentadoPor", "duena"));
        // Arguments alternate between a key and a value. A key must be a String, and an odd count
        // throws when the last value is read.
        for (int i = 0; i < pares.length; i += 2) {
            c.put((String) pares[i], pares[i + 1]);
        }
        return c;
    }

    String cuenta(String codigo) {
        // Returns null for a code that is not in the chart read at startup.
        return idPorCodigo.get(codigo);
    }

    /** Las líneas de un comprobante asentado, "código D|C importe", en su orden. */
    List<String> de(String comprobanteId) {
        // Any state other than posted fails the test before the lines are read.
        if (!"asentado".equals(ok(motor.get("/api/comprobantes/" + comprobanteId)).get("estado").asText())) {
            throw new AssertionError("El comprobante " + comprobanteId + " no quedó asentado");
        }
        List<String> lineas = new ArrayList<>();
        for (JsonNode l : ok(motor.get("/api/comprobantes/" + comprobanteId + "/lineas"))) {
            // A line is a debit when its debit amount is positive, and a credit otherwise. The
            // amount text is kept as the engine sent it, for example "183 D 126.00".
            boolean debe = new BigDecimal(l.get("debito").asText()).signum() > 0;
            lineas.add(codigoPorId.get(l.get("cuentaId").asText()) + (debe ? " D " : " C ")
                    + (debe ? l.get("debito") : l.get("credito")).asText());
        }
        return lineas;
    }

    /** Alta de almacén y producto, como en Almacén, con una entrada de compra inicial. */
    String[] almacenYProducto(String codigo, String cuentaInventario, String cantidad, String costo) {
        // Returns the warehouse id first and the product id second, and tests index the array in
        // that order.
        String almacen = ok(motor.post("/api/almacenes", Map.of("entidadId", motor.entidad, "nombre",
                "Almacén " + codigo, "responsable", ""))).get("id").asText();
        String producto = ok(motor.post("/api/productos", Map.of("entidadId", motor.entidad, "codigo", codigo,
                "descripcion", "Producto " + codigo, "unidadMedida", "U",
                "cuentaInventarioCodigo", cuentaInventario))).get("id").asText();
        // With a null quantity no entry is posted and stock starts at zero. `Map.of` would reject
        // a null quantity or cost anyway.
        if (cantidad != null) {
            ok(motor.post("/api/inventario/entradas", Map.of("entidadId", motor.entidad, "productoId", producto,
                    "almacenId", almacen, "tipo", "entrada_compra", "fecha", hoy, "cantidad", cantidad,
                    "costoUnitario", costo)));
        }
        return new String[] {almacen, producto};
    }

    void cerrar() throws Exception {
        motor.close();
    }
}
