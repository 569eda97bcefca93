/*
 * Runs the two-step sign-in inside one scene. The first step posts user, password and host name.
 * If the server asks for TOTP, the second step posts the pending token with the code. Both steps
 * reuse the same GridPane and clear it before drawing their controls, so switching steps only
 * swaps the contents. aplicarSesion is the single exit: it stores the token and user data, then
 * runs the callback.
 */
package com.garrirex.sabal.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/** Ventana de acceso al sistema. Al iniciar sesión invoca el callback recibido. */
public final class VentanaLogin {
  private final ApiClient api;

  public VentanaLogin(ApiClient api) {
    this.api = api;
  }

  public void mostrarEn(Stage stage, Runnable alIniciarSesion) {
    GridPane grid = new GridPane();
    grid.setPadding(new Insets(24));
    grid.setHgap(10);
    grid.setVgap(12);

    Scene escena = new Scene(grid, 380, 220);
    // The stylesheet is optional; if the resource is not found, the scene keeps the default look.
    URL css = getClass().getResource("/tema/tema.css");
    if (css != null) {
      escena.getStylesheets().add(css.toExternalForm());
    }
    stage.setScene(escena);
    stage.setTitle("Sabal — Iniciar sesión");
    stage.show();

    mostrarPasoCredenciales(stage, grid, alIniciarSesion);
  }

  /** Guarda el token recibido (sea directo o tras superar el desafío TOTP) e invoca el
   * callback de inicio de sesión. Compartido por ambos pasos del login. */
  private void aplicarSesion(String nombreUsuarioParaMostrar, JsonNode resp, Runnable alIniciarSesion) {
    // The token is set before the shared context and before the callback, so anything the callback
    // triggers already sends authenticated requests.
    api.establecerToken(resp.get("token").asText());
    Contexto.INSTANCIA.usuarioProperty().set(
        resp.hasNonNull("nombreCompleto") ? resp.get("nombreCompleto").asText() : nombreUsuarioParaMostrar);
    if (resp.hasNonNull("usuarioId")) {
      Contexto.INSTANCIA.usuarioIdProperty().set(resp.get("usuarioId").asText());
    }
    // showAndWait blocks here, so the callback runs only after the user closes the
    // temporary-password notice.
    if (resp.get("requiereCambioClave").asBoolean()) {
      new Alert(Alert.AlertType.INFORMATION,
          "Esta cuenta tiene una clave temporal — cámbiela desde Sabal Base cuanto antes.",
          ButtonType.OK).showAndWait();
    }
    alIniciarSesion.run();
  }

  private void mostrarPasoCredenciales(Stage stage, GridPane grid, Runnable alIniciarSesion) {
    grid.getChildren().clear();
    TextField nombreUsuario = new TextField();
    nombreUsuario.setPromptText("Nombre de usuario");
    PasswordField contrasena = new PasswordField();
    contrasena.setPromptText("Contraseña");
    Label estado = new Label();
    estado.setWrapText(true);
    estado.setStyle("-fx-text-fill: #c0392b;");

    Button entrar = new Button("Iniciar sesión");
    // The button and Enter in the password field share this attempt. If the host name cannot be
    // resolved, no request is sent and the reason appears in the red status label.
    Runnable intentar = () -> {
      try {
        JsonNode resp = api.post("/api/auth/login", Map.of(
            "nombreUsuario", nombreUsuario.getText(),
            "contrasena", contrasena.getText(),
            "maquina", InetAddress.getLocalHost().getHostName()));
        // Here no token is applied yet. The pending token moves to the TOTP step, along with the
        // typed user name for display.
        if (resp.get("requiereTotp").asBoolean()) {
          mostrarPasoTotp(stage, grid, resp.get("tokenPendienteTotp").asText(),
              nombreUsuario.getText(), alIniciarSesion);
          return;
        }
        aplicarSesion(nombreUsuario.getText(), resp, alIniciarSesion);
      } catch (ApiClient.ApiException ex) {
        // Server errors stay on this form with their message, so the user can correct the
        // credentials and retry.
        estado.setText(ex.getMessage());
      } catch (UnknownHostException ex) {
        estado.setText("No se pudo determinar el nombre de esta máquina.");
      }
    };
    entrar.setOnAction(e -> intentar.run());
    contrasena.setOnAction(e -> intentar.run());

    // The post-increment places the rows at 0 to 3, and the status label takes the last row, 4.
    int fila = 0;
    grid.addRow(fila++, new Label("Sabal"));
    grid.addRow(fila++, new Label("Usuario:"), nombreUsuario);
    grid.addRow(fila++, new Label("Contraseña:"), contrasena);
    grid.addRow(fila++, entrar);
    grid.addRow(fila, estado);

    nombreUsuario.requestFocus();
  }

  private void mostrarPasoTotp(Stage stage, GridPane grid, String tokenPendiente,
      String nombreUsuario, Runnable alIniciarSesion) {
    grid.getChildren().clear();
    TextField codigo = new TextField();
    codigo.setPromptText("Código de 6 dígitos");
    Label ayuda = new Label(
        "Ingrese el código de su aplicación autenticadora, o un código de respaldo si perdió el teléfono.");
    ayuda.setWrapText(true);
    Label estado = new Label();
    estado.setWrapText(true);
    estado.setStyle("-fx-text-fill: #c0392b;");

    Button verificar = new Button("Verificar código");
    // A rejected code shows the message and clears the field for another try. The same pending
    // token is sent again on the next attempt.
    Runnable intentar = () -> {
      try {
        JsonNode resp = api.post("/api/auth/login/totp",
            Map.of("tokenPendienteTotp", tokenPendiente, "codigo", codigo.getText()));
        aplicarSesion(nombreUsuario, resp, alIniciarSesion);
      } catch (ApiClient.ApiException ex) {
        estado.setText(ex.getMessage());
        codigo.clear();
      }
    };
    verificar.setOnAction(e -> intentar.run());
    codigo.setOnAction(e -> intentar.run());

    Button volver = new Button("Volver");
    // Going back discards the pending token and rebuilds an empty credentials form on the same
    // grid.
    volver.setOnAction(e -> mostrarPasoCredenciales(stage, grid, alIniciarSesion));

    int fila = 0;
    grid.addRow(fila++, new Label("Sabal — Verificación en dos pasos"));
    grid.addRow(fila++, ayuda);
    grid.addRow(fila++, new Label("Código:"), codigo);
    grid.addRow(fila++, verificar, volver);
    grid.addRow(fila, estado);

    codigo.requestFocus();
  }
}
