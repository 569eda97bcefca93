/*
 * Builds the modal about dialog plus two child dialogs it owns: one to request and install a
 * license file or produce a transfer code, and one listing third-party licenses. Each dialog is
 * window-modal and opened with showAndWait, so the caller blocks until it closes. License status,
 * the machine fingerprint and license actions go through the ApiClient passed in, with synchronous
 * calls made while a dialog is built or when a button is pressed; failures become text shown in
 * the dialog instead of being thrown. The status text is computed once per opening.
 */
package com.garrirex.sabal.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Diálogo "Acerca de Sabal": identidad del producto (nombre, versión, desarrollador,
 * contacto), licencias de terceros en un botón separado, y el estado de la licencia
 * de la entidad activa, consultado a la API local.
 */
public final class VentanaAcercaDe {

    /**
     * Shown in the dialog header and reused in titles and the third-party list heading; CORREO
     * also appears in the license request instructions.
     */
    public static final String NOMBRE_PRODUCTO = "Sabal";
    public static final String VERSION = "0.1.0-SNAPSHOT";
    public static final String DESARROLLADOR = "Desarrollos Ejemplo";
    public static final String SITIO_WEB = "desarrollos-ejemplo.example";
    public static final String CORREO = "ventas@desarrollos-ejemplo.example";
    public static final String UBICACION = "Ciudad Ejemplo";

    private VentanaAcercaDe() {
    }

    public static void mostrar(Stage propietaria, ApiClient api) {
        Stage dialogo = new Stage();
        dialogo.initOwner(propietaria);
        dialogo.initModality(Modality.WINDOW_MODAL);
        dialogo.setTitle("Acerca de " + NOMBRE_PRODUCTO);

        ImageView logo = new ImageView();
        // A missing resource leaves the image view empty and the dialog still opens; the 72-pixel
        // fit with preserved ratio scales the icon without distortion.
        URL recursoIcono = VentanaAcercaDe.class.getResource("/icono/icono-bandeja.png");
        if (recursoIcono != null) {
            logo.setImage(new Image(recursoIcono.toExternalForm()));
        }
        logo.setFitWidth(72);
        logo.setFitHeight(72);
        logo.setPreserveRatio(true);

        Label nombre = new Label(NOMBRE_PRODUCTO);
        nombre.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");
        // Appended only when a build version exists, giving for example Versión 0.1.0-SNAPSHOT —
        // build 42; otherwise the label stops at the version.
        String buildInfo = leerBuildInfo();
        Label version = new Label("Versión " + VERSION
                + (buildInfo.isBlank() ? "" : " — " + buildInfo));
        Label desarrollador = new Label("Desarrollado por " + DESARROLLADOR);
        Label contacto = new Label(SITIO_WEB + "  |  " + CORREO);
        Label ubicacion = new Label(UBICACION);

        // Queried synchronously while the dialog is built, so a slow server delays its appearance
        // up to the client's request timeout.
        Label licencia = new Label(estadoDeLicencia(api));
        licencia.setWrapText(true);
        licencia.setStyle("-fx-padding: 8 0 0 0;");

        Button botonLicenciasTerceros = new Button("Licencias de terceros");
        // The child dialogs are owned by this dialog rather than the main window, so they stay
        // above it while it waits.
        botonLicenciasTerceros.setOnAction(e -> mostrarLicenciasTerceros(dialogo));

        Button botonGestionarLicencia = new Button("Gestionar licencia...");
        botonGestionarLicencia.setOnAction(e -> mostrarGestionDeLicencia(dialogo, api));

        VBox textos = new VBox(4, nombre, version, desarrollador, contacto, ubicacion, licencia);
        HBox cabecera = new HBox(16, logo, textos);
        cabecera.setAlignment(Pos.CENTER_LEFT);

        VBox raiz = new VBox(16, cabecera,
                new HBox(10, botonLicenciasTerceros, botonGestionarLicencia));
        raiz.setPadding(new Insets(20));
        raiz.setAlignment(Pos.CENTER_LEFT);

        dialogo.setScene(new Scene(raiz, 480, 320));
        dialogo.showAndWait();
    }

    private static String leerBuildInfo() {
        // getPackage may return null and getImplementationVersion returns null when the manifest
        // has no such entry, as when running from unpacked classes; both yield an empty string.
        Package paquete = VentanaAcercaDe.class.getPackage();
        String implVersion = paquete != null ? paquete.getImplementationVersion() : null;
        return implVersion != null ? "build " + implVersion : "";
    }

    private static String estadoDeLicencia(ApiClient api) {
        String entidadNombre = Contexto.INSTANCIA.entidadNombreProperty().get();
        // (sin entidad) is the initial name held by Contexto, so it counts as no entity and no
        // request is made.
        if (entidadNombre == null || entidadNombre.isBlank() || "(sin entidad)".equals(entidadNombre)) {
            return "Seleccione una entidad activa desde Sabal Base para ver el estado de la licencia.";
        }
        try {
            // The name goes into the query string, so it is URL-encoded; spaces in a name become
            // plus signs.
            JsonNode estado = api.get("/api/licencia/estado?entidadNombre="
                    + URLEncoder.encode(entidadNombre, StandardCharsets.UTF_8));
            // The clock warning is appended to whichever status message follows; an absent field
            // means no warning.
            String avisoReloj = estado.has("retrocesoDeRelojDetectado")
                    && estado.get("retrocesoDeRelojDetectado").asBoolean()
                    ? "\n⚠ Se detectó que la fecha del sistema retrocedió respecto a la última vista. "
                            + "Verifique la hora de este equipo."
                    : "";
            // Cases are checked in order: valid, then expired read-only, then grace. A reply
            // lacking a field read here makes get return null and the call on it throw, which the
            // catch below turns into the error text.
            if (estado.get("valida").asBoolean()) {
                JsonNode lic = estado.get("licencia");
                return "Licencia válida. Vence " + lic.get("vence").asText()
                        + " — modo " + lic.get("modo").asText() + "." + avisoReloj;
            }
            if (estado.get("soloLectura").asBoolean()) {
                return "LICENCIA VENCIDA — sistema en modo de solo lectura. "
                        + "Use \"Gestionar licencia...\" para instalar una nueva." + avisoReloj;
            }
            // Worked example: valida false, soloLectura false and diasDeGraciaRestantes 3 give a
            // message ending in 3 día(s) restantes antes de pasar a solo lectura.
            long dias = estado.get("diasDeGraciaRestantes").asLong();
            return "Sin licencia válida (motivo: " + estado.get("motivo").asText()
                    + "). En período de gracia: " + dias + " día(s) restantes antes de "
                    + "pasar a solo lectura (7.4)." + avisoReloj;
        } catch (RuntimeException e) {
            // ApiException and any other runtime failure end here, so the dialog still opens when
            // the server is down.
            return "No se pudo consultar el estado de la licencia: " + e.getMessage();
        }
    }

    /**
     * Flujo de licenciamiento por correo electrónico: muestra la huella de este
     * equipo para mandarla a {@code CORREO}, e instala el archivo {@code .lic}
     * recibido de vuelta.
     */
    private static void mostrarGestionDeLicencia(Stage propietaria, ApiClient api) {
        Stage dialogo = new Stage();
        dialogo.initOwner(propietaria);
        dialogo.initModality(Modality.WINDOW_MODAL);
        dialogo.setTitle("Gestionar licencia");

        Label explicacion = new Label("Para pedir o renovar una licencia, mande la huella de "
                + "este equipo a " + CORREO + ". Cuando reciba el archivo .lic, instálelo con el botón de abajo.");
        explicacion.setWrapText(true);

        TextArea huella = new TextArea();
        huella.setEditable(false);
        huella.setWrapText(true);
        huella.setPrefRowCount(3);
        try {
            // Fetched once when the dialog opens; on failure the error text takes the place of the
            // fingerprint in the same read-only area.
            JsonNode resp = api.get("/api/licencia/huella");
            huella.setText(resp.get("huella").asText());
        } catch (RuntimeException e) {
            huella.setText("No se pudo obtener la huella: " + e.getMessage());
        }

        Button instalar = new Button("Instalar archivo de licencia (.lic)...");
        Label resultado = new Label();
        resultado.setWrapText(true);
        instalar.setOnAction(e -> {
            FileChooser selector = new FileChooser();
            selector.setTitle("Elegir archivo de licencia");
            selector.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Licencia Sabal", "*.lic"));
            File archivo = selector.showOpenDialog(dialogo);
            // The chooser returns null when cancelled, leaving the dialog unchanged.
            if (archivo == null) {
                return;
            }
            try {
                // The whole file is read as UTF-8 text and sent unmodified as contenidoLic; read
                // errors and ApiException from the server both land in the catch and show in
                // resultado.
                String contenido = Files.readString(archivo.toPath());
                api.post("/api/licencia/instalar", Map.of("contenidoLic", contenido));
                // The status label in the about dialog is not refreshed, hence the instruction to
                // reopen it.
                resultado.setText("Licencia instalada. Cierre y vuelva a abrir esta ventana "
                        + "para ver el estado actualizado.");
            } catch (Exception ex) {
                resultado.setText("No se pudo instalar la licencia: " + ex.getMessage());
            }
        });

        // Traspaso entre máquinas: genera un código de baja en este equipo para poder
        // reactivar la licencia en otro.
        Button generarBaja = new Button("Generar código de baja (traspaso a otra máquina)...");
        TextArea codigoBaja = new TextArea();
        codigoBaja.setEditable(false);
        codigoBaja.setWrapText(true);
        codigoBaja.setPrefRowCount(4);
        // Hidden and unmanaged so it takes no layout space until a code exists; both flags are
        // turned on together on success.
        codigoBaja.setVisible(false);
        codigoBaja.setManaged(false);
        generarBaja.setOnAction(e -> {
            try {
                // Map.of() serializes to an empty JSON object; resultado is shared with the
                // install button, so it shows the latest action's message.
                JsonNode resp = api.post("/api/licencia/generar-codigo-baja", Map.of());
                codigoBaja.setText(resp.get("codigoDeBaja").asText());
                codigoBaja.setVisible(true);
                codigoBaja.setManaged(true);
                resultado.setText("Código generado. Guárdelo — lo necesitará para reactivar "
                        + "esta licencia en la máquina nueva.");
            } catch (RuntimeException ex) {
                resultado.setText("No se pudo generar el código de baja: " + ex.getMessage());
            }
        });

        VBox raiz = new VBox(12, explicacion,
                new Label("Huella de este equipo:"), huella, instalar, generarBaja, codigoBaja, resultado);
        raiz.setPadding(new Insets(20));
        dialogo.setScene(new Scene(raiz, 460, 400));
        dialogo.showAndWait();
    }

    private static void mostrarLicenciasTerceros(Stage propietaria) {
        Stage dialogo = new Stage();
        dialogo.initOwner(propietaria);
        dialogo.initModality(Modality.WINDOW_MODAL);
        dialogo.setTitle("Licencias de terceros");

        ListView<String> lista = new ListView<>();
        // A fixed list kept in code, not read from the build's dependencies.
        lista.getItems().addAll(List.of(
                "Eclipse Temurin (OpenJDK) — GPLv2 con excepción de classpath",
                "OpenJFX / Gluon (JavaFX) — GPLv2 con excepción de classpath",
                "Spring Boot / Spring Framework — Apache License 2.0",
                "Hibernate ORM — LGPL 2.1",
                "Flyway Community — Apache License 2.0",
                "SQLite JDBC (xerial) — Apache License 2.0",
                "PostgreSQL JDBC Driver — Licencia PostgreSQL (estilo BSD/MIT)",
                "Apache PDFBox — Apache License 2.0",
                "Apache POI — Apache License 2.0",
                "Jackson (FasterXML) — Apache License 2.0",
                "Bouncy Castle (bcprov-jdk18on) — Licencia MIT-like de Bouncy Castle",
                "JUnit 5 — Eclipse Public License 2.0",
                "AssertJ — Apache License 2.0",
                "Testcontainers — MIT License"));
        lista.setPrefSize(480, 320);

        VBox raiz = new VBox(10, new Label("Dependencias de terceros usadas por " + NOMBRE_PRODUCTO + ":"), lista);
        raiz.setPadding(new Insets(16));
        dialogo.setScene(new Scene(raiz));
        dialogo.showAndWait();
    }
}
