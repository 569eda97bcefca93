/*
 * Opens report dialogs built from the API for the current entity and fiscal year. Both public
 * methods first pass through requiereContexto, which alerts and aborts if either id is missing.
 * They then fetch JSON, turn each element into a string map and hand a filled table to
 * mostrarTabla. Any runtime failure while fetching or mapping shows an error alert instead of the
 * dialog.
 */
package com.garrirex.sabal.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Visor de reportes "planos" (lista de filas uniformes o lista de líneas con
 * etiqueta/valor/nivel) que no necesitan parámetros extra: el balance de comprobación y
 * los estados pedidos por recurso. */
final class VentanaReporteGenerico {
  private final ApiClient api;

  VentanaReporteGenerico(ApiClient api) {
    this.api = api;
  }

  void mostrarBalance(Stage propietaria) {
    if (!requiereContexto(propietaria)) {
      return;
    }
    try {
      // Both ids travel as query parameters built from the shared context, the same values
      // requiereContexto just checked.
      JsonNode filas = api.get("/api/balance?entidadId=" + Contexto.entidadIdActual()
          + "&ejercicioId=" + Contexto.ejercicioIdActual());
      TableView<Map<String, String>> tabla = new TableView<>();
      agregarColumna(tabla, "Código", "codigo", 100);
      agregarColumna(tabla, "Nombre", "nombre", 260);
      agregarColumna(tabla, "Naturaleza", "naturaleza", 100);
      agregarColumna(tabla, "Total débito", "totalDebito", 110);
      agregarColumna(tabla, "Total crédito", "totalCredito", 110);
      agregarColumna(tabla, "Saldo", "saldo", 110);
      // Values are kept as the server's text, with no numeric formatting. A row missing a field
      // raises an exception, which the catch turns into an error alert with no dialog.
      for (JsonNode f : filas) {
        tabla.getItems().add(Map.of(
            "codigo", f.get("codigo").asText(),
            "nombre", f.get("nombre").asText(),
            "naturaleza", f.get("naturaleza").asText(),
            "totalDebito", f.get("totalDebito").asText(),
            "totalCredito", f.get("totalCredito").asText(),
            "saldo", f.get("saldo").asText()));
      }
      mostrarTabla(propietaria, "Balance de comprobación", tabla, null);
    } catch (RuntimeException e) {
      new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK).showAndWait();
    }
  }

  void mostrarEstado(Stage propietaria, String recurso, String titulo) {
    if (!requiereContexto(propietaria)) {
      return;
    }
    try {
      // The resource name is appended as a path segment, so one method serves every statement the
      // server exposes under /api/reportes.
      JsonNode resp = api.get("/api/reportes/" + recurso + "?entidadId="
          + Contexto.entidadIdActual() + "&ejercicioId=" + Contexto.ejercicioIdActual());
      TableView<Map<String, String>> tabla = new TableView<>();
      agregarColumna(tabla, "Línea", "etiqueta", 380);
      agregarColumna(tabla, "Valor", "valor", 140);
      for (JsonNode linea : resp.get("lineas")) {
        // An absent or JSON-null value becomes an empty cell, which suits heading lines with no
        // amount.
        String valor = linea.has("valor") && !linea.get("valor").isNull()
            ? linea.get("valor").asText() : "";
        // Indentation is four spaces per level above the first. Level 3 gives 8 spaces, while
        // level 1, level 0 or a missing nivel (read as 0 by path) gives none.
        String sangria = "    ".repeat(Math.max(0, linea.path("nivel").asInt() - 1));
        tabla.getItems().add(Map.of(
            "etiqueta", sangria + linea.get("etiqueta").asText(),
            "valor", valor));
      }
      String piePagina = null;
      // The footer appears only when the response carries a non-null cuadra; otherwise null tells
      // mostrarTabla to omit it.
      if (resp.hasNonNull("cuadra")) {
        piePagina = resp.get("cuadra").asBoolean() ? "Cuadra correctamente." : "No cuadra todavía.";
      }
      mostrarTabla(propietaria, titulo, tabla, piePagina);
    } catch (RuntimeException e) {
      new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK).showAndWait();
    }
  }

  private boolean requiereContexto(Stage propietaria) {
    // Both the entity and the fiscal year must be non-blank; the alert names the two screens where
    // they are chosen.
    if (Contexto.entidadIdActual() == null || Contexto.entidadIdActual().isBlank()
        || Contexto.ejercicioIdActual() == null || Contexto.ejercicioIdActual().isBlank()) {
      new Alert(Alert.AlertType.INFORMATION,
          "Seleccione una entidad (desde Sabal Base) y un ejercicio (desde Sabal Libros) antes de pedir un reporte.",
          ButtonType.OK).showAndWait();
      return false;
    }
    return true;
  }

  private void mostrarTabla(Stage propietaria, String titulo, TableView<Map<String, String>> tabla,
      String pie) {
    tabla.setPrefHeight(480);
    VBox raiz = new VBox(10, tabla);
    // The optional footer label sits below the table in the same VBox.
    if (pie != null) {
      raiz.getChildren().add(new Label(pie));
    }
    raiz.setPadding(new Insets(12));
    Stage dialogo = new Stage();
    dialogo.initOwner(propietaria);
    dialogo.setTitle(titulo);
    dialogo.setScene(new Scene(raiz, 640, 560));
    dialogo.show();
  }

  private void agregarColumna(TableView<Map<String, String>> tabla, String titulo, String clave,
      double ancho) {
    TableColumn<Map<String, String>, String> col = new TableColumn<>(titulo);
    // A key absent from a row's map shows as empty text rather than null.
    col.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getOrDefault(clave, "")));
    col.setPrefWidth(ancho);
    tabla.getColumns().add(col);
  }
}
