/*
 * Builds a desktop screen with five stacked forms that post to the costs endpoints of the API:
 * create a cost centre, create an expense element, open a production order, charge an expense to
 * an open order, and close an order. Dropdowns for cost centres, expense elements and open orders
 * are filled by GET requests scoped to the active entity id taken from Contexto. Both open-order
 * dropdowns are reloaded after an order is opened or closed. Every handler catches
 * RuntimeException and passes its message to mostrarError, and the Proceso menu items fire the
 * same buttons.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.time.LocalDate;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/** Subsistema Costos: centros de costo, elementos de gasto y flujo de órdenes
 *  de producción (abrir orden, imputar gasto, cerrar). */
public final class PantallaCostos extends SubsistemaBaseController {
    private TextField codigoCentroCosto;
    private TextField nombreCentroCosto;
    private Label resultadoCentroCosto;
    private Button crearCentroCosto;

    private TextField codigoElementoGasto;
    private TextField nombreElementoGasto;
    private Label resultadoElementoGasto;
    private Button crearElementoGasto;

    private ComboBox<OpcionConId> productoOrden;
    private ComboBox<OpcionConId> almacenOrden;
    private Label resultadoOrden;
    private Button abrirOrden;

    private ComboBox<OpcionConId> ordenIdImputar;
    private TextField cuentaGastoOrigen;
    private TextField cuentaWip;
    private ComboBox<OpcionConId> centroCostoImputar;
    private ComboBox<OpcionConId> elementoGastoImputar;
    private TextField montoImputar;
    private TextField conceptoImputar;
    private Label resultadoImputar;
    private Button imputarGasto;

    private ComboBox<OpcionConId> ordenIdCerrar;
    private TextField cuentaWipCierre;
    private TextField cantidadProducida;
    private Label resultadoCierre;
    private Button cerrarOrden;

    /**
     * Content is built here, before alNuevo or the menu items can run, because construirContenido
     * is what assigns every field they read.
     */
    public PantallaCostos(ApiClient api) {
        super(api);
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "", Contexto.INSTANCIA.usuarioProperty().get());
    }

    /** Igual que {@link #construirComboProducto()}, pero para el catálogo de
     *  centros de costo. Sin entidad activa el desplegable queda vacío; la
     *  selección es opcional al imputar. */
    private ComboBox<OpcionConId> construirComboCentroCosto() {
        var combo = new ComboBox<OpcionConId>();
        combo.setPromptText("(ninguno)");
        String entidadId = Contexto.entidadIdActual();
        // A missing or blank entity id returns the empty combo without making a request.
        if (entidadId == null || entidadId.isBlank()) return combo;
        try {
            // Each element of the response becomes an option labelled code, dash, name (code A1
            // and name Taller give "A1 — Taller"), while the id is kept for the charge request. A
            // failure partway through leaves the options already added in place.
            for (var json : api().get("/api/costos/centros-costo?entidadId=" + entidadId)) {
                combo.getItems().add(new OpcionConId(
                        json.get("id").asText(),
                        json.get("codigo").asText() + " — " + json.get("nombre").asText()));
            }
        } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        return combo;
    }

    /** Igual que {@link #construirComboProducto()}, pero para el catálogo de
     *  elementos de gasto (mismo patrón que centros de costo). */
    private ComboBox<OpcionConId> construirComboElementoGasto() {
        var combo = new ComboBox<OpcionConId>();
        combo.setPromptText("(ninguno)");
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) return combo;
        try {
            // Same label format as cost centres; the choice stays optional because an unselected
            // value is sent as an empty string.
            for (var json : api().get("/api/costos/elementos-gasto?entidadId=" + entidadId)) {
                combo.getItems().add(new OpcionConId(
                        json.get("id").asText(),
                        json.get("codigo").asText() + " — " + json.get("nombre").asText()));
            }
        } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        return combo;
    }

    /** Carga el catálogo de órdenes *abiertas* de la entidad activa en un
     *  desplegable (mismo patrón que {@link #construirComboProducto()}, pero
     *  filtrado: solo una orden abierta puede imputarse o cerrarse). */
    private void cargarOrdenesAbiertasEnCombo(ComboBox<OpcionConId> combo) {
        // The current choice is remembered so it can be matched by id after the reload, since the
        // reload creates new OpcionConId objects.
        OpcionConId seleccionActual = combo.getValue();
        combo.getItems().clear();
        String entidadId = Contexto.entidadIdActual();
        // With no active entity the list stays empty and nothing is reselected.
        if (entidadId == null || entidadId.isBlank()) return;
        try {
            // Only orders with estado=abierta are requested, so an order that has just been closed
            // drops out of the list.
            for (var json : api().get("/api/costos/ordenes?entidadId=" + entidadId + "&estado=abierta")) {
                combo.getItems().add(new OpcionConId(
                        json.get("id").asText(),
                        json.get("producto").asText() + " — abierta desde " + json.get("fechaApertura").asText()));
            }
        } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        // Example: if order 7 was selected and is still open after the reload, it is selected
        // again. If it was closed, no match is found and this code selects nothing.
        if (seleccionActual != null) {
            combo.getItems().stream().filter(o -> o.id().equals(seleccionActual.id())).findFirst()
                    .ifPresent(combo.getSelectionModel()::select);
        }
    }

    private VBox construirContenido() {
        // --- Centro de costos ---
        codigoCentroCosto = new TextField();
        nombreCentroCosto = new TextField();
        resultadoCentroCosto = new Label();
        crearCentroCosto = new Button("Crear centro de costo");
        // The entity id is read at click time, not at build time. Map.of rejects null values with
        // NullPointerException, so an unset entity id fails inside the try and reaches
        // mostrarError.
        crearCentroCosto.setOnAction(e -> {
            try {
                api().post("/api/costos/centros-costo", Map.of("entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "codigo", codigoCentroCosto.getText(), "nombre", nombreCentroCosto.getText()));
                // The confirmation repeats the typed fields; the response body is not read.
                resultadoCentroCosto.setText("Centro de costo creado: " + codigoCentroCosto.getText() + " — " + nombreCentroCosto.getText());
            } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        });
        var gridCentro = new GridPane();
        gridCentro.setHgap(10); gridCentro.setVgap(8);
        gridCentro.addRow(0, new Label("Código:"), codigoCentroCosto, new Label("Nombre:"), nombreCentroCosto, crearCentroCosto);
        gridCentro.addRow(1, resultadoCentroCosto);

        // --- Elementos de gasto ---
        codigoElementoGasto = new TextField();
        nombreElementoGasto = new TextField();
        resultadoElementoGasto = new Label();
        crearElementoGasto = new Button("Crear elemento de gasto");
        crearElementoGasto.setOnAction(e -> {
            try {
                api().post("/api/costos/elementos-gasto", Map.of("entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "codigo", codigoElementoGasto.getText(), "nombre", nombreElementoGasto.getText()));
                resultadoElementoGasto.setText("Elemento de gasto creado: " + codigoElementoGasto.getText() + " — " + nombreElementoGasto.getText());
            } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        });
        var gridElemento = new GridPane();
        gridElemento.setHgap(10); gridElemento.setVgap(8);
        gridElemento.addRow(0, new Label("Código:"), codigoElementoGasto, new Label("Nombre:"), nombreElementoGasto, crearElementoGasto);
        gridElemento.addRow(1, resultadoElementoGasto);

        // --- Orden de producción ---
        productoOrden = construirComboProducto();
        almacenOrden = construirComboAlmacen();
        resultadoOrden = new Label();
        abrirOrden = new Button("Abrir orden de producción");
        abrirOrden.setOnAction(e -> {
            // The warehouse is only checked when a product id came back, so a missing product
            // stops before the warehouse is checked. A null from either call ends the handler at
            // the next check.
            String productoIdSel = idSeleccionadoOError(productoOrden, "un producto");
            String almacenIdSel = productoIdSel == null ? null : idSeleccionadoOError(almacenOrden, "un almacén");
            if (almacenIdSel == null) return;
            try {
                // fecha is today's local date in ISO year-month-day form.
                JsonNode resp = api().post("/api/costos/ordenes", Map.of("entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "productoId", productoIdSel,
                        "almacenId", almacenIdSel, "fecha", LocalDate.now().toString()));
                resultadoOrden.setText("Orden abierta: " + resp.get("id").asText());
                // Both order dropdowns are reloaded so the new order can be picked at once for
                // charging or closing. These fields are created further down this method, but they
                // exist by the time a click happens.
                cargarOrdenesAbiertasEnCombo(ordenIdImputar);
                cargarOrdenesAbiertasEnCombo(ordenIdCerrar);
            } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        });
        var gridOrden = new GridPane();
        gridOrden.setHgap(10); gridOrden.setVgap(8);
        gridOrden.addRow(0, productoOrden, almacenOrden, abrirOrden);
        gridOrden.addRow(1, resultadoOrden);

        // --- Imputar gasto (11.2/11.3) ---
        ordenIdImputar = new ComboBox<>();
        ordenIdImputar.setPromptText("Orden abierta");
        // Loaded once here; after that, only the open and close handlers reload it.
        cargarOrdenesAbiertasEnCombo(ordenIdImputar);
        cuentaGastoOrigen = new TextField();
        cuentaGastoOrigen.setPromptText("cuenta de origen, p.ej. 731-739 (debe ser clase gasto_produccion)");
        // Prefilled and editable; the close form has its own field with the same default text, and
        // the two are independent.
        cuentaWip = new TextField("700-724");
        centroCostoImputar = construirComboCentroCosto();
        elementoGastoImputar = construirComboElementoGasto();
        montoImputar = new TextField();
        conceptoImputar = new TextField();
        conceptoImputar.setPromptText("concepto");
        resultadoImputar = new Label();
        resultadoImputar.setWrapText(true);
        imputarGasto = new Button("Imputar gasto a la orden (11.2/11.3)");
        imputarGasto.setOnAction(e -> {
            String ordenIdSel = idSeleccionadoOError(ordenIdImputar, "una orden");
            if (ordenIdSel == null) return;
            // The button is disabled during the request; the finally block re-enables it whether
            // the post succeeds or throws.
            imputarGasto.setDisable(true);
            try {
                // Ten key-value pairs is the most Map.of accepts, so another field would need
                // Map.ofEntries. Optional selections become empty strings because Map.of throws on
                // null. monto and the account codes are sent as typed text, with no parsing done
                // here.
                JsonNode resp = api().post("/api/costos/ordenes/" + ordenIdSel + "/imputar", Map.of(
                        "cuentaGastoOrigenCodigo", cuentaGastoOrigen.getText(),
                        "cuentaProduccionEnProcesoCodigo", cuentaWip.getText(),
                        "centroCostoId", centroCostoImputar.getValue() == null ? "" : centroCostoImputar.getValue().id(),
                        "elementoGastoId", elementoGastoImputar.getValue() == null ? "" : elementoGastoImputar.getValue().id(),
                        "monto", montoImputar.getText(), "fecha", LocalDate.now().toString(),
                        "concepto", conceptoImputar.getText(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(), "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The voucher label comes from etiquetaComprobante, given the response and the
                // comprobanteId key.
                resultadoImputar.setText("Gasto imputado. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) { mostrarError(ex.getMessage()); } finally { imputarGasto.setDisable(false); }
        });
        var gridImputar = new GridPane();
        gridImputar.setHgap(10); gridImputar.setVgap(8);
        gridImputar.addRow(0, new Label("Orden:"), ordenIdImputar, new Label("Cuenta origen:"), cuentaGastoOrigen);
        gridImputar.addRow(1, new Label("Cuenta Producción en Proceso:"), cuentaWip, new Label("Monto:"), montoImputar);
        gridImputar.addRow(2, new Label("Centro de costo (opcional):"), centroCostoImputar,
                new Label("Elemento de gasto (opcional):"), elementoGastoImputar);
        gridImputar.addRow(3, new Label("Concepto:"), conceptoImputar, imputarGasto);
        gridImputar.addRow(4, resultadoImputar);

        // --- Cerrar orden ---
        ordenIdCerrar = new ComboBox<>();
        ordenIdCerrar.setPromptText("Orden abierta a cerrar");
        cargarOrdenesAbiertasEnCombo(ordenIdCerrar);
        cuentaWipCierre = new TextField("700-724");
        cantidadProducida = new TextField();
        cantidadProducida.setPromptText("cantidad producida");
        resultadoCierre = new Label();
        resultadoCierre.setWrapText(true);
        cerrarOrden = new Button("Cerrar orden — traslada a Producción Terminada");
        cerrarOrden.setOnAction(e -> {
            // Same guard as the charge form: a null order id ends the handler before the button is
            // disabled.
            String ordenIdSel = idSeleccionadoOError(ordenIdCerrar, "una orden");
            if (ordenIdSel == null) return;
            cerrarOrden.setDisable(true);
            try {
                // cantidadProducida is sent as typed text. ejercicioId, periodoId and asentadoPor
                // are read from Contexto at click time and must be non-null, or Map.of throws into
                // the catch.
                JsonNode resp = api().post("/api/costos/ordenes/" + ordenIdSel + "/cerrar", Map.of(
                        "cuentaProduccionEnProcesoCodigo", cuentaWipCierre.getText(),
                        "cantidadProducida", cantidadProducida.getText(),
                        "fecha", LocalDate.now().toString(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(), "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // If costoTotal or costoUnitario is missing, JsonNode.get returns null and asText
                // throws. The catch then shows the error and the dropdown reload below is skipped.
                resultadoCierre.setText("Orden cerrada. Costo total: " + resp.get("costoTotal").asText()
                        + "   Costo unitario: " + resp.get("costoUnitario").asText());
                // Reloading drops the closed order from both lists, since only open orders are
                // fetched.
                cargarOrdenesAbiertasEnCombo(ordenIdImputar);
                cargarOrdenesAbiertasEnCombo(ordenIdCerrar);
            } catch (RuntimeException ex) { mostrarError(ex.getMessage()); } finally { cerrarOrden.setDisable(false); }
        });
        var gridCierre = new GridPane();
        gridCierre.setHgap(10); gridCierre.setVgap(8);
        gridCierre.addRow(0, new Label("Orden:"), ordenIdCerrar, new Label("Cuenta Producción en Proceso:"), cuentaWipCierre);
        gridCierre.addRow(1, new Label("Cantidad producida:"), cantidadProducida, cerrarOrden);
        gridCierre.addRow(2, resultadoCierre);

        // Sections are stacked in workflow order (catalogues, open, charge, close), each under a
        // title and with a separator between sections.
        var contenedor = new VBox(16,
                new Label("Centros de costo"), gridCentro, new Separator(),
                new Label("Elementos de gasto"), gridElemento, new Separator(),
                new Label("Orden de producción (11.2)"), gridOrden, new Separator(),
                new Label("Imputar gasto"), gridImputar, new Separator(),
                new Label("Cierre de orden"), gridCierre);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Resets only the cost centre, expense element and open-order sections. The charge and close
     * forms keep their values.
     */
    @Override protected void alNuevo() {
        codigoCentroCosto.clear(); nombreCentroCosto.clear(); resultadoCentroCosto.setText("");
        codigoElementoGasto.clear(); nombreElementoGasto.clear(); resultadoElementoGasto.setText("");
        productoOrden.setValue(null); almacenOrden.setValue(null); resultadoOrden.setText("");
        codigoCentroCosto.requestFocus();
    }
    /**
     * Search only shows a hint; no lookup is made.
     */
    @Override protected void alBuscar() { mostrarInfo("Use el id de la orden directamente en los formularios de \"Imputar gasto\" o \"Cierre de orden\"."); }
    @Override protected Menu menuProceso() {
        var menu = new Menu("Proceso");
        // fire() runs the same handler as a click, so the menu gets the same selection checks and
        // error handling as the buttons.
        var abrirItem = new MenuItem("Abrir orden de producción"); abrirItem.setOnAction(e -> abrirOrden.fire());
        var imputarItem = new MenuItem("Imputar gasto a la orden"); imputarItem.setOnAction(e -> imputarGasto.fire());
        var cerrarItem = new MenuItem("Cerrar orden"); cerrarItem.setOnAction(e -> cerrarOrden.fire());
        menu.getItems().addAll(abrirItem, imputarItem, cerrarItem);
        return menu;
    }
}
