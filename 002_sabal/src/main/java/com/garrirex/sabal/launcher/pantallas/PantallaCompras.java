/*
 * A JavaFX screen drives the supplier purchase flow in one tab and accounts-payable payments in
 * another. In the first tab the user registers a supplier, builds draft purchase lines and creates
 * the draft, then confirms it; each step needs the id the server returned for the previous one.
 * Returns and payments are instead picked from combos that are loaded from the API when the screen
 * is built and reloaded after each successful return or payment. Exercise, period, entity and user
 * always come from the global Contexto, never from fields on this screen.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Pantalla del flujo de compras y CxP: registrar proveedor, crear la factura de compra en
 * borrador, confirmarla (genera la entrada y la CxP), devolverla a proveedor y aplicar pagos.
 * El ejercicio y el período se obtienen del contexto global.
 */
public final class PantallaCompras extends SubsistemaBaseController {

    /**
     * Id returned by POST /api/proveedores; null until a supplier is registered and again after
     * alNuevo, and the draft-creation handler refuses to run while it is null.
     */
    private String proveedorIdActual;
    /**
     * Set from the POST /api/compras response and required by the confirm handler; only alNuevo
     * clears it, so confirming twice posts the same id twice.
     */
    private String compraIdActual;
    /**
     * Backing list shared by the table and the create handler; rows are edited in place through
     * their properties, and every row, including blank ones, is sent on submit.
     */
    private final ObservableList<LineaCompra> lineas = FXCollections.observableArrayList();

    private TextField nombreProveedor;
    private TextField nitProveedor;
    private Label estadoProveedor;
    private Label estadoCompra;
    private Button crearCompra;
    private Button confirmar;
    private ComboBox<OpcionConId> facturaCompraDevolverId;
    private Label resultadoDevolucion;
    private Button devolverAProveedor;
    private ComboBox<OpcionConId> facturaCompraPagoId;
    private TextField montoPago;
    private ComboBox<String> medioPago;
    private ComboBox<OpcionConId> cajaPago;
    private ComboBox<OpcionConId> cuentaBancariaPago;
    private Label resultadoPago;
    private Button aplicarPago;
    private Button verAntiguedadCxP;

    /**
     * Both tab builders run before establecerContenido, and they assign the fields that the
     * handlers and the menu use later; tabs are made non-closable so both stay on screen.
     */
    public PantallaCompras(ApiClient api) {
        super(api);
        TabPane pestanas = new TabPane();
        pestanas.getTabs().addAll(
                new Tab("Proveedores y compra", construirContenido()),
                new Tab("Pagos (CxP)", construirPagos()));
        pestanas.getTabs().forEach(t -> t.setClosable(false));
        establecerContenido(new VBox(pestanas));
        // Entity name and user are read once here with get(), so this header does not follow later
        // changes to Contexto.
        establecerContexto(
                Contexto.INSTANCIA.entidadNombreProperty().get(),
                "", "", Contexto.INSTANCIA.usuarioProperty().get());
    }

    private VBox construirContenido() {
        // Proveedor
        nombreProveedor = new TextField();
        nitProveedor = new TextField();
        // Fixed list of subaccount codes with "0020" preselected; the chosen code is sent as
        // subcuentaObligatoria.
        ComboBox<String> subcuenta = new ComboBox<>(FXCollections.observableArrayList(
                "0010", "0020", "0030", "0040", "0050", "0060"));
        subcuenta.setValue("0020");
        estadoProveedor = new Label();
        Button crearProveedor = new Button("Registrar proveedor");
        crearProveedor.setOnAction(e -> {
            try {
                // Map.of throws NullPointerException on a null value, hence the NIT fallback to
                // ""; a null entity id would also throw, and that exception is caught below and
                // shown as an error.
                var resp = api().post("/api/proveedores", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "nombre", nombreProveedor.getText(),
                        "nit", nitProveedor.getText() == null ? "" : nitProveedor.getText(),
                        "subcuentaObligatoria", subcuenta.getValue()));
                // Registering again overwrites this id, so the next draft is created for the most
                // recently registered supplier.
                proveedorIdActual = resp.get("id").asText();
                estadoProveedor.setText("Proveedor registrado: " + nombreProveedor.getText());
            } catch (RuntimeException ex) { mostrarError(ex.getMessage()); }
        });
        GridPane gridProveedor = new GridPane();
        gridProveedor.setHgap(10);
        gridProveedor.setVgap(8);
        gridProveedor.addRow(0, new Label("Nombre del proveedor:"), nombreProveedor);
        gridProveedor.addRow(1, new Label("NIT:"), nitProveedor);
        gridProveedor.addRow(2, new Label("Subcuenta (6.1):"), subcuenta);
        gridProveedor.addRow(3, crearProveedor, estadoProveedor);

        // Recepción de mercadería
        TableView<LineaCompra> tabla = new TableView<>(lineas);
        tabla.setEditable(true);
        tabla.setPrefHeight(200);
        // Product uses a searchable combo column and warehouse a plain combo column; both store
        // the selected id in the row's property.
        agregarColumnaComboBuscable(tabla, "Producto", l -> l.productoId, 260, this::cargarProductosEnCombo);
        agregarColumnaCombo(tabla, "Almacén", l -> l.almacenId, 200, this::cargarAlmacenesEnCombo);
        agregarColumna(tabla, "Cantidad", l -> l.cantidad, 90);
        agregarColumna(tabla, "Costo unitario", l -> l.costoUnitario, 110);
        Button agregarLinea = new Button("+ Línea");
        agregarLinea.setOnAction(e -> lineas.add(new LineaCompra()));
        // The table starts with one empty row, and alNuevo restores the same single row.
        lineas.add(new LineaCompra());

        // Estado de la compra en borrador.
        estadoCompra = new Label();
        crearCompra = new Button("Crear factura de compra (borrador)");
        crearCompra.setOnAction(e -> {
            if (proveedorIdActual == null) { mostrarError("Registre primero el proveedor."); return; }
            // The button is disabled while the request runs to prevent double submission; the
            // finally block re-enables it even when the call fails.
            crearCompra.setDisable(true);
            try {
                var lineasDto = new java.util.ArrayList<Map<String, Object>>();
                for (LineaCompra l : lineas) {
                    // Quantity is parsed to BigDecimal here, so text like "2,5" throws
                    // NumberFormatException, which is caught below and shown before any request is
                    // sent; unit cost is sent as the raw text.
                    lineasDto.add(Map.of("productoId", l.productoId.get(), "almacenId", l.almacenId.get(),
                            "cantidad", new java.math.BigDecimal(l.cantidad.get()), "costoUnitario", l.costoUnitario.get()));
                }
                // The supplier invoice number is always sent empty, and the date is today's
                // LocalDate in ISO yyyy-MM-dd form.
                var body = Map.<String, Object>of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "proveedorId", proveedorIdActual,
                        "numeroProveedor", "",
                        "fecha", LocalDate.now().toString(),
                        "lineas", lineasDto);
                var resp = api().post("/api/compras", body);
                // Each new draft replaces the previous id, so earlier drafts can no longer be
                // confirmed from this screen.
                compraIdActual = resp.get("id").asText();
                estadoCompra.setText("Compra en borrador creada para " + nombreProveedor.getText() + ".");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            } finally {
                crearCompra.setDisable(false);
            }
        });
        confirmar = new Button("Confirmar compra (genera entrada + CxP)");
        confirmar.setOnAction(e -> {
            if (compraIdActual == null) { mostrarError("Cree primero la factura de compra en borrador."); return; }
            // Stops when exigirEjercicioYPeriodo returns false; no request is sent and the button
            // is never disabled.
            if (!exigirEjercicioYPeriodo()) { return; }
            confirmar.setDisable(true);
            try {
                var resp = api().post("/api/compras/" + compraIdActual + "/confirmar", Map.of(
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "periodoId", Contexto.periodoIdActual(),
                        "confirmadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // etiquetaComprobante builds the message from the response's comprobanteId field.
                mostrarInfo("Compra confirmada. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            } finally {
                confirmar.setDisable(false);
            }
        });

        // Devolución a proveedor (6.5): se selecciona una compra de la entidad en el combo.
        facturaCompraDevolverId = new ComboBox<>();
        facturaCompraDevolverId.setPromptText("Compra confirmada a devolver");
        // Loaded once at build time and reloaded only after a successful return; the loader lists
        // every purchase the endpoint returns and does not filter by status itself.
        cargarComprasConfirmadasEnCombo();
        resultadoDevolucion = new Label();
        resultadoDevolucion.setWrapText(true);
        devolverAProveedor = new Button("Devolver a proveedor (6.5)");
        devolverAProveedor.setOnAction(e -> {
            if (!exigirEjercicioYPeriodo()) { return; }
            // idSeleccionadoOError yields null when nothing is selected, using the text to name
            // what is missing, and the handler then returns before disabling the button.
            var compraIdSel = idSeleccionadoOError(facturaCompraDevolverId, "una compra confirmada");
            if (compraIdSel == null) { return; }
            devolverAProveedor.setDisable(true);
            try {
                var resp = api().post("/api/compras/" + compraIdSel + "/devolver", Map.of(
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "periodoId", Contexto.periodoIdActual(),
                        "confirmadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoDevolucion.setText("Devolución registrada. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
                // Reloading after a return rebuilds the list from the server.
                cargarComprasConfirmadasEnCombo();
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            } finally {
                devolverAProveedor.setDisable(false);
            }
        });

        // Vertical order follows the flow: supplier, lines, create, confirm, then the return row.
        VBox contenedor = new VBox(14, gridProveedor, new Separator(), tabla, agregarLinea, crearCompra, estadoCompra,
                confirmar, new Separator(),
                new HBox(10, facturaCompraDevolverId, devolverAProveedor),
                resultadoDevolucion);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /** Pestaña de pagos a proveedores. El ejercicio y el período salen del contexto global,
     *  leídos al aplicar. */
    private VBox construirPagos() {
        facturaCompraPagoId = new ComboBox<>();
        facturaCompraPagoId.setPromptText("Factura de compra con saldo pendiente");
        // Loaded at build time and reloaded after each applied payment.
        cargarFacturasCompraPendientesEnCombo();
        montoPago = new TextField();
        // Según el medio elegido se muestra el combo de cajas (efectivo) o el de cuentas bancarias (banco).
        medioPago = new ComboBox<>();
        medioPago.getItems().addAll("efectivo", "banco");
        medioPago.setValue("efectivo");
        cajaPago = construirComboCaja();
        cuentaBancariaPago = construirComboCuentaBancaria();
        // The bank-account combo starts hidden and unmanaged because the default medium is cash;
        // setManaged(false) also frees its layout space.
        cuentaBancariaPago.setVisible(false);
        cuentaBancariaPago.setManaged(false);
        // Any value other than "efectivo", including null, shows the bank-account combo and hides
        // the cash-box combo.
        medioPago.valueProperty().addListener((obs, anterior, actual) -> {
            boolean esEfectivo = "efectivo".equals(actual);
            cajaPago.setVisible(esEfectivo);
            cajaPago.setManaged(esEfectivo);
            cuentaBancariaPago.setVisible(!esEfectivo);
            cuentaBancariaPago.setManaged(!esEfectivo);
        });
        resultadoPago = new Label();
        resultadoPago.setWrapText(true);
        aplicarPago = new Button("Aplicar pago (3.4/6.4)");
        aplicarPago.setOnAction(e -> {
            if (!exigirEjercicioYPeriodo()) { return; }
            // Only the combo matching the chosen medium is validated; the other combo's selection
            // is ignored.
            boolean esEfectivo = "efectivo".equals(medioPago.getValue());
            var facturaIdSel = idSeleccionadoOError(facturaCompraPagoId, "una factura de compra");
            if (facturaIdSel == null) { return; }
            String cajaIdSel = null;
            if (esEfectivo) {
                cajaIdSel = idSeleccionadoOError(cajaPago, "una caja");
                if (cajaIdSel == null) { return; }
            }
            String cuentaIdSel = null;
            if (!esEfectivo) {
                cuentaIdSel = idSeleccionadoOError(cuentaBancariaPago, "una cuenta bancaria");
                if (cuentaIdSel == null) { return; }
            }
            aplicarPago.setDisable(true);
            try {
                // The amount goes as raw text with no parsing here, and the unused id is sent as
                // "" because Map.of rejects nulls; for example, cash sends cajaId=selected id and
                // cuentaBancariaId="".
                var resp = api().post("/api/pagos", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "facturaCompraId", facturaIdSel,
                        "fecha", LocalDate.now().toString(),
                        "monto", montoPago.getText(),
                        "medio", medioPago.getValue(),
                        "cajaId", esEfectivo ? cajaIdSel : "",
                        "cuentaBancariaId", esEfectivo ? "" : cuentaIdSel,
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoPago.setText("Pago aplicado. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
                // Se refresca el combo de facturas con saldo pendiente.
                cargarFacturasCompraPendientesEnCombo();
            } catch (RuntimeException ex) { mostrarError(ex.getMessage());
            } finally { aplicarPago.setDisable(false); }
        });
        verAntiguedadCxP = new Button("Ver antigüedad de saldos");
        verAntiguedadCxP.setOnAction(e -> {
            try {
                // An empty JSON array means nothing is pending; otherwise each element needs
                // proveedor, saldo and diasVencido, and a missing field makes get return null,
                // which throws and is reported through mostrarError.
                var vencidos = api().get("/api/pagos/antiguedad?entidadId=" + Contexto.INSTANCIA.entidadIdProperty().get());
                if (!vencidos.elements().hasNext()) {
                    mostrarInfo("No hay facturas de compra con saldo pendiente.");
                    return;
                }
                var texto = new StringBuilder("Antigüedad de saldos por pagar (3.4):\n");
                for (var v : vencidos) {
                    // For supplier "P" with saldo 150.00 and 30 days, this produces the line "P —
                    // saldo 150.00   (30 días)".
                    texto.append("\n").append(v.get("proveedor").asText())
                            .append(" — saldo ").append(v.get("saldo").asText())
                            .append("   (").append(v.get("diasVencido").asLong()).append(" días)");
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) { mostrarError(ex.getMessage());
            }
        });
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        // fila counts up through rows 0 to 3, and the result label goes on row 4 without a further
        // increment.
        int fila = 0;
        grid.addRow(fila++, new Label("Factura de compra:"), facturaCompraPagoId);
        grid.addRow(fila++, new Label("Monto:"), montoPago, new Label("Medio:"), medioPago);
        // Both combos share this row; the medium listener keeps exactly one of them visible and
        // managed.
        grid.addRow(fila++, new Label("Caja / Cuenta bancaria:"), cajaPago, cuentaBancariaPago);
        grid.addRow(fila++, aplicarPago, verAntiguedadCxP);
        grid.addRow(fila, resultadoPago);
        VBox contenedor = new VBox(10, grid);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /** Puebla el combo de facturas de compra con saldo pendiente desde /api/pagos/antiguedad. */
    private void cargarFacturasCompraPendientesEnCombo() {
        // The combo is cleared first, so stale invoices vanish even when there is no entity or the
        // call fails.
        facturaCompraPagoId.getItems().clear();
        var entidadId = Contexto.entidadIdActual();
        // Without an entity id the combo stays empty and no request is made.
        if (entidadId == null || entidadId.isBlank()) {
            return;
        }
        try {
            var vencidos = api().get("/api/pagos/antiguedad?entidadId=" + entidadId);
            // Uses the same aging endpoint as the aging button, keyed by facturaCompraId, so each
            // option shows supplier, balance and days overdue.
            for (var v : vencidos) {
                facturaCompraPagoId.getItems().add(new OpcionConId(v.get("facturaCompraId").asText(),
                        v.get("proveedor").asText() + " — saldo " + v.get("saldo").asText()
                                + " (" + v.get("diasVencido").asLong() + " días)"));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /** Puebla el combo de devolución con las compras de la entidad, mostrando proveedor, fecha
     *  y número de factura del proveedor cuando existe. */
    private void cargarComprasConfirmadasEnCombo() {
        // Cleared before any early return or failure so no option refers to another entity's
        // purchase.
        facturaCompraDevolverId.getItems().clear();
        var entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            return;
        }
        try {
            var compras = api().get("/api/compras?entidadId=" + entidadId);
            for (var v : compras) {
                // hasNonNull covers both a missing and a JSON-null number; a blank number leaves
                // out the parenthetical part of the label.
                var numeroProveedor = v.hasNonNull("numeroProveedor") ? v.get("numeroProveedor").asText() : "";
                facturaCompraDevolverId.getItems().add(new OpcionConId(v.get("id").asText(),
                        v.get("proveedor").asText() + " — " + v.get("fecha").asText()
                                + (numeroProveedor.isBlank() ? "" : " (factura del proveedor: " + numeroProveedor + ")")));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /** Línea editable de la factura de compra. */
    public static final class LineaCompra {
        /**
         * Every cell is held as text: quantity defaults to "1" and cost to "0.00", and parsing
         * happens only when the draft is submitted.
         */
        final StringProperty productoId = new SimpleStringProperty("");
        final StringProperty almacenId = new SimpleStringProperty("");
        final StringProperty cantidad = new SimpleStringProperty("1");
        final StringProperty costoUnitario = new SimpleStringProperty("0.00");
    }

    private void agregarColumna(TableView<LineaCompra> tabla, String titulo,
                                java.util.function.Function<LineaCompra, StringProperty> propiedad,
                                double ancho) {
        TableColumn<LineaCompra, String> col = new TableColumn<>(titulo);
        // The value factory returns the row's own property, so the table observes it; the cell
        // factory receives the same accessor so edits can be written back to that property.
        col.setCellValueFactory(c -> propiedad.apply(c.getValue()));
        col.setCellFactory(c -> crearCeldaTexto(propiedad));
        col.setPrefWidth(ancho);
        tabla.getColumns().add(col);
    }

    @Override
    protected void alNuevo() {
        // Resets only the supplier and draft state; the return and payment combos and fields keep
        // their contents.
        nombreProveedor.clear();
        nitProveedor.clear();
        estadoProveedor.setText("");
        proveedorIdActual = null;
        lineas.clear();
        lineas.add(new LineaCompra());
        estadoCompra.setText("");
        compraIdActual = null;
        nombreProveedor.requestFocus();
    }

    @Override
    protected void alBuscar() {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar compra");
        dialogo.setContentText("Id de la compra:");
        Optional<String> idOpt = dialogo.showAndWait();
        // Cancelling the dialog or entering a blank id ends the search without a request.
        if (idOpt.isEmpty() || idOpt.get().isBlank()) {
            return;
        }
        try {
            // The typed id is concatenated into the path as entered, with no encoding, and the
            // state is read from the response's estado field.
            var resp = api().get("/api/compras/" + idOpt.get() + "/estado");
            mostrarInfo("Estado de la compra " + idOpt.get() + ": " + resp.get("estado").asText());
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected javafx.scene.control.Menu menuProceso() {
        // Each item calls fire() on the matching button, so the same guards apply; fire() does
        // nothing while a button is disabled.
        Menu menu = new Menu("Proceso");
        MenuItem crearCompraItem = new MenuItem("Crear factura de compra (borrador)");
        crearCompraItem.setOnAction(e -> crearCompra.fire());
        MenuItem confirmarItem = new MenuItem("Confirmar compra (6.4)");
        confirmarItem.setOnAction(e -> confirmar.fire());
        MenuItem pagoItem = new MenuItem("Aplicar pago (3.4)");
        pagoItem.setOnAction(e -> aplicarPago.fire());
        MenuItem devolucionItem = new MenuItem("Devolver a proveedor (6.5)");
        devolucionItem.setOnAction(e -> devolverAProveedor.fire());
        menu.getItems().addAll(crearCompraItem, confirmarItem, pagoItem, devolucionItem);
        return menu;
    }
}
