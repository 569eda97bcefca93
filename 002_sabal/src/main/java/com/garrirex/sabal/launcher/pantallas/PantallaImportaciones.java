/*
 * A JavaFX screen with two tabs: one registers an advance payment to an importer, the other
 * confirms an imported stock entry, and the server works out the unit cost of that entry. Both
 * post the current entity, fiscal year, period, today's date and user, and both do nothing unless
 * exigirEjercicioYPeriodo passes. After each successful post, the advance selector is reloaded
 * from the server's pending-advances report, so a new advance appears and a used-up one can drop
 * out. alNuevo resets both forms, and the Proceso menu fires the two action buttons.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Importaciones: anticipo a importadora (13.2) y entrada al inventario con
 * prorrateo de gastos (13.3/13.4).
 *
 * <p>El costo unitario final del producto se calcula en el servidor
 * (mercancía + gastos prorrateados); la pantalla no tiene campo de
 * "costo unitario" editable para el usuario.
 */
public final class PantallaImportaciones extends SubsistemaBaseController {

    private TextField montoAnticipo;
    private Label resultadoAnticipo;
    private Button registrarAnticipo;

    /**
     * Product, warehouse and advance selectors hold OpcionConId values; the advance id is read
     * from the selection through id().
     */
    private ComboBox<OpcionConId> productoEntrada;
    private ComboBox<OpcionConId> almacenEntrada;
    private TextField cantidadEntrada;
    private TextField costoMercanciaEntrada;
    private TextField gastosImportacionEntrada;
    private ComboBox<OpcionConId> anticipoEntrada;
    private TextField anticipoAplicadoEntrada;
    private Label resultadoEntrada;
    private Button confirmarEntrada;

    public PantallaImportaciones(ApiClient api) {
        super(api);

        // Both tab builders run here in the constructor, so all fields are assigned before any
        // handler or override can use them.
        TabPane pestanas = new TabPane();
        pestanas.getTabs().addAll(
                new Tab("Anticipo (13.2)", construirAnticipo()),
                new Tab("Entrada importada (13.3/13.4)", construirEntrada()));
        // Tabs cannot be closed, so both forms stay reachable for the whole session.
        pestanas.getTabs().forEach(t -> t.setClosable(false));

        establecerContenido(new VBox(pestanas));
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    private GridPane construirAnticipo() {
        montoAnticipo = new TextField();
        resultadoAnticipo = new Label();
        resultadoAnticipo.setWrapText(true);

        registrarAnticipo = new Button("Registrar anticipo a importadora");
        registrarAnticipo.setOnAction(e -> {
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                // The amount is sent as typed text; a null context value makes Map.of throw, and
                // the catch reports it as an error.
                JsonNode resp = api().post("/api/importaciones/anticipos", Map.of(
                        "entidadId", Contexto.entidadIdActual(),
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "periodoId", Contexto.periodoIdActual(),
                        "fecha", LocalDate.now().toString(),
                        "monto", montoAnticipo.getText(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoAnticipo.setText("Anticipo asentado. Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
                // Reloads the selector so the advance just registered can be chosen in the entry
                // tab without reopening the screen.
                cargarAnticiposPendientes();
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label("Monto del anticipo:"), montoAnticipo);
        grid.addRow(1, registrarAnticipo);
        grid.addRow(2, resultadoAnticipo);
        return grid;
    }

    private GridPane construirEntrada() {
        productoEntrada = construirComboProducto();
        almacenEntrada = construirComboAlmacen();
        cantidadEntrada = new TextField();
        costoMercanciaEntrada = new TextField();
        // Both amounts start at "0.00" so an entry without expenses or an advance can be sent
        // unchanged.
        gastosImportacionEntrada = new TextField("0.00");
        anticipoAplicadoEntrada = new TextField("0.00");
        anticipoEntrada = new ComboBox<>();
        // The combo must exist before this call, since the reload fills it; at construction this
        // already makes a GET request.
        cargarAnticiposPendientes();
        resultadoEntrada = new Label();
        resultadoEntrada.setWrapText(true);

        confirmarEntrada = new Button("Confirmar entrada importada (13.3/13.4)");
        confirmarEntrada.setOnAction(e -> {
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            String productoIdSel = idSeleccionadoOError(productoEntrada, "un producto");
            // The warehouse is checked only if a product was chosen, so at most one error appears;
            // a null here covers both failures.
            String almacenIdSel = productoIdSel == null ? null : idSeleccionadoOError(almacenEntrada, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                // Map.ofEntries also rejects nulls. The quantity alone is parsed locally: "2.5"
                // becomes BigDecimal 2.5, while "" or "abc" throws NumberFormatException before
                // any request, and the catch below shows it.
                JsonNode resp = api().post("/api/importaciones/entradas", Map.ofEntries(
                        Map.entry("entidadId", Contexto.entidadIdActual()),
                        Map.entry("ejercicioId", Contexto.ejercicioIdActual()),
                        Map.entry("periodoId", Contexto.periodoIdActual()),
                        Map.entry("fecha", LocalDate.now().toString()),
                        Map.entry("productoId", productoIdSel),
                        Map.entry("almacenId", almacenIdSel),
                        Map.entry("cantidad", new BigDecimal(cantidadEntrada.getText())),
                        Map.entry("costoMercanciaTotal", costoMercanciaEntrada.getText()),
                        Map.entry("gastosImportacionTotal", gastosImportacionEntrada.getText()),
                        Map.entry("anticipoId", anticipoEntrada.getValue() == null ? "" : anticipoEntrada.getValue().id()),
                        Map.entry("anticipoAplicado", anticipoAplicadoEntrada.getText()),
                        Map.entry("asentadoPor", Contexto.INSTANCIA.usuarioProperty().get())));
                // The unit cost is not shown; only the voucher from "comprobanteId" is displayed.
                resultadoEntrada.setText("Entrada confirmada. El costo unitario ya incluye los gastos prorrateados. "
                        + "Comprobante " + etiquetaComprobante(resp, "comprobanteId"));
                // Reloads because the applied amount lowers the advance's pending balance.
                cargarAnticiposPendientes();
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        // Rows are numbered with post-increment; the final row uses fila as it stands, so the
        // result label lands on row 6.
        int fila = 0;
        grid.addRow(fila++, new Label("Producto:"), productoEntrada, new Label("Almacén:"), almacenEntrada);
        grid.addRow(fila++, new Label("Cantidad:"), cantidadEntrada);
        grid.addRow(fila++, new Label("Costo de mercancía (pactado):"), costoMercanciaEntrada);
        grid.addRow(fila++, new Label("Gastos de importación (fletes, aranceles, seguro):"), gastosImportacionEntrada);
        grid.addRow(fila++, new Label("Anticipo aplicado:"), anticipoAplicadoEntrada, new Label("De:"), anticipoEntrada);
        grid.addRow(fila++, confirmarEntrada);
        grid.addRow(fila, resultadoEntrada);
        return grid;
    }

    /** Llena el selector con los anticipos que aún tienen saldo por aplicar. */
    private void cargarAnticiposPendientes() {
        String entidadId = Contexto.entidadIdActual();
        // With no current entity the method returns quietly and the combo keeps its earlier
        // options.
        if (entidadId == null || entidadId.isBlank()) return;
        // A mutable list that starts with the "(ninguno)" option, whose id "" matches what is sent
        // when nothing is chosen.
        List<OpcionConId> opciones = new ArrayList<>(List.of(new OpcionConId("", "(ninguno)")));
        try {
            // Each item must have "anticipoId" and "montoPendiente"; with no "proveedor" and a
            // pending 150.00 the label reads "Sin contrato — pendiente 150.00".
            for (JsonNode a : api().get("/api/importaciones/reportes/anticipos-pendientes?entidadId=" + entidadId)) {
                opciones.add(new OpcionConId(a.get("anticipoId").asText(),
                        (a.hasNonNull("proveedor") ? a.get("proveedor").asText() : "Sin contrato")
                        + " — pendiente " + a.get("montoPendiente").asText()));
            }
            // The combo is replaced only after every item is read, so a failed request or a bad
            // item leaves the old list in place.
            recargarCombo(anticipoEntrada, opciones);
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    @Override
    protected void alNuevo() {
        // Resets both tabs to their starting values but does not reload the pending advances.
        montoAnticipo.clear();
        resultadoAnticipo.setText("");
        productoEntrada.setValue(null);
        almacenEntrada.setValue(null);
        cantidadEntrada.clear();
        costoMercanciaEntrada.clear();
        gastosImportacionEntrada.setText("0.00");
        anticipoAplicadoEntrada.setText("0.00");
        // Clearing to null rather than picking "(ninguno)" still sends "" as the advance id.
        anticipoEntrada.setValue(null);
        resultadoEntrada.setText("");
    }

    @Override
    protected void alBuscar() {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar comprobante de importación");
        dialogo.setContentText("Id del comprobante:");
        Optional<String> idOpt = dialogo.showAndWait();
        if (idOpt.isEmpty() || idOpt.get().isBlank()) {
            return;
        }
        try {
            // Any voucher id is fetched, and its state, date and concept are shown; the forms are
            // not changed.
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
        MenuItem anticipo = new MenuItem("Registrar anticipo a importadora (13.2)");
        // Both items fire the buttons, so the period check and validation run just as they do for
        // a click.
        anticipo.setOnAction(e -> registrarAnticipo.fire());
        MenuItem entrada = new MenuItem("Confirmar entrada importada (13.3/13.4)");
        entrada.setOnAction(e -> confirmarEntrada.fire());
        menu.getItems().addAll(anticipo, entrada);
        return menu;
    }
}
