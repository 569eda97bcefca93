/*
 * Shows the selected entity's chart of accounts in a read-only table opened as a dialog owned by
 * the given stage. mostrar checks that an entity is selected, fetches the accounts through the API
 * client and fills the table. It then keeps a snapshot of the loaded rows for the filter field to
 * search.
 */
package com.garrirex.sabal.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Vista del codificador de cuentas: lee el plan de cuentas de la entidad seleccionada
 * y lo muestra en una tabla de solo consulta, con un buscador rápido por código o
 * nombre. */
final class VentanaCodificadorCuentas {
  private final ApiClient api;

  VentanaCodificadorCuentas(ApiClient api) {
    this.api = api;
  }

  void mostrar(Stage propietaria) {
    // Without an active entity no table is built and no request is sent; the user only gets an
    // informational alert.
    String entidadId = Contexto.entidadIdActual();
    if (entidadId == null || entidadId.isBlank()) {
      new Alert(Alert.AlertType.INFORMATION,
          "Seleccione primero una entidad activa desde Sabal Base.", ButtonType.OK)
          .showAndWait();
      return;
    }

    TableView<Map<String, String>> tabla = new TableView<>();
    agregarColumna(tabla, "Código", "codigo", 110);
    agregarColumna(tabla, "Nombre", "nombre", 380);
    agregarColumna(tabla, "Naturaleza", "naturaleza", 110);
    agregarColumna(tabla, "Clase", "clase", 150);

    try {
      JsonNode cuentas = api.get("/api/cuentas?entidadId=" + entidadId);
      // Each account becomes an immutable map keyed like the columns, plus its id, which no column
      // shows. If an element lacks a field, get returns null and the resulting exception ends the
      // loop. Rows already added stay, and the window still opens after the error alert.
      for (JsonNode c : cuentas) {
        tabla.getItems().add(Map.of(
            "codigo", c.get("codigo").asText(),
            "nombre", c.get("nombre").asText(),
            "naturaleza", c.get("naturaleza").asText(),
            "clase", c.get("clase").asText(),
            "id", c.get("id").asText()));
      }
    } catch (RuntimeException e) {
      new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK).showAndWait();
    }

    // Buscador rápido por código o nombre: filtra sobre la lista cargada originalmente.
    var itemsOriginal = java.util.List.copyOf(tabla.getItems());
    TextField filtro = new TextField();
    filtro.setPromptText("Filtrar por código o nombre...");
    // Each keystroke rebuilds the visible rows from the snapshot, so erasing text brings rows
    // back. Code matching is a case-sensitive substring test, while name matching ignores case.
    // Empty text matches every row, and typing 11 keeps only codes containing 11.
    filtro.textProperty().addListener((obs, viejo, nuevo) ->
        tabla.getItems().setAll(itemsOriginal.stream()
            .filter(m -> m.get("codigo").contains(nuevo)
                || m.get("nombre").toLowerCase().contains(nuevo.toLowerCase()))
            .toList()));

    VBox raiz = new VBox(10, filtro, tabla);
    raiz.setPadding(new Insets(12));
    tabla.setPrefHeight(500);

    Stage dialogo = new Stage();
    dialogo.initOwner(propietaria);
    // The count is taken once, when the dialog opens; later filtering does not change the title.
    dialogo.setTitle("Codificador de cuentas — " + tabla.getItems().size() + " cuentas activas");
    dialogo.setScene(new Scene(raiz, 720, 560));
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
