/*
 * A point-of-sale screen builds a sale from two editable tables, one of product lines and one of
 * payments, and posts the sale to the server. It also opens and closes a cash-register shift and
 * can show a partial report for that shift. The lists lineas and pagos back the tables and are
 * read as they stand when F9 or the confirm button fires. turnoIdActual is shared state: opening a
 * shift sets it, the X and Z reports need it, each sale sends it even when null, and a successful
 * Z report clears it. Menu items and the F9 shortcut fire the same buttons, so every path goes
 * through the same handlers.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class PantallaPuntoVenta extends SubsistemaBaseController {

    /**
     * Editable row of the product table. All three values are kept as text so table cells can bind
     * to them, and only the quantity becomes a BigDecimal when the sale is sent.
     */
    public static final class LineaVenta {
        final StringProperty productoId = new SimpleStringProperty("");
        final StringProperty cantidad = new SimpleStringProperty("1");
        final StringProperty precioUnitario = new SimpleStringProperty("0.00");
    }

    /**
     * One payment row. tipo holds one of the three codes offered by comboMedioPago, and monto
     * stays text all the way into the request body.
     */
    public static final class PagoVenta {
        final StringProperty tipo = new SimpleStringProperty("COBRO_EFECTIVO");
        final StringProperty monto = new SimpleStringProperty("0.00");
    }

    /**
     * Both lists are the tables' own item lists, so adding or clearing elements changes the
     * visible rows directly.
     */
    private final ObservableList<LineaVenta> lineas = FXCollections.observableArrayList();
    private final ObservableList<PagoVenta> pagos = FXCollections.observableArrayList();
    private ComboBox<OpcionConId> almacenVenta;
    private TextField busquedaProducto;
    private Label resultado;
    private Button vender;

    // Turno de caja abierto desde esta pantalla; su id se conserva solo en memoria.
    private ComboBox<OpcionConId> cajaTurno;
    private TextField fondoInicialTurno;
    private Label turnoActualLabel;
    private Button abrirTurno;
    private Button verReporteX;
    private TextField saldoContadoCierre;
    private Button cerrarTurno;
    /**
     * Set from the "id" of the open-shift response and reset to null only after a successful Z
     * report. While it is null, the X and Z buttons only show an error, and sales are sent with a
     * null turnoId.
     */
    private String turnoIdActual;

    /**
     * The UI is built before the header context is set, so every control field is assigned before
     * any handler can run.
     */
    public PantallaPuntoVenta(ApiClient api) {
        super(api);
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    private VBox construirContenido() {
        almacenVenta = construirComboAlmacen();

        TableView<LineaVenta> tablaLineas = new TableView<>(lineas);
        tablaLineas.setEditable(true);
        tablaLineas.setPrefHeight(160);
        // Only the product column uses the searchable combo fed by cargarProductosEnCombo;
        // quantity and price are plain text cells.
        agregarColumnaComboBuscable(tablaLineas, "Producto", l -> l.productoId, 260, this::cargarProductosEnCombo);
        agregarColumna(tablaLineas, "Cantidad", l -> l.cantidad, 90);
        agregarColumna(tablaLineas, "Precio unitario", l -> l.precioUnitario, 110);
        Button agregarLinea = new Button("+ Producto");
        agregarLinea.setOnAction(e -> lineas.add(new LineaVenta()));
        // The form opens with one blank line and one default payment, which is the same starting
        // state alNuevo restores.
        lineas.add(new LineaVenta());

        // Busqueda rapida por codigo de barras, codigo o nombre.
        busquedaProducto = new TextField();
        busquedaProducto.setPromptText("Escanear código de barras, o escribir código/nombre y Enter");
        busquedaProducto.setPrefWidth(320);
        // Enter in the field and the button both run the same search.
        busquedaProducto.setOnAction(e -> buscarYAgregarProducto());
        Button buscarProducto = new Button("Buscar (Enter)");
        buscarProducto.setOnAction(e -> buscarYAgregarProducto());
        HBox filaBusqueda = new HBox(8, busquedaProducto, buscarProducto);

        TableView<PagoVenta> tablaPagos = new TableView<>(pagos);
        tablaPagos.setEditable(true);
        tablaPagos.setPrefHeight(120);
        TableColumn<PagoVenta, String> colTipo = new TableColumn<>("Medio de pago");
        colTipo.setCellValueFactory(c -> c.getValue().tipo);
        // The cell factory runs for each cell, so every visible row gets its own combo from
        // comboMedioPago.
        colTipo.setCellFactory(col -> comboMedioPago());
        colTipo.setPrefWidth(180);
        agregarColumna(tablaPagos, "Monto", p -> p.monto, 120);
        // Monto is added before colTipo, so the amount column appears to the left of the payment
        // type.
        tablaPagos.getColumns().add(colTipo);
        Button agregarPago = new Button("+ Medio de pago (8.1: soporta pago dividido)");
        agregarPago.setOnAction(e -> pagos.add(new PagoVenta()));
        pagos.add(new PagoVenta());

        resultado = new Label();
        resultado.setWrapText(true);
        vender = new Button("Confirmar venta (F9)");
        vender.setOnAction(e -> {
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            // A null id means nothing was selected, and the sale stops before the button is
            // disabled.
            String almacenIdSel = idSeleccionadoOError(almacenVenta, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            // The button stays disabled while the post runs, so a repeated click or F9 cannot
            // submit twice. The finally block re-enables it even when building or sending fails.
            vender.setDisable(true);
            try {
                List<Map<String, Object>> lineasDto = new ArrayList<>();
                for (LineaVenta l : lineas) {
                    // A quantity that is not a valid decimal makes new BigDecimal throw
                    // NumberFormatException, which is a RuntimeException, so the catch shows the
                    // message and nothing is posted.
                    lineasDto.add(Map.of("productoId", l.productoId.get(), "cantidad", new BigDecimal(l.cantidad.get()), "precioUnitario", l.precioUnitario.get()));
                }
                List<Map<String, Object>> pagosDto = new ArrayList<>();
                for (PagoVenta p : pagos) {
                    pagosDto.add(Map.of("tipo", p.tipo.get(), "monto", p.monto.get()));
                }
                // A HashMap is used because turnoId is null when no shift is open, and Map.of
                // rejects null values.
                HashMap<String, Object> body = new HashMap<>();
                body.put("entidadId", Contexto.INSTANCIA.entidadIdProperty().get());
                body.put("ejercicioId", Contexto.ejercicioIdActual());
                body.put("periodoId", Contexto.periodoIdActual());
                body.put("almacenId", almacenIdSel);
                body.put("fecha", LocalDate.now().toString());
                body.put("lineas", lineasDto);
                body.put("pagos", pagosDto);
                body.put("vendedor", Contexto.INSTANCIA.usuarioProperty().get());
                body.put("turnoId", turnoIdActual);
                JsonNode resp = api().post("/api/pos/ventas", body);
                // The label is built from the response's "comprobanteId" field through
                // etiquetaComprobante.
                resultado.setText("Venta registrada. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            } finally {
                vender.setDisable(false);
            }
        });
        // F9 fires the button itself, so the same checks and disable logic apply.
        registrarAtajo(KeyCombination.keyCombination("F9"), vender::fire);

        GridPane cabecera = new GridPane();
        cabecera.setHgap(10);
        cabecera.setVgap(8);
        cabecera.addRow(0, new Label("Almacén:"), almacenVenta);

        // Turno de caja
        cajaTurno = construirComboCaja();
        fondoInicialTurno = new TextField();
        fondoInicialTurno.setPromptText("fondo inicial");
        turnoActualLabel = new Label("Sin turno abierto");
        abrirTurno = new Button("Abrir turno (8.4)");
        abrirTurno.setOnAction(e -> {
            String cajaIdSel = idSeleccionadoOError(cajaTurno, "una caja");
            if (cajaIdSel == null) {
                return;
            }
            try {
                // The opening fund is sent as the raw text of the field.
                JsonNode resp = api().post("/api/pos/turnos/abrir", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "cajaId", cajaIdSel,
                        "fondoInicial", fondoInicialTurno.getText(),
                        "abiertoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // A later successful open overwrites this id, and from then on sales and reports
                // refer to the new shift.
                turnoIdActual = resp.get("id").asText();
                // withNano(0) drops fractions of a second, so the label reads, for example,
                // 14:05:32, and the combo value is shown through its toString.
                turnoActualLabel.setText("Turno abierto en " + cajaTurno.getValue() + " ("
                        + LocalTime.now().withNano(0) + ").");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        verReporteX = new Button("Reporte X (parcial)");
        verReporteX.setOnAction(e -> {
            if (turnoIdActual == null) {
                mostrarError("No hay turno abierto.");
                return;
            }
            try {
                JsonNode r = api().get("/api/pos/turnos/" + turnoIdActual + "/reporte-x");
                // Amounts are read with asText so they keep the server's formatting; only the sale
                // count is read as an int.
                mostrarInfo("Ventas: " + r.get("cantidadVentas").asInt()
                        + "   Total: " + r.get("totalVentas").asText()
                        + "\nEfectivo: " + r.get("totalEfectivo").asText()
                        + "   Banco: " + r.get("totalBanco").asText()
                        + "   Pendiente: " + r.get("totalPendiente").asText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        saldoContadoCierre = new TextField();
        saldoContadoCierre.setPromptText("efectivo contado al cierre");
        cerrarTurno = new Button("Cerrar turno — Reporte Z");
        cerrarTurno.setOnAction(e -> {
            if (turnoIdActual == null) {
                mostrarError("No hay turno abierto.");
                return;
            }
            try {
                JsonNode r = api().post("/api/pos/turnos/" + turnoIdActual + "/reporte-z", Map.of(
                        "saldoContadoEfectivo", saldoContadoCierre.getText(),
                        "cerradoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                mostrarInfo("Turno cerrado. Esperado: " + r.get("saldoEsperadoEfectivo").asText()
                        + "  Contado: " + r.get("saldoContadoEfectivo").asText()
                        + "  Diferencia: " + r.get("diferencia").asText());
                // The id is cleared only after the Z report succeeds, so if the post fails the id
                // stays and closing can be retried.
                turnoIdActual = null;
                turnoActualLabel.setText("Sin turno abierto");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        HBox filaTurno = new HBox(10, cajaTurno, fondoInicialTurno, abrirTurno, verReporteX, saldoContadoCierre, cerrarTurno);

        VBox contenedor = new VBox(12,
                new Label("Turno de caja (8.4)"),
                filaTurno,
                turnoActualLabel,
                new Separator(),
                cabecera,
                new Label("Productos vendidos"),
                filaBusqueda,
                tablaLineas,
                agregarLinea,
                new Label("Medios de pago"),
                tablaPagos,
                agregarPago,
                vender,
                resultado);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Blank text returns before the try block, so in that case the field is neither cleared nor
     * refocused.
     */
    private void buscarYAgregarProducto() {
        // Agrega la primera coincidencia como nueva linea de venta.
        String texto = busquedaProducto.getText();
        if (texto == null || texto.isBlank()) {
            return;
        }
        try {
            JsonNode resp = api().get("/api/productos/buscar?entidadId="
                    + URLEncoder.encode(Contexto.INSTANCIA.entidadIdProperty().get(), StandardCharsets.UTF_8)
                    + "&texto=" + URLEncoder.encode(texto, StandardCharsets.UTF_8));
            // A response that is not an array counts as no match, the same as an empty array.
            if (!resp.isArray() || resp.isEmpty()) {
                resultado.setText("Sin coincidencias para \"" + texto + "\".");
                return;
            }
            JsonNode primero = resp.get(0);
            LineaVenta linea = new LineaVenta();
            linea.productoId.set(primero.get("id").asText());
            // A line still without a product, as the one the table starts with, gives way to the scan.
            lineas.removeIf(l -> l.productoId.get().isBlank());
            lineas.add(linea);
            // For example, three matches add the first one and append " (2 coincidencia(s) más,
            // ...".
            resultado.setText("Agregado: " + primero.get("descripcion").asText()
                    + (resp.size() > 1 ? " (" + (resp.size() - 1) + " coincidencia(s) más, use + Producto para elegir otra)" : ""));
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        } finally {
            // Runs after a match, no match or an error, so the next scan starts in an empty,
            // focused field.
            busquedaProducto.clear();
            busquedaProducto.requestFocus();
        }
    }

    /** ComboBox para elegir el tipo de cobro de cada fila de pago. */
    private TableCell<PagoVenta, String> comboMedioPago() {
        // Each cell owns one combo, and the table reuses that combo as the cell is recycled for
        // different rows.
        return new TableCell<PagoVenta, String>() {
            private final ComboBox<String> combo = new ComboBox<>(
                    FXCollections.observableArrayList("COBRO_EFECTIVO", "COBRO_BANCO", "PENDIENTE_COBRO"));

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no combo.
                if (empty) {
                    setGraphic(null);
                    return;
                }
                // A null or blank tipo is shown as COBRO_EFECTIVO, but the row's property is
                // written only when the user picks a value.
                combo.setValue(item != null && !item.isBlank() ? item : "COBRO_EFECTIVO");
                // The handler is reset on every update, so it writes to whichever row the recycled
                // cell shows at that moment.
                combo.setOnAction(e -> ((PagoVenta) getTableRow().getItem()).tipo.set(combo.getValue()));
                setGraphic(combo);
            }
        };
    }
    
    /**
     * Both the cell value and crearCeldaTexto get the same property accessor, so typed edits go
     * back into the row's own StringProperty.
     */
    private <T> void agregarColumna(TableView<T> tabla, String titulo, Function<T, StringProperty> propiedad, double ancho) {
        TableColumn<T, String> col = new TableColumn<>(titulo);
        col.setCellValueFactory(c -> propiedad.apply(c.getValue()));
        col.setCellFactory(c -> crearCeldaTexto(propiedad));
        col.setPrefWidth(ancho);
        tabla.getColumns().add(col);
    }

    /**
     * Resets lines, payments and the result text only. The shift fields and turnoIdActual are left
     * as they are, so an open shift stays open for the next sale.
     */
    @Override
    protected void alNuevo() {
        lineas.clear();
        lineas.add(new LineaVenta());
        pagos.clear();
        pagos.add(new PagoVenta());
        resultado.setText("");
        busquedaProducto.requestFocus();
    }

    @Override
    protected void alBuscar() {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar venta");
        dialogo.setContentText("Id del comprobante de venta:");
        Optional<String> idOpt = dialogo.showAndWait();
        // Either cancelling the dialog or entering blank text ends the search without a request.
        if (idOpt.isEmpty() || idOpt.get().isBlank()) {
            return;
        }
        try {
            // The id is appended to the path exactly as typed.
            JsonNode comp = api().get("/api/comprobantes/" + idOpt.get());
            mostrarInfo("Estado: " + comp.get("estado").asText()
                    + "\nFecha: " + comp.get("fecha").asText()
                    + "\nConcepto: " + comp.get("concepto").asText());
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");
        MenuItem confirmar = new MenuItem("Confirmar venta (F9)");
        // Each menu item fires the button, so it goes through the same checks as the button
        // itself.
        confirmar.setOnAction(e -> vender.fire());
        MenuItem abrirTurnoItem = new MenuItem("Abrir turno (8.4)");
        abrirTurnoItem.setOnAction(e -> abrirTurno.fire());
        MenuItem cerrarTurnoItem = new MenuItem("Cerrar turno — Reporte Z");
        cerrarTurnoItem.setOnAction(e -> cerrarTurno.fire());
        menu.getItems().addAll(confirmar, abrirTurnoItem, cerrarTurnoItem);
        return menu;
    }
}
