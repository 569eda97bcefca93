/*
 * A read-only reports screen. At construction it loads the entity's fiscal years into a combo and
 * preselects the first one. Two buttons fetch one of two report resources, estado-situacion or
 * estado-resultado, for the chosen year and fill a two-column table, indenting each label by its
 * level. When the response carries a non-null "cuadra" flag, a label reports whether the report
 * balances.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Sabal Estados: reportes de solo consulta. */
public final class PantallaReportes extends SubsistemaBaseController {

    /**
     * Filled once in construirContenido; alBuscar only opens it.
     */
    private ComboBox<OpcionConId> comboEjercicio;

    public PantallaReportes(ApiClient api) {
        super(api);
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    private VBox construirContenido() {
        comboEjercicio = new ComboBox<>();
        comboEjercicio.setPromptText("Ejercicio");
        // If loading fails, the error is shown but the screen is still built with an empty combo,
        // and both buttons then stop at idSeleccionadoOError.
        try {
            for (JsonNode ej : api().get("/api/ejercicios?entidadId=" + Contexto.entidadIdActual())) {
                comboEjercicio.getItems().add(new OpcionConId(ej.get("id").asText(), ej.get("anio").asText()));
            }
            if (!comboEjercicio.getItems().isEmpty()) {
                comboEjercicio.getSelectionModel().selectFirst();
            }
        } catch (RuntimeException e) {
            mostrarError("No se pudieron cargar los ejercicios: " + e.getMessage());
        }

        TableView<Map<String, String>> tabla = new TableView<>();
        TableColumn<Map<String, String>, String> colEtiqueta = new TableColumn<>("Línea");
        // Rows are maps with the keys "etiqueta" and "valor"; getOrDefault shows empty text when a
        // key is missing.
        colEtiqueta.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getOrDefault("etiqueta", "")));
        colEtiqueta.setPrefWidth(420);
        TableColumn<Map<String, String>, String> colValor = new TableColumn<>("Valor");
        colValor.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getOrDefault("valor", "")));
        colValor.setPrefWidth(140);
        tabla.getColumns().addAll(colEtiqueta, colValor);
        tabla.setPrefHeight(420);

        Label cuadraLabel = new Label();

        Button verSituacion = new Button("Estado de Situación");
        Button verResultado = new Button("Estado de Resultado");
        // The two handlers differ only in the resource name passed to cargar.
        verSituacion.setOnAction(e -> {
            String id = idSeleccionadoOError(comboEjercicio, "un ejercicio");
            if (id != null) {
                cargar(tabla, cuadraLabel, id, "estado-situacion");
            }
        });
        verResultado.setOnAction(e -> {
            String id = idSeleccionadoOError(comboEjercicio, "un ejercicio");
            if (id != null) {
                cargar(tabla, cuadraLabel, id, "estado-resultado");
            }
        });

        VBox contenedor = new VBox(10,
                new HBox(10, new Label("Ejercicio:"), comboEjercicio, verSituacion, verResultado),
                cuadraLabel,
                tabla);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    private void cargar(TableView<Map<String, String>> tabla, Label cuadraLabel, String ejercicioId, String recurso) {
        try {
            JsonNode resp = api().get("/api/reportes/" + recurso + "?entidadId="
                    + Contexto.INSTANCIA.entidadIdProperty().get() + "&ejercicioId=" + ejercicioId);
            // Cleared only after the request returns, so a failed request leaves the earlier rows
            // on screen.
            tabla.getItems().clear();
            for (JsonNode linea : resp.get("lineas")) {
                // An absent or JSON-null value is shown as an empty cell.
                String valor = linea.has("valor") && !linea.get("valor").isNull() ? linea.get("valor").asText() : "";
                // path() yields 0 for a missing "nivel", so indentation is never negative. For
                // example, nivel 3 gives two four-space blocks, while nivel 1 or 0 gives none.
                String sangria = "    ".repeat(Math.max(0, linea.path("nivel").asInt() - 1));
                tabla.getItems().add(Map.<String, String>of(
                        "etiqueta", sangria + linea.get("etiqueta").asText(),
                        "valor", valor));
            }
            // Without a non-null "cuadra" the label is emptied, so a message from the earlier
            // report does not stay.
            if (resp.hasNonNull("cuadra")) {
                boolean cuadra = resp.get("cuadra").asBoolean();
                cuadraLabel.setText(cuadra
                        ? "Cuadra correctamente: Activo = Pasivo + Capital Contable."
                        : "No cuadra todavía — revise que el ejercicio esté cerrado o que los comprobantes estén asentados.");
                cuadraLabel.setStyle(cuadra ? "-fx-text-fill: #1f5c4a;" : "-fx-text-fill: #c0392b; -fx-font-weight: bold;");
            } else {
                cuadraLabel.setText("");
            }
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected void alNuevo() {
        // "New" only shows a notice here; this screen creates nothing.
        mostrarInfo("Sabal Estados es de solo consulta: no genera registros nuevos, solo reportes a partir de lo ya asentado en Sabal Libros.");
    }

    @Override
    protected void alBuscar() {
        // "Search" here focuses the year combo and opens its list.
        comboEjercicio.requestFocus();
        comboEjercicio.show();
    }
}
