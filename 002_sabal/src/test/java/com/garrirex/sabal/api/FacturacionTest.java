/*
 * Runs the sales invoicing side of the Sabal engine through MotorSabal, on one Asientos fixture
 * shared by the class: customers, draft invoices, issue with tax and payment type, debit and
 * credit notes, returns, the PDF and one JavaFX screen. Helpers cliente, borrador, emitir and
 * estado wrap the requests. Assertions read each posted voucher through a.de as account, D or C
 * and amount, and read stock through the inventory endpoint. Some steps read invoice line ids
 * straight from the lineas_factura table over motor.jdbc, because the returns take those ids. The
 * screen test runs only when DISPLAY is set and touches its nodes inside Pantallas.en.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;
import com.garrirex.sabal.Pantallas;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.launcher.pantallas.PantallaFacturacion;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sabal Facturas: clientes y facturas, de la emisión a las notas, la devolución y el PDF. */
class FacturacionTest {

    /**
     * Created once before the first test and shared by all of them.
     */
    private static Asientos a;
    private static MotorSabal motor;

    @BeforeAll
    static void arrancar() {
        a = new Asientos();
        motor = a.motor;
    }

    @AfterAll
    static void detener() throws Exception {
        a.cerrar();
    }

    /**
     * The NIT may be empty; whether that blocks issuing depends on juridica, as the second test
     * shows.
     */
    private String cliente(String nombre, String nit, boolean juridica) {
        return ok(motor.post("/api/clientes", Map.of("entidadId", motor.entidad, "nombre", nombre, "nit", nit,
                "esPersonaJuridica", juridica))).get("id").asText();
    }

    /**
     * A draft dated today with the single given line; returns its id.
     */
    private String borrador(String cliente, Map<String, Object> linea) {
        return ok(motor.post("/api/facturas", Map.of("entidadId", motor.entidad, "clienteId", cliente,
                "fecha", a.hoy, "lineas", List.of(linea)))).get("id").asText();
    }

    /**
     * Returns the raw reply so callers can check refused issues as well as successful ones; series
     * A and the fixture's year and period are fixed.
     */
    private MotorSabal.Respuesta emitir(String factura, String tipoPago, String tasaImpuesto) {
        return motor.post("/api/facturas/" + factura + "/emitir", Map.of("ejercicioId", a.ejercicio,
                "periodoId", a.periodo, "serie", "A", "tipoPago", tipoPago, "asentadoPor", "duena",
                "tasaImpuesto", tasaImpuesto));
    }

    /**
     * Reads the invoice state, such as borrador, emitida or anulada.
     */
    private String estado(String factura) {
        return ok(motor.get("/api/facturas/" + factura + "/estado")).get("estado").asText();
    }

    @Test
    void facturaConMercanciaEImpuestoNotasDevolucionYPdf() throws Exception {
        // 10 units in stock at 4.00 each.
        String[] ap = a.almacenYProducto("F-1", "189", "10", "4.00");
        String cliente = cliente("Cafetería El Sol", "30012345678", true);
        // Three coffees at 10.00 tied to product and warehouse, plus a service line with no
        // product whose quantity is sent as the string "1".
        String factura = ok(motor.post("/api/facturas", Map.of("entidadId", motor.entidad, "clienteId", cliente,
                "fecha", a.hoy, "lineas", List.of(
                        Map.of("descripcion", "Café molido", "cantidad", 3, "precioUnitario", "10.00",
                                "productoId", ap[1], "almacenId", ap[0]),
                        Map.of("descripcion", "Servicio de entrega", "cantidad", "1", "precioUnitario", "20.00")))))
                .get("id").asText();
        assertEquals("borrador", estado(factura));

        // 50.00 de ventas y 10 % de impuesto a crédito; el costo de los 3 cafés sale de 189.
        JsonNode emitida = ok(emitir(factura, "CREDITO", "10"));
        // Sales are 3 × 10.00 + 20.00 = 50.00, and 10 % adds 5.00, so 55.00 is debited on credit;
        // the cost is 3 × 4.00 = 12.00.
        assertEquals(List.of("135-139 D 55.00", "900-913 C 50.00", "805-809 C 5.00", "814-817 D 12.00",
                "189 C 12.00"), a.de(emitida.get("comprobanteId").asText()));
        assertEquals("emitida", estado(factura));
        // 10 − 3 = 7 left.
        assertEquals(7, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
        // The first invoice of series A prints as A-1, with the 55.00 total.
        try (var pdf = Loader.loadPDF(motor.bytes("/api/facturas/" + factura + "/pdf"))) {
            String texto = new PDFTextStripper().getText(pdf);
            assertTrue(texto.contains("FACTURA A-1") && texto.contains("Total: 55.00"), texto);
        }

        // An 8.00 cash debit note, sent without a tax rate.
        JsonNode notaDebito = ok(motor.post("/api/facturas/" + factura + "/nota-debito", a.cuerpo("serie", "ND",
                "tipoPago", "CONTADO", "lineas", List.of(Map.of("descripcion", "Flete", "cantidad", 1,
                        "precioUnitario", "8.00")))));
        assertEquals("emitida", estado(notaDebito.get("notaDebitoId").asText()));
        // Una nota responde el número de su comprobante, como la factura.
        assertEquals(List.of("101-108 D 8.00", "900-913 C 8.00"), a.de(notaDebito.get("comprobanteId").asText()));
        // Its number comes back as a JSON number.
        assertTrue(notaDebito.get("numero").isNumber(), notaDebito.toString());

        // Se devuelve un café: se revierte la venta a su precio y el costo al promedio vigente.
        String lineaCafe;
        try (var conn = motor.jdbc(); var ps = conn.prepareStatement(
                "SELECT id FROM lineas_factura WHERE factura_id = ? AND linea = 1")) {
            ps.setString(1, factura);
            var rs = ps.executeQuery();
            rs.next();
            lineaCafe = rs.getString(1);
        }
        // The body from a.cuerpo is changed in place by the later steps with put and remove.
        Map<String, Object> devolucion = a.cuerpo("motivo", "Bolsa rota",
                "lineas", List.of(Map.of("lineaFacturaId", lineaCafe, "cantidad", 1)));
        // One coffee reverses 10.00 of sales and 10 % = 1.00 of tax, crediting 11.00, and its cost
        // at the 4.00 average goes back to 189.
        assertEquals(List.of("800-804 D 10.00", "805-809 D 1.00", "135-139 C 11.00", "189 D 4.00", "814-817 C 4.00"),
                a.de(ok(motor.post("/api/facturas/" + factura + "/devolucion", devolucion)).get("comprobanteId").asText()));
        // 7 + 1 = 8.
        assertEquals(8, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
        // Only 3 − 1 = 2 coffees are still returnable, so asking for 3 answers 400.
        devolucion.put("lineas", List.of(Map.of("lineaFacturaId", lineaCafe, "cantidad", 3)));
        assertEquals(400, motor.post("/api/facturas/" + factura + "/devolucion", devolucion).estado());
        // Si su comprobante no se asienta (sin ejercicio), la devolución no reingresa nada al almacén.
        devolucion.put("lineas", List.of(Map.of("lineaFacturaId", lineaCafe, "cantidad", 1)));
        devolucion.remove("ejercicioId");
        assertEquals(409, motor.post("/api/facturas/" + factura + "/devolucion", devolucion).estado());
        assertEquals(8, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
        // The fiscal year goes back in before the body is used again.
        devolucion.put("ejercicioId", a.ejercicio);

        // Emitida en dólares a 24, la devolución revierte en CUP lo que se asentó.
        String enDolares = borrador(cliente, Map.of("descripcion", "Flete", "cantidad", 2, "precioUnitario", "5.00"));
        // 2 × 5.00 = 10.00 dollars, posted at 24 per dollar.
        ok(motor.post("/api/facturas/" + enDolares + "/emitir", a.cuerpo("serie", "A", "tipoPago", "CREDITO",
                "moneda", "USD", "tasaCambio", "24")));
        // This invoice has one line, so the first row is its line.
        try (var conn = motor.jdbc(); var ps = conn.prepareStatement("SELECT id FROM lineas_factura WHERE factura_id = ?")) {
            ps.setString(1, enDolares);
            var rs = ps.executeQuery();
            rs.next();
            devolucion.put("lineas", List.of(Map.of("lineaFacturaId", rs.getString(1), "cantidad", 1)));
        }
        // One unit reverses 5.00 × 24 = 120.00.
        assertEquals(List.of("800-804 D 120.00", "135-139 C 120.00"),
                a.de(ok(motor.post("/api/facturas/" + enDolares + "/devolucion", devolucion)).get("comprobanteId").asText()));

        // Cancels the first invoice with a credit note of series NC.
        JsonNode notaCredito = ok(motor.post("/api/facturas/" + factura + "/anular-por-nota-credito",
                Map.of("serieNotaCredito", "NC", "asentadoPor", "duena")));
        assertTrue(notaCredito.get("numero").isNumber(), notaCredito.toString());
        assertEquals("anulada", estado(factura));
        assertEquals("emitida", estado(notaCredito.get("notaCreditoId").asText()));
        // La nota de crédito devuelve al almacén los dos cafés vendidos y no devueltos.
        assertEquals(10, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());
        // The invoice's original voucher is marked as reversed by a counter-entry.
        assertEquals("anulado_por_contraasiento",
                ok(motor.get("/api/comprobantes/" + emitida.get("comprobanteId").asText())).get("estado").asText());
    }

    @Test
    void nitCantidadesYEstadoDeLaFactura() {
        // Only 2 units in stock, fewer than the 5 on the draft below.
        String[] ap = a.almacenYProducto("F-2", "189", "2", "4.00");
        Map<String, Object> servicio = Map.of("descripcion", "Asesoría", "cantidad", 1, "precioUnitario", "100.00");

        // Una persona jurídica sin NIT no recibe factura; una persona natural sí.
        MotorSabal.Respuesta sinNit = emitir(borrador(cliente("Empresa sin NIT", "", true), servicio), "CONTADO", "0");
        assertEquals(409, sinNit.estado());
        assertTrue(sinNit.error().contains("persona jurídica"), sinNit.error());
        String natural = borrador(cliente("Juan Pérez", "", false), servicio);
        // Cash at a zero rate gives 100.00 on 101-108 and 900-913, with no tax line.
        assertEquals(List.of("101-108 D 100.00", "900-913 C 100.00"),
                a.de(ok(emitir(natural, "CONTADO", "0")).get("comprobanteId").asText()));
        // Issuing an invoice already issued answers 409.
        assertEquals(409, emitir(natural, "CONTADO", "0").estado());

        // Sin existencia suficiente la emisión no ocurre: ni comprobante, ni salida, y sigue en borrador.
        String cliente = cliente("Bodega La Esquina", "30099988877", true);
        String grande = borrador(cliente, Map.of("descripcion", "Café", "cantidad", 5, "precioUnitario", "10.00",
                "productoId", ap[1], "almacenId", ap[0]));
        // 5 wanted against 2 in stock.
        MotorSabal.Respuesta sinExistencia = emitir(grande, "CONTADO", "0");
        assertEquals(409, sinExistencia.estado());
        assertTrue(sinExistencia.error().startsWith("No hay existencia suficiente"), sinExistencia.error());
        assertEquals("borrador", estado(grande));
        assertEquals(2, ok(motor.get("/api/inventario/existencia?productoId=" + ap[1] + "&almacenId=" + ap[0]))
                .get("cantidad").asInt());

        // Una línea con producto necesita almacén; una factura en borrador no admite devoluciones.
        assertEquals(400, motor.post("/api/facturas", Map.of("entidadId", motor.entidad, "clienteId", cliente,
                "fecha", a.hoy, "lineas", List.of(Map.of("descripcion", "Café", "cantidad", 1,
                        "precioUnitario", "10.00", "productoId", ap[1])))).estado());
        // The draft left by the failed issue cannot be cancelled by a credit note, which answers
        // 409.
        assertEquals(409, motor.post("/api/facturas/" + grande + "/anular-por-nota-credito",
                Map.of("serieNotaCredito", "NC", "asentadoPor", "duena")).estado());
    }

    @Test
    void laPantallaDejaElIdDeLaFacturaEmitidaParaLaNotaDeCredito() throws Exception {
        // Skipped rather than failed when no display is set.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "hace falta una pantalla (Xvfb)");
        Pantallas.arrancar();
        // The client takes the engine's base URL and token, so the screen talks to the same engine
        // as the direct requests.
        ApiClient api = new ApiClient(motor.base);
        api.establecerToken(motor.token);
        // The window is built inside Pantallas.en, which hands back the lambda's value; every
        // later read or change of a node goes through it too.
        Stage ventana = Pantallas.en(() -> {
            Contexto.INSTANCIA.establecerEntidad(motor.entidad, "La Ceiba SRL");
            // The year and period labels are cut from a.hoy: its first four characters, then the
            // two after the fifth.
            Contexto.INSTANCIA.establecerEjercicio(a.ejercicio, a.hoy.substring(0, 4));
            Contexto.INSTANCIA.establecerPeriodo(a.periodo, a.hoy.substring(5, 7));
            Stage s = new Stage();
            new PantallaFacturacion(api).mostrarEn(s, "Sabal Facturas");
            return s;
        });
        try {
            Parent raiz = ventana.getScene().getRoot();
            // Un cliente (persona natural, sin NIT) y una línea de 120.00 en borrador; luego se emite.
            Pantallas.pulsar(raiz, "Registrar cliente");
            Pantallas.en(() -> {
                // The scene is laid out first so that the table has made its cells; the row 0 cell
                // of the Precio unitario column is then found and its text field set to 120.00.
                raiz.layout();
                TableCell<?, ?> precio = Pantallas.nodo(raiz, TableCell.class, c -> c.getIndex() == 0
                        && c.getTableColumn() != null && "Precio unitario".equals(c.getTableColumn().getText()));
                ((TextField) precio.getGraphic()).setText("120.00");
                return null;
            });
            Pantallas.pulsar(raiz, "Crear factura (borrador)");
            Pantallas.pulsar(raiz, "Emitir factura (4.4)");
            // Waits for the notice that issuing shows and keeps its text before closing it with
            // OK.
            DialogPane aviso = Pantallas.dialogo(10);
            String texto = Pantallas.en(aviso::getContentText);
            Pantallas.responder(aviso, ButtonType.OK);
            // The screen leaves the issued invoice's id in the field used for the credit note,
            // found by its prompt text.
            String factura = Pantallas.en(() -> Pantallas.nodo(raiz, TextField.class,
                    t -> "id de la factura emitida a anular".equals(t.getPromptText())).getText());
            assertEquals("emitida", estado(factura));
            // The notice names the same id.
            assertTrue(texto.contains(factura), texto);
        } finally {
            // Closes the window even when an assertion fails.
            Pantallas.en(() -> {
                ventana.close();
                return null;
            });
        }
    }
}
