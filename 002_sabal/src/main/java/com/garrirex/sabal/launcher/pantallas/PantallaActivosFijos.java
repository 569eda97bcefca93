/*
 * Builds a JavaFX form with three sections that call the fixed-assets API: registering an asset,
 * posting the month's depreciation for the whole entity, and retiring one asset. Each button
 * handler reads the fields at click time, posts a map through api(), writes a summary into a
 * label, and sends any RuntimeException to mostrarError. The retirement combo is filled only once,
 * while the form is built, from the inventory report. The items from menuProceso fire the same
 * buttons, so menu and buttons share one path and the same guards. alNuevo resets only the
 * registration section.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;

/**
 * Activos fijos — "alta" del activo, cálculo y asiento de la depreciación
 * mensual, y baja del activo.
 */
public final class PantallaActivosFijos extends SubsistemaBaseController {

    private TextField codigoInterno;
    private TextField descripcion;
    private TextField cuentaActivo;
    private TextField cuentaDepreciacion;
    private TextField valorAdquisicion;
    private TextField vidaUtilMeses;
    private CheckBox noDeprecia;
    private Label estadoAlta;
    /**
     * These two buttons are fields rather than locals so that menuProceso can fire them and reuse
     * their handlers.
     */
    private Button darDeAlta;
    private Button depreciar;

    /**
     * Each option carries the asset id used in the retirement URL and shows the label "código
     * interno — descripción".
     */
    private ComboBox<SubsistemaBaseController.OpcionConId> activoBaja;
    private ComboBox<String> tipoBaja;
    private TextField cuentaValorResidual;
    private Label resultadoBaja;
    private Button darDeBaja;

    public PantallaActivosFijos(final ApiClient api) {
        super(api);
        establecerContenido(construirFormulario());
        // The form is built before the context is set, and exercise and period are passed as empty
        // strings.
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    /** Un activo fijo, por su etiqueta visible "código interno — descripción". */
    private ComboBox<OpcionConId> construirComboActivo() {
        final ComboBox<OpcionConId> combo = new ComboBox<>();
        combo.setPromptText("Activo (código interno — descripción)");
        final String entidadId = Contexto.entidadIdActual();
        // With no entity selected the combo is returned empty and no request is made.
        if (entidadId == null || entidadId.isBlank()) {
            return combo;
        }
        try {
            final JsonNode inventario = api().get(
                    "/api/activos-fijos/reportes/inventario?entidadId=" + entidadId);
            for (final JsonNode activo : inventario) {
                // Only rows whose "activo" flag is true become options. A row without that field
                // makes get return null, and the resulting NullPointerException jumps to the
                // catch, which keeps the options added so far.
                if (!activo.get("activo").asBoolean()) {
                    continue;
                }
                combo.getItems().add(new OpcionConId(
                        activo.get("id").asText(),
                        activo.get("codigoInterno").asText() + " — "
                                + activo.get("descripcion").asText()));
            }
        } catch (final RuntimeException ex) {
            // Even on failure the combo is still returned, empty or partly filled, so the form can
            // be built.
            mostrarError(ex.getMessage());
        }
        return combo;
    }

    private GridPane construirFormulario() {
        codigoInterno = new TextField();
        descripcion = new TextField();
        cuentaActivo = new TextField();
        cuentaActivo.setPromptText("código, p.ej. 240-251");
        // These defaults ("375-388", "60") must match the values alNuevo restores.
        cuentaDepreciacion = new TextField("375-388");
        valorAdquisicion = new TextField();
        vidaUtilMeses = new TextField("60");
        noDeprecia = new CheckBox("No deprecia (terreno / animal productivo, 9.3)");
        estadoAlta = new Label();
        darDeAlta = new Button("Dar de alta el activo");
        darDeAlta.setOnAction(e -> {
            try {
                // Map.of rejects null values, so a missing entity id throws NullPointerException.
                // Integer.parseInt on "" or "abc" throws NumberFormatException. Both are caught
                // below. valorAdquisicion goes as raw text, vidaUtilMeses as an int, and the dates
                // as yyyy-MM-dd text from LocalDate.toString.
                api().post("/api/activos-fijos", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "codigoInterno", codigoInterno.getText(),
                        "descripcion", descripcion.getText(),
                        "cuentaActivoCodigo", cuentaActivo.getText(),
                        "cuentaDepreciacionCodigo", cuentaDepreciacion.getText(),
                        "fechaAlta", LocalDate.now().toString(),
                        "valorAdquisicion", valorAdquisicion.getText(),
                        "vidaUtilMeses", Integer.parseInt(vidaUtilMeses.getText()),
                        "noDeprecia", noDeprecia.isSelected()));
                // The message is built from the fields, not from the response, and it is written
                // only when the post returned without an exception.
                estadoAlta.setText("Activo registrado: " + codigoInterno.getText() + " — "
                        + descripcion.getText());
            } catch (final RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // The expense account is local to this method, so alNuevo cannot reset it and it keeps
        // whatever was typed.
        final TextField cuentaGasto = new TextField("822-824");
        final Label estadoDepreciacion = new Label();
        estadoDepreciacion.setWrapText(true);
        depreciar = new Button("Calcular y asentar depreciación del mes");
        depreciar.setOnAction(e -> {
            // Without a current exercise and period the handler stops before any request.
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                final JsonNode resp = api().post("/api/activos-fijos/depreciar", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "periodoId", Contexto.periodoIdActual(),
                        "fecha", LocalDate.now().toString(),
                        "cuentaGastoCodigo", cuentaGasto.getText(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The response must contain totalDepreciacion and activosDepreciados. For example,
                // "1250.00" and 3 give "Depreciación: 1250.00 sobre 3 activo(s).".
                estadoDepreciacion.setText("Depreciación: "
                        + resp.get("totalDepreciacion").asText() + " sobre "
                        + resp.get("activosDepreciados").asInt() + " activo(s).");
            } catch (final RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        activoBaja = construirComboActivo();
        tipoBaja = new ComboBox<>();
        // These strings are sent verbatim as tipoBaja. The first is preselected, so the combo
        // never posts a null value.
        tipoBaja.getItems().addAll("obsolescencia_tecnica", "deterioro", "venta",
                "faltante", "donacion_entregada");
        tipoBaja.setValue("obsolescencia_tecnica");
        cuentaValorResidual = new TextField();
        cuentaValorResidual.setPromptText("cuenta para el valor residual (gasto/pérdida)");

        resultadoBaja = new Label();
        resultadoBaja.setWrapText(true);
        darDeBaja = new Button("Dar de baja (9.5)");
        darDeBaja.setOnAction(e -> {
            // The asset selection is checked before the exercise and period, so a missing asset
            // ends the handler first.
            final String activoIdSel = idSeleccionadoOError(activoBaja, "un activo");
            if (activoIdSel == null) {
                return;
            }
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                // The asset id goes in the path. An empty residual-value account is sent as "",
                // which Map.of accepts.
                final JsonNode resp = api().post("/api/activos-fijos/" + activoIdSel + "/baja", Map.of(
                        "tipoBaja", tipoBaja.getValue(),
                        "cuentaValorResidualCodigo", cuentaValorResidual.getText(),
                        "fecha", LocalDate.now().toString(),
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "periodoId", Contexto.periodoIdActual(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoBaja.setText("Activo dado de baja. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
            } catch (final RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        final GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        // fila advances once per row and the last row reuses it without incrementing, so rows run
        // from 0 to 15.
        int fila = 0;
        grid.addRow(fila++, new Label("Código interno:"), codigoInterno);
        grid.addRow(fila++, new Label("Descripción:"), descripcion);
        grid.addRow(fila++, new Label("Cuenta de activo (código):"), cuentaActivo);
        grid.addRow(fila++, new Label("Cuenta de depreciación (código):"), cuentaDepreciacion);
        grid.addRow(fila++, new Label("Valor de adquisición:"), valorAdquisicion);
        grid.addRow(fila++, new Label("Vida útil (meses):"), vidaUtilMeses);
        grid.addRow(fila++, noDeprecia);
        grid.addRow(fila++, darDeAlta, estadoAlta);
        grid.addRow(fila++, new Separator());
        grid.addRow(fila++, new Label("Cuenta de gasto (código):"), cuentaGasto);
        grid.addRow(fila++, depreciar);
        grid.addRow(fila++, estadoDepreciacion);
        grid.addRow(fila++, new Separator());
        // This row places four controls in columns 0 to 3.
        grid.addRow(fila++, new Label("Activo:"), activoBaja, new Label("Tipo de baja:"), tipoBaja);
        grid.addRow(fila++, new Label("Cuenta valor residual:"), cuentaValorResidual, darDeBaja);
        grid.addRow(fila, resultadoBaja);
        return grid;
    }

    @Override
    protected void alNuevo() {
        // Only the registration fields go back to their construction defaults. The expense
        // account, the retirement section and the depreciation status are left as they are.
        codigoInterno.clear();
        descripcion.clear();
        cuentaActivo.clear();
        cuentaDepreciacion.setText("375-388");
        valorAdquisicion.clear();
        vidaUtilMeses.setText("60");
        noDeprecia.setSelected(false);
        estadoAlta.setText("");
        codigoInterno.requestFocus();
    }

    @Override
    protected void alBuscar() {
        // The dialog asks for the asset's id, not its internal code. Cancel or blank input ends
        // the search without a request.
        final TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar activo fijo");
        dialogo.setContentText("Id del activo:");
        final Optional<String> idOpt = dialogo.showAndWait();
        if (idOpt.isEmpty() || idOpt.get().isBlank()) {
            return;
        }
        try {
            final JsonNode resp = api().get(
                    "/api/activos-fijos/" + idOpt.get() + "/depreciacion-acumulada");
            mostrarInfo("Depreciación acumulada: " + resp.get("depreciacionAcumulada").asText());
        } catch (final RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected Menu menuProceso() {
        final Menu menu = new Menu("Proceso");
        final MenuItem iniciar = new MenuItem("Iniciar procesamiento (4.0.2)");
        iniciar.setOnAction(
                e -> iniciarProcesamientoDelSubsistema("activos_fijos"));
        final MenuItem depreciarItem = new MenuItem("Calcular y asentar depreciación del mes");
        // fire() runs the button's handler, including its selection and period guards.
        depreciarItem.setOnAction(e -> depreciar.fire());
        final MenuItem bajaItem = new MenuItem("Dar de baja (9.5)");
        bajaItem.setOnAction(e -> darDeBaja.fire());
        menu.getItems().addAll(iniciar, depreciarItem, bajaItem);
        return menu;
    }
}
