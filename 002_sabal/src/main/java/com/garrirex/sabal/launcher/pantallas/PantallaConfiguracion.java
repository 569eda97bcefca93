/*
 * Builds the general configuration screen as four fixed tabs and runs every action as a
 * synchronous call through the ApiClient from the base controller, showing results in labels or in
 * the base class's error and info dialogs. Several actions read the active entity, fiscal year and
 * user from the shared Contexto.INSTANCIA and refuse to run when no entity is set; creating an
 * entity, searching for one or opening a year writes back into that same Contexto. The account tab
 * keeps local state: cargarClasificador rebuilds cuentasPorId and the tree, a tree selection sets
 * cuentaSeleccionadaId through seleccionarCuenta, and the toggle and subaccount actions read both.
 * The constructor builds every control before anything else runs, so menuProceso can fire buttons
 * held in fields.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Pantalla de configuración general: alta de una entidad nueva, usuarios y roles,
 * respaldo y restauración, y clasificador de cuentas.
 */
public final class PantallaConfiguracion extends SubsistemaBaseController {

    // -- Pestaña: nueva entidad / wizard --
    private TextField nombre;
    private TextField nit;
    private ComboBox<String> tipoEntidad;
    private ComboBox<String> moneda;
    private Spinner<Integer> anio;
    private Label resultadoEntidad;
    /**
     * Held in a field, not a local, so the Proceso menu can fire this button; it is assigned only
     * in construirFormularioEntidad.
     */
    private Button botonPonerEnMarcha;

    // -- Pestaña: usuarios --
    private TextField nombreUsuario;
    private TextField nombreCompleto;
    private PasswordField contrasena;
    private ComboBox<String> rolUsuario;
    private CheckBox requiereCambio;
    private Label resultadoUsuario;
    /**
     * Kept as a field so the Proceso menu can fire the same handler.
     */
    private Button botonCrearUsuario;

    // -- Pestaña: respaldo --
    private Label resultadoRespaldo;
    /**
     * Kept as a field for the menu item that triggers a backup.
     */
    private Button crearRespaldo;
    private Button verRespaldos;
    private TextField archivoARestaurar;
    private Label resultadoRestaurar;
    private Button prepararRestauracion;

    // -- Pestaña: clasificador de cuentas --
    private TreeView<String> arbolCuentas;
    private TextField filtroCuentas;
    private CheckBox incluirInactivas;
    private ListView<String> listaSubcuentas;
    private Label resultadoClasificador;
    /**
     * Server id of the account last passed to seleccionarCuenta; null until a tree row resolves to
     * an account, and it is never reset by cargarClasificador, so toggling and adding a subaccount
     * keep working on the last selection after a reload.
     */
    private String cuentaSeleccionadaId;

    // -- Formulario de alta manual de cuenta propia --
    private TextField codigoCuentaNueva;
    private TextField nombreCuentaNueva;
    private ComboBox<String> naturalezaCuentaNueva;
    private ComboBox<String> claseCuentaNueva;
    private CheckBox requiereSubcuentaObligatoriaNueva;
    private CheckBox permiteMovimientoNueva;

    // -- Formulario de subcuenta propia (bajo la cuenta seleccionada) --
    private TextField codigoSubcuentaNueva;
    private TextField nombreSubcuentaNueva;

    /** Cuenta del clasificador tal como la devuelve el servidor. */
    private record ClasificadorCuentasEntry(String id, String codigo, String nombre, boolean activa, String origen) {
    }

    /** Cuentas cargadas, indexadas por código. */
    private Map<String, ClasificadorCuentasEntry> cuentasPorId;

    /**
     * The controller owns the ApiClient through its base class; every tab below calls it with
     * api().
     */
    public PantallaConfiguracion(ApiClient api) {
        super(api);
        // Content is built first, which assigns all the fields that menuProceso and alNuevo use
        // later.
        establecerContenido(construirContenido());
        // The header starts from whatever entity and user Contexto already holds; the two middle
        // values are passed as empty strings.
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(),
                "", "", Contexto.INSTANCIA.usuarioProperty().get());
    }

    /**
     * The tab order here is the order the user sees; each tab's builder runs now, so any server
     * reads inside them happen while the screen is constructed.
     */
    private VBox construirContenido() {
        TabPane pestanas = new TabPane();
        pestanas.getTabs().addAll(
                new Tab("Nueva entidad (wizard)", construirFormularioEntidad()),
                new Tab("Usuarios", construirUsuarios()),
                new Tab("Respaldo", construirRespaldo()),
                new Tab("Clasificador de cuentas", construirClasificadorCuentas()));
        // Without this the user could close a tab and lose its controls for the rest of the
        // screen's life.
        pestanas.getTabs().forEach(t -> t.setClosable(false));
        return new VBox(pestanas);
    }

    /**
     * Pestaña de respaldo: crea y lista respaldos, prepara una restauración (que se aplica en
     * el próximo arranque) y verifica la integridad de la cadena de comprobantes.
     */
    private VBox construirRespaldo() {
        // Each action in this tab reports success in its own label, while failures go to the
        // shared error dialog.
        resultadoRespaldo = new javafx.scene.control.Label();
        resultadoRespaldo.setWrapText(true);
        crearRespaldo = new javafx.scene.control.Button("Crear respaldo ahora");
        crearRespaldo.setOnAction(e -> {
            try {
                // A POST with an empty map asks the server to create a backup; the reply supplies
                // the file name, size in bytes and an integrity flag shown together.
                JsonNode resp = api().post("/api/respaldos", Map.of());
                resultadoRespaldo.setText("Respaldo creado: " + resp.get("nombreArchivo").asText()
                        + " (" + resp.get("tamanoBytes").asLong() + " bytes, íntegro: "
                        + resp.get("integro").asBoolean() + ")");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        verRespaldos = new javafx.scene.control.Button("Ver respaldos existentes");
        verRespaldos.setOnAction(e -> {
            try {
                JsonNode respaldos = api().get("/api/respaldos");
                // elements() is the JsonNode iterator over array items, so an empty array from the
                // server shows an info message instead of a header with no rows.
                if (!respaldos.elements().hasNext()) {
                    mostrarInfo("No hay respaldos todavía.");
                    return;
                }
                // Rows are listed in the order the server returns them; the loop does no sorting
                // of its own.
                StringBuilder texto = new StringBuilder("Respaldos (más reciente primero):\n");
                for (JsonNode r : respaldos) {
                    texto.append("\n").append(r.get("nombreArchivo").asText())
                            .append("   ").append(r.get("tamanoBytes").asLong()).append(" bytes")
                            .append("   ").append(r.get("creadoEn").asText());
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // The typed name goes straight into the URL path, so it must match a name listed by the
        // view-backups button.
        archivoARestaurar = new TextField();
        archivoARestaurar.setPromptText("nombre del archivo de respaldo (ver \"Ver respaldos existentes\")");
        resultadoRestaurar = new javafx.scene.control.Label();
        resultadoRestaurar.setWrapText(true);
        prepararRestauracion = new javafx.scene.control.Button("Preparar restauración");
        prepararRestauracion.setOnAction(e -> {
            try {
                // Only the server call prepares the restore; the client changes nothing locally
                // and only tells the user to restart.
                api().post("/api/respaldos/" + archivoARestaurar.getText()
                        + "/preparar-restauracion", Map.of());
                resultadoRestaurar.setText("Restauración verificada y preparada. Cierre y vuelva "
                        + "a abrir Sabal para que se aplique — el archivo se reemplaza en el "
                        + "próximo arranque, nunca con el sistema corriendo.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Each grid puts the buttons on row 0 and their result label on row 1 beneath them.
        javafx.scene.layout.GridPane gridCrear = new javafx.scene.layout.GridPane();
        gridCrear.setHgap(10);
        gridCrear.setVgap(8);
        gridCrear.addRow(0, crearRespaldo, verRespaldos);
        gridCrear.addRow(1, resultadoRespaldo);

        javafx.scene.layout.GridPane gridRestaurar = new javafx.scene.layout.GridPane();
        gridRestaurar.setHgap(10);
        gridRestaurar.setVgap(8);
        gridRestaurar.addRow(0, archivoARestaurar, prepararRestauracion);
        gridRestaurar.addRow(1, resultadoRestaurar);

        // These scheduled-backup controls are locals, reached only by the two lambdas below.
        javafx.scene.control.CheckBox respaldoAutoHabilitado =
                new javafx.scene.control.CheckBox("Respaldo automático programado activado");
        TextField retencionDias = new TextField();
        retencionDias.setPromptText("días de retención");
        TextField respaldosMinimos = new TextField();
        respaldosMinimos.setPromptText("mínimo de respaldos a conservar aunque venzan por retención");
        javafx.scene.control.Label resultadoConfigRespaldo = new javafx.scene.control.Label();
        resultadoConfigRespaldo.setWrapText(true);
        // Reads the current scheduled-backup settings into the three controls; a failure is
        // written to the label rather than a dialog because it runs while the tab is still being
        // built.
        Runnable cargarConfigRespaldo = () -> {
            try {
                JsonNode resp = api().get("/api/respaldos/configuracion");
                respaldoAutoHabilitado.setSelected(resp.get("habilitado").asBoolean());
                retencionDias.setText(String.valueOf(resp.get("retencionDias").asInt()));
                respaldosMinimos.setText(String.valueOf(resp.get("respaldosMinimosAMantener").asInt()));
            } catch (RuntimeException ex) {
                resultadoConfigRespaldo.setText("No se pudo leer la configuración: " + ex.getMessage());
            }
        };
        // Runs once at build time, so the fields show the server values before the user can press
        // save.
        cargarConfigRespaldo.run();
        javafx.scene.control.Button guardarConfigRespaldo =
                new javafx.scene.control.Button("Guardar configuración de respaldo automático");
        guardarConfigRespaldo.setOnAction(e -> {
            try {
                // Both values are trimmed before parsing, so " 30 " becomes 30, while "30d" or an
                // empty field throws NumberFormatException and shows the integer message.
                int dias = Integer.parseInt(retencionDias.getText().trim());
                int minimos = Integer.parseInt(respaldosMinimos.getText().trim());
                // The settings are sent as a whole with PUT, so the checkbox state is written
                // along with both numbers each time.
                api().put("/api/respaldos/configuracion", Map.of(
                        "habilitado", respaldoAutoHabilitado.isSelected(),
                        "retencionDias", dias,
                        "respaldosMinimosAMantener", minimos));
                resultadoConfigRespaldo.setText("Configuración guardada.");
            } catch (NumberFormatException ex) {
                // This catch has to come before the RuntimeException one, since
                // NumberFormatException is a subclass of it and the later clause would otherwise
                // make this one unreachable.
                mostrarError("Días de retención y mínimo a conservar deben ser números enteros.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        javafx.scene.layout.GridPane gridConfigRespaldo = new javafx.scene.layout.GridPane();
        gridConfigRespaldo.setHgap(10);
        gridConfigRespaldo.setVgap(8);
        gridConfigRespaldo.addRow(0, respaldoAutoHabilitado);
        gridConfigRespaldo.addRow(1, new javafx.scene.control.Label("Retención (días):"),
                retencionDias, new javafx.scene.control.Label("Mínimo a conservar:"), respaldosMinimos);
        gridConfigRespaldo.addRow(2, guardarConfigRespaldo);
        gridConfigRespaldo.addRow(3, resultadoConfigRespaldo);

        javafx.scene.control.Label resultadoIntegridad = new javafx.scene.control.Label();
        resultadoIntegridad.setWrapText(true);
        javafx.scene.control.Button verificarIntegridad =
                new javafx.scene.control.Button("Verificar integridad de la cadena de comprobantes (6.2)");
        verificarIntegridad.setOnAction(e -> {
            // The check runs against the entity that is active in Contexto, so a missing or blank
            // id stops before any request.
            String entidadId = Contexto.entidadIdActual();
            if (entidadId == null || entidadId.isBlank()) {
                mostrarError("Ponga en marcha o active una entidad antes de verificar la integridad.");
                return;
            }
            try {
                JsonNode resp = api().get("/api/contabilidad/integridad?entidadId=" + entidadId);
                boolean intacta = resp.get("intacta").asBoolean();
                // hasNonNull keeps a missing or JSON-null detail from printing as text; it becomes
                // an empty string instead.
                String detalle = resp.hasNonNull("detalle") ? resp.get("detalle").asText() : "";
                // The same detail text follows either outcome; only the prefix shows whether the
                // chain was reported intact.
                resultadoIntegridad.setText(intacta
                        ? "Cadena íntegra — ningún comprobante asentado fue alterado. " + detalle
                        : "¡ALERTA! La cadena está rota: " + detalle);
                // The style is replaced on each check, so a later intact result clears the bold
                // alert style left by an earlier broken one.
                resultadoIntegridad.setStyle(intacta
                        ? "-fx-text-fill: #1f5c4a;"
                        : "-fx-text-fill: #c0392b; -fx-font-weight: bold;");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        VBox seccionIntegridad = new VBox(6, verificarIntegridad, resultadoIntegridad);

        // Sections are stacked with 16 px spacing and separators: create, restore, scheduled
        // settings, then integrity.
        VBox contenedor = new VBox(16,
                new javafx.scene.control.Label(
                        "Respaldo (Módulo 1 / 6.1): genera una copia consistente del archivo de "
                                + "datos completo."),
                gridCrear,
                new javafx.scene.control.Separator(),
                new javafx.scene.control.Label(
                        "Restauración: verifica la integridad del respaldo elegido y la deja lista "
                                + "para el próximo arranque."),
                gridRestaurar,
                new javafx.scene.control.Separator(),
                gridConfigRespaldo,
                new javafx.scene.control.Separator(),
                new javafx.scene.control.Label(
                        "Integridad (6.2): verifica que ningún comprobante ya asentado se haya alterado."),
                seccionIntegridad);
        contenedor.setPadding(new javafx.geometry.Insets(12));
        return contenedor;
    }

    /**
     * Pestaña del clasificador de cuentas: árbol de las cuentas de la entidad agrupadas por
     * clase, subcuentas de la cuenta seleccionada y alta de cuentas y subcuentas propias.
     */
    private javafx.scene.layout.BorderPane construirClasificadorCuentas() {
        // The root is hidden so the class nodes built in cargarClasificador show as top-level
        // rows.
        arbolCuentas = new TreeView<>();
        arbolCuentas.setShowRoot(false);
        // Each tree row holds only its label text, so the account is found by turning the label
        // back into a code and looking it up in cuentasPorId; a class row has no separator, so its
        // whole name is looked up, usually gives null, and seleccionarCuenta ignores it.
        arbolCuentas.getSelectionModel().selectedItemProperty().addListener((obs, antes, ahora) -> {
            if (ahora == null || ahora.getValue() == null || cuentasPorId == null) {
                return;
            }
            ClasificadorCuentasEntry entry = cuentasPorId.get(codigoDesdeEtiqueta(ahora.getValue()));
            seleccionarCuenta(entry);
        });

        filtroCuentas = new TextField();
        filtroCuentas.setPromptText("Buscar por código o nombre...");
        incluirInactivas = new javafx.scene.control.CheckBox("Incluir inactivas");
        javafx.scene.control.Button buscar = new javafx.scene.control.Button("Buscar");
        javafx.scene.control.Button refrescar = new javafx.scene.control.Button("Refrescar");
        // The search button, refresh button, Enter in the filter and toggling the inactive
        // checkbox all trigger the same full reload from the server.
        buscar.setOnAction(e -> cargarClasificador());
        refrescar.setOnAction(e -> cargarClasificador());
        filtroCuentas.setOnAction(e -> cargarClasificador());
        // Changing the checkbox reloads at once because the inactive flag is part of the query,
        // not of the local filter.
        incluirInactivas.selectedProperty().addListener((obs, antes, ahora) -> cargarClasificador());

        HBox barraBusqueda = new HBox(10, filtroCuentas, buscar, incluirInactivas, refrescar);
        barraBusqueda.setPadding(new javafx.geometry.Insets(0, 0, 8, 0));

        javafx.scene.control.Button activarDesactivar =
                new javafx.scene.control.Button("Activar/Desactivar cuenta seleccionada");
        activarDesactivar.setOnAction(e -> alternarActivaCuentaSeleccionada());

        // Filled by seleccionarCuenta with one "code — name" line per subaccount.
        listaSubcuentas = new javafx.scene.control.ListView<>();
        listaSubcuentas.setPrefHeight(120);
        codigoSubcuentaNueva = new TextField();
        codigoSubcuentaNueva.setPromptText("código");
        nombreSubcuentaNueva = new TextField();
        nombreSubcuentaNueva.setPromptText("nombre");
        javafx.scene.control.Button agregarSubcuenta =
                new javafx.scene.control.Button("Agregar subcuenta propia");
        // Creates the subaccount under cuentaSeleccionadaId, so an account must have been picked
        // in the tree first.
        agregarSubcuenta.setOnAction(e -> crearSubcuentaParaSeleccionada());

        // The right-hand panel works only on the selected account: its subaccounts, the active
        // toggle and the new-subaccount form.
        VBox panelDerecho = new VBox(10,
                new javafx.scene.control.Label("Subcuentas de la cuenta seleccionada:"),
                listaSubcuentas,
                activarDesactivar,
                new javafx.scene.control.Separator(),
                new javafx.scene.control.Label("Nueva subcuenta propia (rechazada si la cuenta exige "
                        + "subcuentas obligatorias del MFP):"),
                new HBox(8, codigoSubcuentaNueva, nombreSubcuentaNueva, agregarSubcuenta));
        panelDerecho.setPadding(new javafx.geometry.Insets(0, 0, 0, 16));
        panelDerecho.setPrefWidth(360);

        // Search bar on top, tree in the center and the selection panel on the right.
        javafx.scene.layout.BorderPane centro = new javafx.scene.layout.BorderPane();
        centro.setTop(barraBusqueda);
        centro.setCenter(arbolCuentas);
        centro.setRight(panelDerecho);

        // Alta manual de una cuenta propia.
        codigoCuentaNueva = new TextField();
        codigoCuentaNueva.setPromptText("código (p.ej. 750-01)");
        nombreCuentaNueva = new TextField();
        nombreCuentaNueva.setPromptText("nombre");
        naturalezaCuentaNueva = new ComboBox<>();
        // These strings are sent unchanged as the nature of the new account.
        naturalezaCuentaNueva.getItems().addAll("deudora", "acreedora", "mixta");
        naturalezaCuentaNueva.setValue("deudora");
        claseCuentaNueva = new ComboBox<>();
        // The class strings sent on creation; cargarClasificador groups the tree by the class
        // returned from the server.
        claseCuentaNueva.getItems().addAll("activo", "pasivo", "patrimonio",
                "nominal_deudora", "nominal_acreedora", "gasto_produccion", "cierre");
        claseCuentaNueva.setValue("activo");
        requiereSubcuentaObligatoriaNueva =
                new javafx.scene.control.CheckBox("Exige subcuentas obligatorias");
        permiteMovimientoNueva = new javafx.scene.control.CheckBox("Permite movimiento directo");
        // New accounts allow direct postings by default; the user must clear the box to create one
        // that does not.
        permiteMovimientoNueva.setSelected(true);
        javafx.scene.control.Button crearCuenta = new javafx.scene.control.Button("Dar de alta esta cuenta");
        crearCuenta.setOnAction(e -> crearCuentaManual());
        resultadoClasificador = new javafx.scene.control.Label();
        resultadoClasificador.setWrapText(true);

        javafx.scene.layout.GridPane formAlta = new javafx.scene.layout.GridPane();
        formAlta.setHgap(10);
        formAlta.setVgap(8);
        formAlta.setPadding(new javafx.geometry.Insets(12, 0, 0, 0));
        // fila counts rows so a new row can be inserted without renumbering the ones after it.
        int fila = 0;
        formAlta.addRow(fila++, new javafx.scene.control.Label("Código:"), codigoCuentaNueva,
                new javafx.scene.control.Label("Nombre:"), nombreCuentaNueva);
        formAlta.addRow(fila++, new javafx.scene.control.Label("Naturaleza:"), naturalezaCuentaNueva,
                new javafx.scene.control.Label("Clase:"), claseCuentaNueva);
        formAlta.addRow(fila++, requiereSubcuentaObligatoriaNueva, permiteMovimientoNueva);
        formAlta.addRow(fila++, crearCuenta);
        // The last row uses fila without incrementing because nothing is added after it.
        formAlta.addRow(fila, resultadoClasificador);

        VBox contenido = new VBox(10,
                new javafx.scene.control.Label(
                "Cuentas propias, además de las oficiales del nomenclador 494/2016 importadas al poner en marcha la entidad."),
                centro,
                new javafx.scene.control.Separator(),
                new javafx.scene.control.Label("Alta manual de cuenta propia:"),
                formAlta);
        contenido.setPadding(new javafx.geometry.Insets(12));
        javafx.scene.layout.BorderPane raiz = new javafx.scene.layout.BorderPane(contenido);
        // The list loads lazily: when the tab content becomes visible and no accounts are loaded
        // yet, it fetches them, so a reload that left the map empty (for example an unmatched
        // filter) is repeated on the next visit.
        raiz.visibleProperty().addListener((obs, antes, ahora) -> {
            if (Boolean.TRUE.equals(ahora) && (cuentasPorId == null || cuentasPorId.isEmpty())) {
                cargarClasificador();
            }
        });
        return raiz;
    }

    /**
     * Fetches all accounts of the active entity, keeps those matching the filter, and rebuilds
     * both cuentasPorId and the tree from them.
     */
    private void cargarClasificador() {
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            mostrarError("Ponga en marcha o active una entidad antes de ver el clasificador de cuentas.");
            return;
        }
        try {
            JsonNode cuentas = api().get("/api/clasificador/cuentas?entidadId=" + entidadId
                    + "&incluirInactivas=" + incluirInactivas.isSelected());
            // The filter is trimmed and lowercased once; a null or blank filter keeps every
            // account.
            String filtro = filtroCuentas.getText() == null ? "" : filtroCuentas.getText().trim().toLowerCase();
            // A new map each load, keyed by code and kept in server order; a repeated code
            // overwrites the earlier entry, but both rows still appear in the tree.
            cuentasPorId = new java.util.LinkedHashMap<>();
            // A TreeMap sorts the class nodes by their class string, so "activo" comes before
            // "pasivo" whatever order the server uses.
            Map<String, TreeItem<String>> porClase = new TreeMap<>();
            for (JsonNode c : cuentas) {
                String codigo = c.get("codigo").asText();
                String nombreCta = c.get("nombre").asText();
                // Matches a case-insensitive substring of either code or name; with filter "caj",
                // an account named "Caja" passes and one named "Banco" is skipped unless its code
                // contains it.
                if (!filtro.isBlank() && !codigo.toLowerCase().contains(filtro)
                        && !nombreCta.toLowerCase().contains(filtro)) {
                    continue;
                }
                String clase = c.get("clase").asText();
                boolean activa = c.get("activa").asBoolean();
                ClasificadorCuentasEntry entry = new ClasificadorCuentasEntry(
                        c.get("id").asText(), codigo, nombreCta, activa, c.get("origen").asText());
                cuentasPorId.put(codigo, entry);
                // The first account of a class creates that class node; later ones reuse it.
                TreeItem<String> nodoClase = porClase.computeIfAbsent(clase, k -> new TreeItem<>(k));
                // The " — " separator here must match the one codigoDesdeEtiqueta splits on, and
                // the inactive suffix comes after the name, so the lookup code is unchanged.
                String etiqueta = codigo + " — " + nombreCta + (activa ? "" : "  [inactiva]");
                nodoClase.getChildren().add(new TreeItem<>(etiqueta));
            }
            TreeItem<String> raiz = new TreeItem<>("Cuentas");
            // The new root replaces the old tree completely, which clears the current tree
            // selection.
            raiz.getChildren().addAll(porClase.values());
            arbolCuentas.setRoot(raiz);
            // Class nodes are expanded after the root is set, so every account is shown without
            // manual expanding.
            porClase.values().forEach(n -> n.setExpanded(true));
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /** Extrae el código de una etiqueta "código — nombre" del árbol. */
    private String codigoDesdeEtiqueta(String etiqueta) {
        // Splits on the first " — ", so "110 — Caja — moneda" gives "110"; a label without the
        // separator is returned whole.
        int separador = etiqueta.indexOf(" — ");
        return separador < 0 ? etiqueta : etiqueta.substring(0, separador);
    }

    /**
     * Records the chosen account and replaces the subaccount list with the one fetched from the
     * server.
     */
    private void seleccionarCuenta(ClasificadorCuentasEntry entry) {
        if (entry == null) {
            return;
        }
        // The id is stored before the request, so a failed fetch still leaves the account selected
        // for the toggle and subaccount actions.
        cuentaSeleccionadaId = entry.id();
        try {
            JsonNode subcuentas = api().get("/api/clasificador/cuentas/" + entry.id() + "/subcuentas");
            // The list is cleared only after the request succeeds, so on failure the previous
            // account's subaccounts stay on screen.
            listaSubcuentas.getItems().clear();
            for (JsonNode s : subcuentas) {
                // Subaccounts flagged as obligatory get an "[MFP]" suffix after their name.
                listaSubcuentas.getItems().add(s.get("codigo").asText() + " — " + s.get("nombre").asText()
                        + (s.get("obligatoria").asBoolean() ? "  [MFP]" : ""));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Sends the opposite of the cached active flag for the selected account, then reloads.
     */
    private void alternarActivaCuentaSeleccionada() {
        if (cuentaSeleccionadaId == null) {
            mostrarError("Seleccione primero una cuenta en el árbol.");
            return;
        }
        // cuentasPorId is keyed by code, so finding the entry by server id means a linear scan of
        // the values.
        ClasificadorCuentasEntry actual = cuentasPorId.values().stream()
                .filter(c -> c.id().equals(cuentaSeleccionadaId)).findFirst().orElse(null);
        // If the last reload filtered the selected account out, there is no cached state to invert
        // and the action does nothing.
        if (actual == null) {
            return;
        }
        try {
            api().post("/api/clasificador/cuentas/" + cuentaSeleccionadaId + "/activa",
                    Map.of("activa", !actual.activa()));
            resultadoClasificador.setText("Cuenta " + actual.codigo() + " ahora está "
                    + (!actual.activa() ? "activa" : "inactiva") + ".");
            // The reload refreshes cuentasPorId, so a second toggle reads the new state instead of
            // repeating the same value.
            cargarClasificador();
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Posts a new account for the active entity using the values of the manual-entry form.
     */
    private void crearCuentaManual() {
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            mostrarError("Ponga en marcha o active una entidad antes de dar de alta cuentas.");
            return;
        }
        try {
            // Map.of rejects null values; the two combos always start with a value, and the text
            // fields supply text.
            Map<String, Object> body = Map.of(
                    "entidadId", entidadId,
                    "codigo", codigoCuentaNueva.getText(),
                    "nombre", nombreCuentaNueva.getText(),
                    "naturaleza", naturalezaCuentaNueva.getValue(),
                    "clase", claseCuentaNueva.getValue(),
                    "requiereSubcuentaObligatoria", requiereSubcuentaObligatoriaNueva.isSelected(),
                    "permiteMovimiento", permiteMovimientoNueva.isSelected());
            api().post("/api/clasificador/cuentas", body);
            resultadoClasificador.setText("Cuenta " + codigoCuentaNueva.getText() + " dada de alta.");
            // Only code and name are cleared; nature, class and both checkboxes keep their values
            // for the next entry.
            codigoCuentaNueva.clear();
            nombreCuentaNueva.clear();
            // Reloads so the new account appears under its class node.
            cargarClasificador();
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Creates a subaccount under the selected account and then refreshes its subaccount list.
     */
    private void crearSubcuentaParaSeleccionada() {
        if (cuentaSeleccionadaId == null) {
            mostrarError("Seleccione primero una cuenta en el árbol.");
            return;
        }
        try {
            api().post("/api/clasificador/subcuentas", Map.of(
                    "cuentaId", cuentaSeleccionadaId,
                    "codigo", codigoSubcuentaNueva.getText(),
                    "nombre", nombreSubcuentaNueva.getText()));
            codigoSubcuentaNueva.clear();
            nombreSubcuentaNueva.clear();
            // The entry is looked up again by id to reload the list; if it is no longer in the
            // map, seleccionarCuenta receives null and the list is left unchanged.
            ClasificadorCuentasEntry actual = cuentasPorId.values().stream()
                    .filter(c -> c.id().equals(cuentaSeleccionadaId)).findFirst().orElse(null);
            seleccionarCuenta(actual);
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Builds the new-entity form; the same year spinner also drives the separate open-year button.
     */
    private GridPane construirFormularioEntidad() {
        nombre = new TextField();
        nit = new TextField();
        tipoEntidad = new ComboBox<>();
        // Type codes sent unchanged in the creation request; mipyme is preselected.
        tipoEntidad.getItems().addAll("mipyme", "tcp", "cna", "cooperativa", "pdl");
        tipoEntidad.setValue("mipyme");
        // Moneda base: combo filtrable.
        moneda = new ComboBox<>();
        // instalarComboFiltrable comes from the base class and receives the fixed currency list.
        instalarComboFiltrable(moneda, java.util.List.of("CUP", "MLC", "USD", "EUR"));
        moneda.setValue("CUP");
        // Spinner arguments are minimum, maximum and initial value: years 2020 to 2100, starting
        // at 2026; it is editable so a year can be typed.
        anio = new Spinner<>(2020, 2100, 2026);
        anio.setEditable(true);
        resultadoEntidad = new Label();
        resultadoEntidad.setWrapText(true);

        botonPonerEnMarcha = new Button("Poner en marcha");
        botonPonerEnMarcha.setOnAction(e -> {
            try {
                // Several fields are fixed in this request: registry, activity, province and
                // municipality codes go as empty strings and the accounting regime is always
                // ncif_completo.
                Map<String, Object> body = Map.of(
                        "nombre", nombre.getText(),
                        "nit", nit.getText() == null ? "" : nit.getText(),
                        "reeup", "",
                        "tipoEntidad", tipoEntidad.getValue(),
                        "cnaePrincipal", "",
                        "provinciaCodigo", "",
                        "municipioCodigo", "",
                        "monedaBase", moneda.getValue(),
                        "regimenContable", "ncif_completo",
                        "anioEjercicio", anio.getValue());
                // The reply carries the ids of the new entity and its first fiscal year plus
                // import counts and elapsed time.
                JsonNode resp = api().post("/api/entidades", body);
                // The new entity and its year become the active ones in Contexto, which the other
                // tabs read for their entity-scoped actions.
                Contexto.INSTANCIA.establecerEntidad(resp.get("entidadId").asText(), nombre.getText());
                Contexto.INSTANCIA.establecerEjercicio(resp.get("ejercicioId").asText(),
                        String.valueOf(anio.getValue()));
                resultadoEntidad.setText("Entidad creada. Cuentas importadas: "
                        + resp.get("cuentasImportadas").asInt() + ", subcuentas: "
                        + resp.get("subcuentasImportadas").asInt()
                        + ", en " + resp.get("milisegundosTranscurridos").asLong() + " ms.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        int fila = 0;
        grid.addRow(fila++, new Label("Nombre de la entidad:"), nombre);
        grid.addRow(fila++, new Label("NIT:"), nit);
        grid.addRow(fila++, new Label("Tipo de entidad:"), tipoEntidad);
        grid.addRow(fila++, new Label("Moneda base:"), moneda);
        grid.addRow(fila++, new Label("Año del ejercicio inicial:"), anio);
        // Otro año para la entidad activa: el cierre del ejercicio anterior asienta en él la apertura.
        Button abrirEjercicio = new Button("Abrir ejercicio de ese año en la entidad activa");
        // Opens a year for the entity already active in Contexto, not the one typed in the form,
        // using the spinner's year; on success that year becomes the active one.
        abrirEjercicio.setOnAction(e -> {
            try {
                JsonNode resp = api().post("/api/ejercicios", Map.of("entidadId", Contexto.entidadIdActual(),
                        "anio", anio.getValue()));
                Contexto.INSTANCIA.establecerEjercicio(resp.get("ejercicioId").asText(), String.valueOf(anio.getValue()));
                resultadoEntidad.setText("Ejercicio " + anio.getValue() + " abierto con sus 12 períodos.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        // Both actions share one row; the result label below is used by either.
        grid.addRow(fila++, botonPonerEnMarcha, abrirEjercicio);
        grid.addRow(fila, resultadoEntidad);
        return grid;
    }

    /**
     * Pestaña Usuarios: crear un usuario nuevo, asignar un rol en la entidad activa a un
     * usuario ya existente y configurar la verificación en dos pasos de la propia cuenta.
     */
    private VBox construirUsuarios() {
        // Loaded once while the tab is built; each option keeps the server id apart from the text
        // shown to the user.
        ComboBox<OpcionConId> usuarioExistente = new ComboBox<>();
        usuarioExistente.setPromptText("Usuario existente");
        cargarUsuariosEnCombo(usuarioExistente);
        ComboBox<String> rolAsignar = new ComboBox<>();
        // Same role list as the create-user form, with dependiente preselected.
        rolAsignar.getItems().addAll("propietario", "contador", "dependiente", "consultor",
                "administrador_sistema");
        rolAsignar.setValue("dependiente");
        Label resultadoAsignar = new Label();
        resultadoAsignar.setWrapText(true);

        Button asignarRolExistente = new Button("Asignar rol");
        asignarRolExistente.setOnAction(e -> {
            String entidadId = Contexto.entidadIdActual();
            if (entidadId == null || entidadId.isBlank()) {
                mostrarError("Ponga en marcha o active una entidad antes de asignar roles — el rol se asigna por entidad (6.1).");
                return;
            }
            // idSeleccionadoOError comes from the base class; a null result ends the handler
            // without a request.
            String usuarioId = idSeleccionadoOError(usuarioExistente, "un usuario");
            if (usuarioId == null) {
                return;
            }
            try {
                // Roles are assigned per entity: the request pairs the active entity id with the
                // chosen role.
                api().post("/api/usuarios/" + usuarioId + "/roles",
                        Map.of("entidadId", entidadId, "rol", rolAsignar.getValue()));
                resultadoAsignar.setText("Rol '" + rolAsignar.getValue() + "' asignado en esta entidad.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        javafx.scene.layout.GridPane gridAsignar = new javafx.scene.layout.GridPane();
        gridAsignar.setHgap(10);
        gridAsignar.setVgap(8);
        gridAsignar.addRow(0, new Label("Usuario:"), usuarioExistente,
                new Label("Rol en esta entidad:"), rolAsignar);
        gridAsignar.addRow(1, asignarRolExistente);
        gridAsignar.addRow(2, resultadoAsignar);

        // Three stacked sections: create a user, assign a role to an existing one, and 2FA for the
        // logged-in account.
        VBox contenedor = new VBox(20,
                new Label("Crear usuario nuevo"), construirFormularioUsuario(),
                new javafx.scene.control.Separator(),
                new Label("Asignar rol a un usuario ya existente"), gridAsignar,
                new javafx.scene.control.Separator(),
                new Label("Verificación en dos pasos (2FA) de mi cuenta"), construirSeguridad2fa());
        contenedor.setPadding(new Insets(4));
        return contenedor;
    }

    /**
     * Sección de 2FA (TOTP) del usuario con sesión iniciada: muestra el código QR y la clave
     * manual, pide un código para confirmar y entonces muestra los códigos de respaldo una
     * única vez. Solo se ve el botón que corresponde al estado actual (habilitar o deshabilitar).
     */
    private VBox construirSeguridad2fa() {
        // Replaced by refrescarEstadoRef once the server answers.
        Label estado = new Label("Verificando…");
        ImageView qrView = new ImageView();
        qrView.setFitWidth(220);
        qrView.setFitHeight(220);
        Label secretoManual = new Label();
        secretoManual.setWrapText(true);
        TextField codigoConfirmar = new TextField();
        codigoConfirmar.setPromptText("Código de 6 dígitos");
        Button confirmar = new Button("Confirmar y activar");
        // The QR image, the manual key and the confirmation field appear together only after setup
        // has started.
        VBox contenedorQr = new VBox(10, qrView, secretoManual, new HBox(10, new Label("Código:"),
                codigoConfirmar, confirmar));
        // Hiding alone would keep the space in the VBox; setManaged(false) also drops the node
        // from layout, and every visibility change below sets both.
        contenedorQr.setVisible(false);
        contenedorQr.setManaged(false);

        Label avisoRespaldo = new Label("Guarde estos códigos de respaldo ahora — solo se muestran esta vez. "
                + "Cada uno sirve para un único inicio de sesión, por si pierde el teléfono.");
        avisoRespaldo.setWrapText(true);
        avisoRespaldo.setVisible(false);
        avisoRespaldo.setManaged(false);
        TextArea codigosRespaldo = new TextArea();
        codigosRespaldo.setEditable(false);
        codigosRespaldo.setPrefRowCount(6);
        codigosRespaldo.setVisible(false);
        codigosRespaldo.setManaged(false);

        Label resultado2fa = new Label();
        resultado2fa.setWrapText(true);

        Button iniciar = new Button("Configurar verificación en dos pasos (2FA)");
        Button deshabilitar = new Button("Deshabilitar 2FA");
        deshabilitar.setVisible(false);
        deshabilitar.setManaged(false);

        // Resets the screen to having no setup step showing, so a new setup or a disable never
        // leaves old backup codes visible.
        Runnable ocultarPasosDeConfiguracion = () -> {
            contenedorQr.setVisible(false);
            contenedorQr.setManaged(false);
            avisoRespaldo.setVisible(false);
            avisoRespaldo.setManaged(false);
            codigosRespaldo.setVisible(false);
            codigosRespaldo.setManaged(false);
        };

        // The status refresh is held in a one-element array, and the confirm and disable handlers
        // call it through that holder.
        Runnable[] refrescarEstadoRef = new Runnable[1];
        refrescarEstadoRef[0] = () -> {
            // Without a logged-in user the setup button is disabled and no request is made.
            String usuarioId = Contexto.usuarioIdActual();
            if (usuarioId == null || usuarioId.isBlank()) {
                estado.setText("Inicie sesión para configurar su 2FA.");
                iniciar.setDisable(true);
                return;
            }
            try {
                JsonNode resp = api().get("/api/usuarios/" + usuarioId + "/totp");
                // Exactly one of the two buttons is shown: setup when 2FA is off, disable when it
                // is on.
                boolean habilitado = resp.get("habilitado").asBoolean();
                estado.setText(habilitado ? "2FA habilitado en su cuenta." : "2FA no habilitado en su cuenta.");
                iniciar.setVisible(!habilitado);
                iniciar.setManaged(!habilitado);
                deshabilitar.setVisible(habilitado);
                deshabilitar.setManaged(habilitado);
            } catch (RuntimeException ex) {
                estado.setText("No se pudo consultar el estado de 2FA: " + ex.getMessage());
            }
        };

        iniciar.setOnAction(e -> {
            String usuarioId = Contexto.usuarioIdActual();
            if (usuarioId == null || usuarioId.isBlank()) {
                mostrarError("Inicie sesión antes de configurar 2FA.");
                return;
            }
            try {
                JsonNode resp = api().post("/api/usuarios/" + usuarioId + "/totp/iniciar", Map.of());
                // The server sends the QR code as Base64 PNG bytes, decoded here and loaded into
                // an Image from memory.
                byte[] png = Base64.getDecoder().decode(resp.get("qrPngBase64").asText());
                qrView.setImage(new Image(new ByteArrayInputStream(png)));
                secretoManual.setText("¿No puede escanear el código? Ingrese esta clave a mano en su "
                        + "aplicación autenticadora: " + resp.get("secretoBase32").asText());
                // Earlier steps are hidden first, so backup codes from a previous setup are not
                // shown next to a new QR.
                ocultarPasosDeConfiguracion.run();
                contenedorQr.setVisible(true);
                contenedorQr.setManaged(true);
                resultado2fa.setText("");
            } catch (RuntimeException ex) {
                mostrarError("No se pudo iniciar la configuración de 2FA: " + ex.getMessage());
            }
        });

        // Sends the typed code; only a successful confirmation returns the backup codes shown
        // below.
        confirmar.setOnAction(e -> {
            String usuarioId = Contexto.usuarioIdActual();
            try {
                JsonNode resp = api().post("/api/usuarios/" + usuarioId + "/totp/confirmar",
                        Map.of("codigo", codigoConfirmar.getText()));
                StringBuilder sb = new StringBuilder();
                // Each array item goes on its own line; trim removes the final newline, so codes A
                // and B become "A\nB".
                for (JsonNode c : resp.get("codigosDeRespaldo")) {
                    sb.append(c.asText()).append("\n");
                }
                codigosRespaldo.setText(sb.toString().trim());
                // The QR step is hidden and replaced by the backup codes and the warning that they
                // are shown only this once.
                ocultarPasosDeConfiguracion.run();
                codigosRespaldo.setVisible(true);
                codigosRespaldo.setManaged(true);
                avisoRespaldo.setVisible(true);
                avisoRespaldo.setManaged(true);
                codigoConfirmar.clear();
                resultado2fa.setText("2FA habilitado.");
                // Refreshing swaps the setup button for the disable button once the server reports
                // 2FA enabled.
                refrescarEstadoRef[0].run();
            } catch (RuntimeException ex) {
                // Failures stay in the section's label rather than a dialog, leaving the QR on
                // screen so the user can enter another code.
                resultado2fa.setText(ex.getMessage());
            }
        });

        deshabilitar.setOnAction(e -> {
            String usuarioId = Contexto.usuarioIdActual();
            try {
                api().post("/api/usuarios/" + usuarioId + "/totp/deshabilitar", Map.of());
                resultado2fa.setText("2FA deshabilitado.");
                ocultarPasosDeConfiguracion.run();
                // The refresh shows the setup button again when the server reports 2FA off.
                refrescarEstadoRef[0].run();
            } catch (RuntimeException ex) {
                mostrarError("No se pudo deshabilitar el 2FA: " + ex.getMessage());
            }
        });

        VBox contenedor = new VBox(10, estado, iniciar, deshabilitar, contenedorQr,
                avisoRespaldo, codigosRespaldo, resultado2fa);
        // Runs at build time so the section opens with the current status and the matching button.
        refrescarEstadoRef[0].run();
        return contenedor;
    }

    /**
     * Replaces the combo items with one option per server user; on failure the combo stays empty
     * and an error is shown.
     */
    private void cargarUsuariosEnCombo(ComboBox<OpcionConId> combo) {
        combo.getItems().clear();
        try {
            for (JsonNode nodo : api().get("/api/usuarios")) {
                // The option carries the server id for requests and "username — full name" for
                // display.
                combo.getItems().add(new OpcionConId(nodo.get("id").asText(),
                        nodo.get("nombreUsuario").asText() + " — " + nodo.get("nombreCompleto").asText()));
            }
        } catch (RuntimeException ex) {
            mostrarError("No se pudo cargar la lista de usuarios: " + ex.getMessage());
        }
    }

    /**
     * Builds the create-user form; creating a user also assigns it the chosen role in the active
     * entity.
     */
    private GridPane construirFormularioUsuario() {
        nombreUsuario = new TextField();
        nombreCompleto = new TextField();
        contrasena = new PasswordField();
        rolUsuario = new ComboBox<>();
        rolUsuario.getItems().addAll("propietario", "contador", "dependiente", "consultor",
                "administrador_sistema");
        rolUsuario.setValue("dependiente");
        requiereCambio = new CheckBox("Exigir cambio de contraseña al iniciar sesión");
        resultadoUsuario = new Label();

        botonCrearUsuario = new Button("Crear usuario");
        botonCrearUsuario.setOnAction(e -> {
            // An entity must be active first, because the role step below is tied to an entity id.
            String entidadId = Contexto.entidadIdActual();
            if (entidadId == null || entidadId.isBlank()) {
                mostrarError("Ponga en marcha o active una entidad antes de crear usuarios — el rol se asigna por entidad (6.1).");
                return;
            }
            try {
                Map<String, Object> body = Map.of(
                        "nombreUsuario", nombreUsuario.getText(),
                        "nombreCompleto", nombreCompleto.getText(),
                        "contrasena", contrasena.getText(),
                        "requiereCambioClave", requiereCambio.isSelected());
                // Read before the user is created: no session yet means this is the first user,
                // which the client must log in as before it can assign the role.
                boolean primerUsuarioDelSistema = !api().tieneSesion();
                // Creation sends no role; the role is assigned by a separate request once a
                // session exists.
                JsonNode resp = api().post("/api/usuarios", body);
                String usuarioId = resp.get("id").asText();
                if (primerUsuarioDelSistema) {
                    // Sin sesión previa: se inicia sesión con el usuario recién creado.
                    JsonNode login = api().post("/api/auth/login", Map.of(
                            "nombreUsuario", nombreUsuario.getText(),
                            "contrasena", contrasena.getText(),
                            "maquina", java.net.InetAddress.getLocalHost().getHostName()));
                    // The token from login is stored in the ApiClient so the role request below
                    // carries it.
                    api().establecerToken(login.get("token").asText());
                    Contexto.INSTANCIA.usuarioIdProperty().set(usuarioId);
                }
                // Runs after the optional login; if it fails, the user already exists on the
                // server and only the role is missing.
                api().post("/api/usuarios/" + usuarioId + "/roles",
                        Map.of("entidadId", entidadId, "rol", rolUsuario.getValue()));
                resultadoUsuario.setText("Usuario creado con rol '" + rolUsuario.getValue()
                        + "' en esta entidad.");
            } catch (RuntimeException | java.net.UnknownHostException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        int fila = 0;
        grid.addRow(fila++, new Label("Nombre de usuario:"), nombreUsuario);
        grid.addRow(fila++, new Label("Nombre completo:"), nombreCompleto);
        grid.addRow(fila++, new Label("Contraseña:"), contrasena);
        grid.addRow(fila++, new Label("Rol en esta entidad:"), rolUsuario);
        grid.addRow(fila++, requiereCambio);
        grid.addRow(fila++, botonCrearUsuario);
        grid.addRow(fila, resultadoUsuario);
        return grid;
    }

    /**
     * Resets only the new-entity form to its defaults; the year spinner and the other tabs are
     * left as they are.
     */
    @Override
    protected void alNuevo() {
        // Limpia el formulario de entidad nueva para crear una desde cero.
        nombre.clear();
        nit.clear();
        tipoEntidad.setValue("mipyme");
        moneda.setValue("CUP");
        resultadoEntidad.setText("");
        nombre.requestFocus();
    }

    /**
     * Searches entity names case-insensitively by substring; only an exact single match changes
     * the active entity.
     */
    @Override
    protected void alBuscar() {
        // Filtra GET /api/entidades por el texto escrito. Con una única coincidencia la activa
        // en Contexto; con varias, informa para que el usuario afine la búsqueda.
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar entidad");
        dialogo.setContentText("Nombre o parte del nombre:");
        java.util.Optional<String> textoOpt = dialogo.showAndWait();
        if (textoOpt.isEmpty() || textoOpt.get().isBlank()) {
            return;
        }
        try {
            JsonNode entidades = api().get("/api/entidades");
            List<String> coincidencias = new java.util.ArrayList<>();
            String idUnico = null;
            String nombreUnico = null;
            for (JsonNode nodo : entidades) {
                // Every match is collected, and the id and name of the latest match overwrite the
                // previous ones; they are used only when the list ends with exactly one entry.
                if (nodo.get("nombre").asText().toLowerCase().contains(textoOpt.get().toLowerCase())) {
                    coincidencias.add(nodo.get("nombre").asText());
                    idUnico = nodo.get("id").asText();
                    nombreUnico = nodo.get("nombre").asText();
                }
            }
            if (coincidencias.isEmpty()) {
                mostrarInfo("No se encontró ninguna entidad con ese nombre.");
            } else if (coincidencias.size() == 1) {
                Contexto.INSTANCIA.establecerEntidad(idUnico, nombreUnico);
                establecerContexto(nombreUnico, "", "", Contexto.INSTANCIA.usuarioProperty().get());
                activarEjercicioMasReciente(idUnico);
                mostrarInfo("Entidad activa: " + nombreUnico);
            } else {
                // Several matches list their names and leave the active entity unchanged.
                mostrarInfo("Varias entidades coinciden: " + String.join(", ", coincidencias)
                        + ". Afine la búsqueda para activar una sola.");
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /** Activa el ejercicio de mayor año de la entidad recién seleccionada, si hay alguno. */
    private void activarEjercicioMasReciente(String entidadId) {
        // Keeps the year with the largest value; starting from Integer.MIN_VALUE lets any real
        // year win, and with equal years the first one returned is kept.
        try {
            JsonNode ejercicios = api().get("/api/ejercicios?entidadId=" + entidadId);
            String idMasReciente = null;
            int anioMasReciente = Integer.MIN_VALUE;
            for (JsonNode ej : ejercicios) {
                int anioEjercicio = ej.get("anio").asInt();
                if (anioEjercicio > anioMasReciente) {
                    anioMasReciente = anioEjercicio;
                    idMasReciente = ej.get("id").asText();
                }
            }
            // An entity without years leaves the active year in Contexto untouched.
            if (idMasReciente != null) {
                Contexto.INSTANCIA.establecerEjercicio(idMasReciente, String.valueOf(anioMasReciente));
            }
        } catch (RuntimeException ignorado) {
            // si la consulta falla, queda activa solo la entidad
        }
    }

    /**
     * Each menu entry fires the same button used in its tab, so the handler and its checks stay in
     * one place; this relies on the fields set while building the content.
     */
    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");
        MenuItem ponerEnMarcha = new MenuItem("Poner en marcha entidad");
        ponerEnMarcha.setOnAction(e -> botonPonerEnMarcha.fire());
        MenuItem crearUsuario = new MenuItem("Crear usuario");
        crearUsuario.setOnAction(e -> botonCrearUsuario.fire());
        MenuItem crearRespaldoItem = new MenuItem("Crear respaldo ahora");
        crearRespaldoItem.setOnAction(e -> crearRespaldo.fire());
        MenuItem actualizarClasificador = new MenuItem("Actualizar clasificador de cuentas");
        // Calls the loader directly, with the same active-entity check as the tab's refresh
        // button.
        actualizarClasificador.setOnAction(e -> cargarClasificador());
        menu.getItems().addAll(ponerEnMarcha, crearUsuario, crearRespaldoItem, actualizarClasificador);
        return menu;
    }
}
