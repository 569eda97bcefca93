/*
 * Imports three kinds of starting data (opening balances, clients and suppliers) from an .xlsx
 * file the user picks. Each section has the same flow. The chooser writes an absolute path into a
 * read-only field. The import button reads that file, Base64-encodes it and posts it with ids
 * taken from the shared Contexto singleton. It then writes the backend's answer into the section's
 * result label. The opening-balance answer has two possible shapes, and describirPendientes
 * renders the unmapped-codes one. The Process menu fires the same import buttons, so menu and
 * button share one handler per import.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Pantalla de migración. Permite cargar los datos iniciales desde un Excel
 * (.xlsx) tomado del sistema anterior:
 * <ul>
 *   <li><b>Saldos iniciales:</b> una fila por cuenta con código, débito y
 *       crédito; genera un comprobante de apertura.</li>
 *   <li><b>Clientes y proveedores:</b> datos maestros.</li>
 * </ul>
 * La plantilla esperada por cada importación se muestra en pantalla.
 *
 * <p>Desde esta ventana solo se importan datos — no hay registro propio que
 * buscar: el botón Buscar solo muestra un aviso.
 */
public final class PantallaMigracion extends SubsistemaBaseController {

    // --- Saldos iniciales ---
    private TextField archivoSaldos;
    /**
     * Shows either the success summary with the voucher id or the multi-line pending-codes text,
     * which is why it wraps.
     */
    private Label resultadoSaldos;
    /**
     * Kept as a field rather than a local so menuProceso can fire its handler.
     */
    private javafx.scene.control.Button importarSaldos;

    // --- Clientes ---
    private TextField archivoClientes;
    private Label resultadoClientes;
    private javafx.scene.control.Button importarClientes;

    // --- Proveedores ---
    private TextField archivoProveedores;
    private Label resultadoProveedores;
    private javafx.scene.control.Button importarProveedores;

    /**
     * The content is built and installed before the context bar is set. The two middle context
     * values are passed as empty strings.
     */
    public PantallaMigracion(ApiClient api) {
        super(api);
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(),
                "", "", Contexto.INSTANCIA.usuarioProperty().get());
    }

    private VBox construirContenido() {
        // Column order here must match what each backend endpoint reads. Row one is treated as a
        // header, not data.
        Label explicacion = new Label(
                "Plantilla de Excel (primera fila = encabezado):\n"
                        + "  Saldos iniciales: Código | Débito | Crédito\n"
                        + "  Clientes: Nombre | NIT | EsPersonaJuridica (true/false)\n"
                        + "  Proveedores: Nombre | NIT | SubcuentaObligatoria");
        explicacion.setWrapText(true);

        // ----- Saldos iniciales -----
        archivoSaldos = new TextField();
        // Read-only so the path can only come from elegirArchivo, or be emptied by alNuevo.
        archivoSaldos.setEditable(false);
        archivoSaldos.setPromptText("ningún archivo elegido");
        Button elegirSaldos = new Button("Elegir archivo...");
        elegirSaldos.setOnAction(e -> elegirArchivo(archivoSaldos));
        resultadoSaldos = new Label();
        resultadoSaldos.setWrapText(true);
        importarSaldos = new Button("Migrar saldos iniciales");
        importarSaldos.setOnAction(e -> {
            try {
                // Throws IllegalArgumentException when no file was chosen. That lands in the catch
                // below, so no request is sent.
                String base64 = leerArchivoBase64(archivoSaldos.getText());
                // Map.of rejects null values, so a missing entity, fiscal year, period or user in
                // Contexto throws NullPointerException before posting. The fecha is today's local
                // date in ISO form, for example 2024-01-31 style.
                JsonNode resp = api().post("/api/migracion/saldos-iniciales", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "archivoBase64", base64,
                        "fecha", LocalDate.now().toString(),
                        "importadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // A non-null comprobanteId means every code resolved and the voucher was created.
                // Otherwise the response carries pendientesDeMapeoManual instead.
                if (resp.hasNonNull("comprobanteId")) {
                    // Importación completa: todas las cuentas se resolvieron.
                    resultadoSaldos.setText("Migrados "
                            + resp.get("filasProcesadas").asInt()
                            + " saldos. Comprobante: " + resp.get("comprobanteId").asText());
                } else {
                    // Camino de mapeo manual: el backend no migró nada porque hay
                    // códigos sin equivalente en el nomenclador.
                    resultadoSaldos.setText(describirPendientes(resp));
                }
            } catch (RuntimeException | IOException ex) {
                // Reading, posting and response-field errors all end here. The result label keeps
                // whatever text it had before.
                mostrarError(ex.getMessage());
            }
        });
        GridPane gridSaldos = new GridPane();
        gridSaldos.setHgap(10);
        gridSaldos.setVgap(8);
        // Row 0 is path, chooser and import button. The result label sits alone in row 1, under
        // the path column.
        gridSaldos.addRow(0, archivoSaldos, elegirSaldos, importarSaldos);
        gridSaldos.addRow(1, resultadoSaldos);

        // ----- Clientes -----
        archivoClientes = new TextField();
        archivoClientes.setEditable(false);
        archivoClientes.setPromptText("ningún archivo elegido");
        Button elegirClientes = new Button("Elegir archivo...");
        elegirClientes.setOnAction(e -> elegirArchivo(archivoClientes));
        resultadoClientes = new Label();
        importarClientes = new Button("Migrar clientes");
        importarClientes.setOnAction(e -> {
            try {
                String base64 = leerArchivoBase64(archivoClientes.getText());
                // Clients send only the entity id and the file. The count comes back as
                // filasImportadas, not the filasProcesadas used by opening balances.
                JsonNode resp = api().post("/api/migracion/clientes", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "archivoBase64", base64));
                resultadoClientes.setText("Migrados "
                        + resp.get("filasImportadas").asInt() + " clientes.");
            } catch (RuntimeException | IOException ex) {
                mostrarError(ex.getMessage());
            }
        });
        GridPane gridClientes = new GridPane();
        gridClientes.setHgap(10);
        gridClientes.setVgap(8);
        gridClientes.addRow(0, archivoClientes, elegirClientes, importarClientes);
        gridClientes.addRow(1, resultadoClientes);

        // ----- Proveedores -----
        archivoProveedores = new TextField();
        archivoProveedores.setEditable(false);
        archivoProveedores.setPromptText("ningún archivo elegido");
        Button elegirProveedores = new Button("Elegir archivo...");
        elegirProveedores.setOnAction(e -> elegirArchivo(archivoProveedores));
        resultadoProveedores = new Label();
        importarProveedores = new Button("Migrar proveedores");
        importarProveedores.setOnAction(e -> {
            try {
                String base64 = leerArchivoBase64(archivoProveedores.getText());
                // Same request shape and count field as clients, against the suppliers endpoint.
                JsonNode resp = api().post("/api/migracion/proveedores", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "archivoBase64", base64));
                resultadoProveedores.setText("Migrados "
                        + resp.get("filasImportadas").asInt() + " proveedores.");
            } catch (RuntimeException | IOException ex) {
                mostrarError(ex.getMessage());
            }
        });
        GridPane gridProveedores = new GridPane();
        gridProveedores.setHgap(10);
        gridProveedores.setVgap(8);
        gridProveedores.addRow(0, archivoProveedores, elegirProveedores, importarProveedores);
        gridProveedores.addRow(1, resultadoProveedores);

        // Sections are stacked 16 px apart, each preceded by a separator and a title label.
        VBox contenedor = new VBox(16, explicacion,
                new Separator(), new Label("Saldos iniciales (genera un comprobante de apertura)"),
                gridSaldos,
                new Separator(), new Label("Clientes"), gridClientes,
                new Separator(), new Label("Proveedores"), gridProveedores);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Describe el paquete de códigos pendientes que devolvió el backend cuando
     * la importación de saldos iniciales quedó en espera de mapeo manual.
     * <p>El backend no migró nada en esa respuesta: el usuario debe corregir el
     * archivo y volver a importar.
     */
    private String describirPendientes(JsonNode resp) {
        // The count is the array size. With two pending entries the first line reads "No se migró
        // nada: hay 2 código(s)…".
        StringBuilder sb = new StringBuilder("No se migró nada: hay ")
                .append(resp.get("pendientesDeMapeoManual").size())
                .append(" código(s) de cuenta del archivo que no coinciden con"
                        + " el nomenclador de esta entidad.\n");
        // One line per pending entry, giving the spreadsheet row number and the quoted source code
        // as the backend returned them.
        for (JsonNode p : resp.get("pendientesDeMapeoManual")) {
            sb.append("\n  Fila ").append(p.get("fila").asInt())
                    .append(": código \"").append(p.get("codigoOrigen").asText())
                    .append("\"");
            JsonNode sugerencias = p.get("sugerencias");
            // Suggestions are optional per entry. A missing or empty array leaves the line with
            // just row and code.
            if (sugerencias != null && sugerencias.size() > 0) {
                sb.append(" — ¿quiso decir? ");
                // The primera flag puts ", " between suggestions but not before the first. Two
                // suggestions give "— ¿quiso decir? A x, B y".
                boolean primera = true;
                for (JsonNode s : sugerencias) {
                    if (!primera) {
                        sb.append(", ");
                    }
                    sb.append(s.get("codigo").asText())
                            .append(" ").append(s.get("nombre").asText());
                    primera = false;
                }
            }
        }
        // Ends with a blank line and the instruction to fix the file and re-import, since nothing
        // was stored.
        sb.append("\n\nCorrija los códigos en el Excel (use uno de los sugeridos"
                + " si corresponde) y vuelva a importar.");
        return sb.toString();
    }

    /** Abre un selector de archivos filtrado a Excel y copia la ruta al campo. */
    private void elegirArchivo(TextField destino) {
        FileChooser selector = new FileChooser();
        selector.setTitle("Elegir archivo Excel (.xlsx)");
        selector.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Excel", "*.xlsx"));
        // No owner window is passed. A null result means the dialog was cancelled, and the field
        // keeps its previous path.
        File archivo = selector.showOpenDialog(null);
        if (archivo != null) {
            destino.setText(archivo.getAbsolutePath());
        }
    }

    /** Lee el archivo elegido y lo devuelve como Base64, que es lo que acepta el backend. */
    private String leerArchivoBase64(String ruta) throws IOException {
        // Rejects a null or blank path before Path.of sees it. The message is what mostrarError
        // shows.
        if (ruta == null || ruta.isBlank()) {
            throw new IllegalArgumentException("Elija primero un archivo.");
        }
        // The whole file is loaded into memory. Base64 output is about 4/3 of the input, so a 30
        // KB workbook becomes roughly 40 KB of text.
        byte[] contenido = Files.readAllBytes(Path.of(ruta));
        return Base64.getEncoder().encodeToString(contenido);
    }

    @Override
    protected void alNuevo() {
        // Resets all three sections' paths and results at once. Nothing already sent to the
        // backend is affected.
        archivoSaldos.clear();
        resultadoSaldos.setText("");
        archivoClientes.clear();
        resultadoClientes.setText("");
        archivoProveedores.clear();
        resultadoProveedores.setText("");
    }

    @Override
    protected void alBuscar() {
        mostrarInfo("Sabal Puente solo importa datos; no hay registros propios que buscar aquí.");
    }

    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");
        MenuItem saldosItem = new MenuItem("Migrar saldos iniciales");
        // fire() runs the same action handler as a click, including the no-file check and error
        // display.
        saldosItem.setOnAction(e -> importarSaldos.fire());
        MenuItem clientesItem = new MenuItem("Migrar clientes");
        clientesItem.setOnAction(e -> importarClientes.fire());
        MenuItem proveedoresItem = new MenuItem("Migrar proveedores");
        proveedoresItem.setOnAction(e -> importarProveedores.fire());
        menu.getItems().addAll(saldosItem, clientesItem, proveedoresItem);
        return menu;
    }
}
