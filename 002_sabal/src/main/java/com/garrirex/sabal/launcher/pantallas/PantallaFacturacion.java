/*
 * A JavaFX screen that takes a user through four steps, each a POST to the API: register a client,
 * build a draft invoice from editable lines, issue it as cash or credit, and void an issued
 * invoice with a credit note. The client id from registration and the invoice id from the draft
 * are kept in fields, so the steps must run in order. Drafting refuses to run without a client,
 * and issuing refuses without a draft. Issuing copies the invoice id into the voiding field, and
 * voiding reads only that text field. alNuevo resets the client and draft state, and the Proceso
 * menu fires the same buttons.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Facturación: registro de clientes, creación de facturas en borrador, emisión
 * contado/crédito y anulación por nota de crédito (sec. 4.3, 4.4).
 */
public final class PantallaFacturacion extends SubsistemaBaseController {

    /**
     * Null until a registration succeeds and again after alNuevo; the draft button checks it
     * before posting.
     */
    private String clienteIdActual;
    /**
     * Set by each successful draft creation and checked by the issue button; registering another
     * client does not clear it.
     */
    private String facturaIdActual;
    /**
     * Backs the table; editing a cell writes straight into the line's StringProperty, so the draft
     * is built from what is on screen.
     */
    private final ObservableList<LineaFactura> lineas = FXCollections.observableArrayList();

    private TextField nombreCliente;
    private TextField nitCliente;
    private CheckBox esJuridica;
    private Label estadoCliente;

    private Label estadoFactura;
    private Button crearFactura;
    private Button emitir;
    private TextField facturaIdParaAnular;
    private TextField serieNotaCredito;
    private Label resultadoAnulacion;
    private Button anularPorNotaCredito;

    public PantallaFacturacion(ApiClient api) {
        super(api);
        // The content must be built first, because it assigns every widget field that the handlers
        // and overrides use.
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    private VBox construirContenido() {
        // --- Cliente ---
        nombreCliente = new TextField();
        nitCliente = new TextField();
        esJuridica = new CheckBox("Persona jurídica (exige NIT — 4.5)");
        estadoCliente = new Label();

        Button crearCliente = new Button("Registrar cliente");
        crearCliente.setOnAction(e -> {
            try {
                // A null NIT is sent as "" because Map.of throws on null values; a null entity id
                // would also throw here, and the catch below reports that error.
                JsonNode resp = api().post("/api/clientes", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "nombre", nombreCliente.getText(),
                        "nit", nitCliente.getText() == null ? "" : nitCliente.getText(),
                        "esPersonaJuridica", esJuridica.isSelected()));
                // A reply without "id" makes get return null, and the NullPointerException is
                // reported by the catch; the old client id is then kept.
                clienteIdActual = resp.get("id").asText();
                estadoCliente.setText("Cliente registrado: " + nombreCliente.getText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("Nombre del cliente:"), nombreCliente);
        grid.addRow(1, new Label("NIT (opcional si es persona natural):"), nitCliente);
        grid.addRow(2, esJuridica);
        grid.addRow(3, crearCliente, estadoCliente);

        // --- Factura ---
        TableView<LineaFactura> tabla = new TableView<>(lineas);
        tabla.setEditable(true);
        tabla.setPrefHeight(200);
        // Each column edits one property of the line, so the table and the DTO loop below read the
        // same objects.
        agregarColumnaEditable(tabla, "Descripción", l -> l.descripcion, 260);
        agregarColumnaEditable(tabla, "Cantidad", l -> l.cantidad, 90);
        agregarColumnaEditable(tabla, "Precio unitario", l -> l.precioUnitario, 110);

        Button agregarLinea = new Button("+ Línea");
        agregarLinea.setOnAction(e -> lineas.add(new LineaFactura()));
        // Starts with one blank line so the user can type at once; alNuevo restores this same
        // state.
        lineas.add(new LineaFactura());

        estadoFactura = new Label();
        crearFactura = new Button("Crear factura (borrador)");
        crearFactura.setOnAction(e -> {
            if (clienteIdActual == null) {
                mostrarError("Registre primero el cliente.");
                return;
            }
            try {
                List<Map<String, Object>> lineasDto = new ArrayList<>();
                // Values go out as the typed strings with no local number check; a fresh line
                // sends "", "1" and "0.00".
                for (LineaFactura l : lineas) {
                    lineasDto.add(Map.of(
                            "descripcion", l.descripcion.get(),
                            "cantidad", l.cantidad.get(),
                            "precioUnitario", l.precioUnitario.get()));
                }
                Map<String, Object> body = Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "clienteId", clienteIdActual,
                        "fecha", LocalDate.now().toString(),
                        "lineas", lineasDto);
                JsonNode resp = api().post("/api/facturas", body);
                // Pressing again posts a second draft and points the screen at the newer id; the
                // earlier draft is left on the server.
                facturaIdActual = resp.get("id").asText();
                estadoFactura.setText("Factura en borrador creada para " + nombreCliente.getText() + ".");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        ComboBox<String> tipoPago = new ComboBox<>(FXCollections.observableArrayList("CONTADO", "CREDITO"));
        // Preset so getValue is never null when building the issue body; Map.of would throw on a
        // null.
        tipoPago.setValue("CONTADO");

        emitir = new Button("Emitir factura (4.4)");
        emitir.setOnAction(e -> {
            if (facturaIdActual == null) {
                mostrarError("Cree primero la factura en borrador.");
                return;
            }
            // When the period check fails, nothing is posted and facturaIdActual is kept.
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                Map<String, String> body = Map.of(
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "periodoId", Contexto.periodoIdActual(),
                        "serie", "A",
                        "tipoPago", tipoPago.getValue(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get());
                JsonNode resp = api().post("/api/facturas/" + facturaIdActual + "/emitir", body);
                // The issued invoice's id goes to the credit-note field, where the user can see,
                // copy or void it.
                facturaIdParaAnular.setText(facturaIdActual);
                // The voucher label comes from the reply's "comprobanteId" field through the
                // inherited etiquetaComprobante.
                mostrarInfo("Factura " + facturaIdActual + " emitida. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // --- Anulación por nota de crédito ---
        facturaIdParaAnular = new TextField();
        // The field stays editable, so any typed id can be voided, not only the one just issued;
        // it is not checked locally.
        facturaIdParaAnular.setPromptText("id de la factura emitida a anular");
        // Preset to "NC" and sent as typed.
        serieNotaCredito = new TextField("NC");
        serieNotaCredito.setPromptText("serie de la nota de crédito");
        resultadoAnulacion = new Label();
        resultadoAnulacion.setWrapText(true);
        anularPorNotaCredito = new Button("Anular por nota de crédito (4.3)");
        anularPorNotaCredito.setOnAction(e -> {
            try {
                // No client or draft guard applies here; the request depends only on the two text
                // fields and the current user.
                JsonNode resp = api().post("/api/facturas/" + facturaIdParaAnular.getText() + "/anular-por-nota-credito",
                        Map.of("serieNotaCredito", serieNotaCredito.getText(),
                                "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The result goes to the label rather than a dialog, so it stays visible after
                // later steps.
                resultadoAnulacion.setText("Anulada. Nota de crédito " + etiquetaComprobante(resp, "notaCreditoId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // The layout follows the workflow from top to bottom: client, lines, draft, issue, void.
        VBox contenedor = new VBox(14,
                grid, new Separator(),
                tabla, agregarLinea, crearFactura, estadoFactura,
                new HBox(10, new Label("Tipo de pago:"), tipoPago, emitir),
                new Separator(),
                new HBox(10, facturaIdParaAnular, serieNotaCredito, anularPorNotaCredito),
                resultadoAnulacion);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /** Columna editable sobre una propiedad StringProperty de la línea. */
    private void agregarColumnaEditable(TableView<LineaFactura> tabla, String titulo,
            Function<LineaFactura, StringProperty> propiedad, double ancho) {
        TableColumn<LineaFactura, String> col = new TableColumn<>(titulo);
        // Returns the line's own property rather than a copy, so a committed edit changes the
        // LineaFactura directly.
        col.setCellValueFactory(c -> propiedad.apply(c.getValue()));
        // The inherited cell factory gets the same accessor, so it knows which property an edit
        // writes to.
        col.setCellFactory(c -> crearCeldaTexto(propiedad));
        col.setPrefWidth(ancho);
        tabla.getColumns().add(col);
    }

    @Override
    protected void alNuevo() {
        // Clears client and draft state but leaves the payment type and the voiding fields as they
        // were.
        nombreCliente.clear();
        nitCliente.clear();
        esJuridica.setSelected(false);
        estadoCliente.setText("");
        clienteIdActual = null;
        lineas.clear();
        // Restores the single blank line, matching the state at construction.
        lineas.add(new LineaFactura());
        estadoFactura.setText("");
        facturaIdActual = null;
        nombreCliente.requestFocus();
    }

    @Override
    protected void alBuscar() {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar factura");
        dialogo.setContentText("Id de la factura:");
        Optional<String> idOpt = dialogo.showAndWait();
        // Cancelling and blank input both end the search with no request.
        if (idOpt.isEmpty() || idOpt.get().isBlank()) {
            return;
        }
        try {
            // Only the invoice's state is shown; the loaded invoice and the screen fields are not
            // changed.
            JsonNode resp = api().get("/api/facturas/" + idOpt.get() + "/estado");
            mostrarInfo("Estado de la factura " + idOpt.get() + ": " + resp.get("estado").asText());
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");
        MenuItem crearFacturaItem = new MenuItem("Crear factura (borrador)");
        // Firing the buttons makes the menu run the same guards and handlers as clicking them.
        crearFacturaItem.setOnAction(e -> crearFactura.fire());
        MenuItem emitirItem = new MenuItem("Emitir factura (4.4)");
        emitirItem.setOnAction(e -> emitir.fire());
        MenuItem anularItem = new MenuItem("Anular por nota de crédito (4.3)");
        anularItem.setOnAction(e -> anularPorNotaCredito.fire());
        menu.getItems().addAll(crearFacturaItem, emitirItem, anularItem);
        return menu;
    }

    /** Una línea de la factura, con sus columnas como StringProperty para las celdas editables. */
    public static final class LineaFactura {
        final StringProperty descripcion = new SimpleStringProperty("");
        /**
         * Defaults sent for an untouched line: quantity "1" and unit price "0.00".
         */
        final StringProperty cantidad = new SimpleStringProperty("1");
        final StringProperty precioUnitario = new SimpleStringProperty("0.00");
    }
}
