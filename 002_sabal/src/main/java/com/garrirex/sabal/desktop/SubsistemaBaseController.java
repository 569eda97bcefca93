package com.garrirex.sabal.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Estructura mínima compartida por todas las ventanas de subsistema operativo:
 * encabezado con menús contextuales (Proceso, Consultas, Reportes,
 * Sistema, Ventana, Ayuda), barra de estado con totales de cuadre, y una
 * aplicación uniforme del tema {@code /tema/tema.css}. Cada subsistema toma
 * esta base y llena el {@code Menu Proceso} con sus propias opciones.
 *
 * <p>La tabla de ventanas abiertas ({@link #VENTANAS_ABIERTAS}) vive
 * aquí como {@code static} compartido entre todas las subclases: se registra
 * al mostrarse ({@link #mostrarEn}) y se limpia al cerrarse, y el menú
 * "Ventana" la lee cada vez que se abre.
 */
public abstract class SubsistemaBaseController {

    /**
     * Shared by every subclass and only touched from the FX thread: an entry is added in mostrarEn
     * and removed when that stage is hidden, so a controller that is never shown never appears in
     * the Ventana menu.
     */
    private static final List<SubsistemaBaseController> VENTANAS_ABIERTAS = new ArrayList<>();

    private final ApiClient apiClient;
    private final BorderPane raiz = new BorderPane();
    private final Label etiquetaEntidad = new Label("(sin entidad)");
    private final Label etiquetaEjercicio = new Label("");
    private final Label etiquetaPeriodo = new Label("");
    private final Label etiquetaUsuario = new Label("");
    /** Indicador de conexión: se actualiza con establecerEstadoConexion. */
    private final Label etiquetaEstadoConexion = new Label("Conectado");
    /**
     * The status bar keeps the connection label first; mostrarTotalesCuadre only swaps the child
     * whose id is "totales-cuadre", so other children added later survive a refresh of the totals.
     */
    private final HBox barraEstado = new HBox(24);
    /** Atajos registrados por cada subclase: combinación → Runnable. */
    private final Map<KeyCombination, Runnable> atajos = new HashMap<>();
    /** Stage donde se está mostrando esta ventana (lo asigna mostrarEn). */
    private Stage stagePropio;
    /** Título con el que se mostrará en el menú Ventana (lo asigna mostrarEn). */
    private String tituloPropio = "";

    protected SubsistemaBaseController(ApiClient apiClient) {
        this.apiClient = apiClient;
        // The header is built in the constructor, so menuProceso and construirBarraHerramientas
        // are called here before any subclass field is initialized; overrides must not read their
        // own instance fields.
        raiz.setTop(construirEncabezado());
        raiz.setBottom(construirBarraEstado());
        raiz.getStyleClass().add("subsistema-raiz");
    }

    /** {@code api().get("/api/...")} / {@code api().post(...)} para las subclases. */
    protected ApiClient api() { return apiClient; }

    private VBox construirEncabezado() {
        // Barra de contexto no editable: nunca se pide el ejercicio ni el período de nuevo.
        HBox contexto = new HBox(16,
                new Label("Entidad:"), etiquetaEntidad, separadorVertical(),
                new Label("Ejercicio:"), etiquetaEjercicio, separadorVertical(),
                new Label("Período:"), etiquetaPeriodo, separadorVertical(),
                new Label("Usuario:"), etiquetaUsuario);
        contexto.setPadding(new Insets(6, 12, 6, 12));
        contexto.setAlignment(Pos.CENTER_LEFT);
        contexto.getStyleClass().add("barra-contexto");

        MenuBar menuBar = new MenuBar();
        // The list order is the order the menus appear in the bar, so Sistema comes before Proceso
        // even though the class comment lists it later.
        var menus = List.of(
                menuSistema(), menuProceso(), menuConsultas(), menuReportes(), menuVentana(), menuAyuda());
        // Un menú sin ningún ítem se deshabilita (no se oculta, para que quede claro
        // que la opción existe pero aún no aplica a este subsistema).
        for (var m : menus) m.setDisable(m.getItems().isEmpty());
        // Disabling happens before the menus are added, so a subclass that leaves menuProceso
        // empty gets a disabled but visible "Proceso" entry.
        menuBar.getMenus().addAll(menus);

        ToolBar barraHerramientas = construirBarraHerramientas();

        return new VBox(contexto, menuBar, barraHerramientas);
    }

    /**
     * Menú "Proceso" vacío para que cada subclase agregue items; los demás menús
     * ({@code Consultas}, {@code Reportes}, {@code Ventana}, {@code Ayuda}) ya
     * tienen utilidad compartida implementada en esta clase base.
     */
    protected Menu menuProceso() {
        return new Menu("Proceso");
    }

    private Menu menuConsultas() {
        var menu = new Menu("Consultas");
        var verCuentas = new MenuItem("Codificador de cuentas (Ctrl+C)");
        verCuentas.setOnAction(e -> abrirCodificadorDeCuentas());
        menu.getItems().add(verCuentas);
        return menu;
    }

    private Menu menuReportes() {
        var menu = new Menu("Reportes");
        var balance = new MenuItem("Balance de comprobación");
        balance.setOnAction(e -> abrirReporteBalance());
        var situacion = new MenuItem("Estado de Situación");
        situacion.setOnAction(e -> abrirReporteEstado("estado-situacion", "Estado de Situación"));
        var resultado = new MenuItem("Estado de Resultado");
        resultado.setOnAction(e -> abrirReporteEstado("estado-resultado", "Estado de Resultado"));
        menu.getItems().addAll(balance, situacion, resultado);
        return menu;
    }

    private Menu menuSistema() {
        var menu = new Menu("Sistema");
        var cerrar = new MenuItem("Cerrar ventana");
        cerrar.setOnAction(e -> { if (stagePropio != null) stagePropio.close(); });
        var salir = new MenuItem("Salir de Sabal");
        salir.setOnAction(e -> Platform.exit());
        menu.getItems().addAll(cerrar, new SeparatorMenuItem(), salir);
        return menu;
    }

    private Menu menuVentana() {
        // Se reconstruye cada vez que se despliega (setOnShowing) porque la lista
        // de ventanas abiertas cambia entre aperturas; así no se muestran entradas
        // de ventanas cerradas, ni falta alguna abierta después.
        var menu = new Menu("Ventana");
        // The menu is rebuilt on every showing, so the list reflects VENTANAS_ABIERTAS at the
        // moment it opens, including the current window marked "(esta ventana)".
        menu.setOnShowing(e -> {
            menu.getItems().clear();
            // This branch is only reachable when this window itself was never registered, because
            // any window shown through mostrarEn is already in the list.
            if (VENTANAS_ABIERTAS.isEmpty()) {
                var ninguna = new MenuItem("(sin otras ventanas abiertas)");
                ninguna.setDisable(true);
                menu.getItems().add(ninguna);
                return;
            }
            for (var v : VENTANAS_ABIERTAS) {
                // The title shown is tituloPropio captured at mostrarEn; a later change to the
                // stage title is not reflected here.
                var item = new MenuItem(v.tituloPropio + (v == this ? "  (esta ventana)" : ""));
                item.setOnAction(ev -> {
                    // A controller whose stage was never assigned gets an item that does nothing
                    // when chosen.
                    if (v.stagePropio != null) {
                        v.stagePropio.toFront();
                        v.stagePropio.requestFocus();
                    }
                });
                menu.getItems().add(item);
            }
        });
        // Ítem provisional para que el menú no quede vacío; se reemplaza
        // apenas se despliega el menú por primera vez.
        menu.getItems().add(new MenuItem("(cargando...)"));
        return menu;
    }

    private Menu menuAyuda() {
        var menu = new Menu("Ayuda");
        var acercaDe = new MenuItem("Acerca de Sabal...");
        acercaDe.setOnAction(e -> VentanaAcercaDe.mostrar(stagePropio, apiClient));
        menu.getItems().add(acercaDe);
        return menu;
    }

    /**
     * Barra de herramientas con los botones de acción más comunes.
     * Cada uno ejecuta el mismo método que el atajo/menu correspondiente, para
     * que no pueda divergir el comportamiento ni la mensajería al usuario.
     */
    protected ToolBar construirBarraHerramientas() {
        // Each button and its shortcut call the same method reference, so an override of alNuevo,
        // alBuscar, alRefrescar or alImprimir changes both at once.
        var nuevo = botonAtajo("➕", "Nuevo (F2)", this::alNuevo);
        var buscar = botonAtajo("🔍", "Buscar (F3)", this::alBuscar);
        var refrescar = botonAtajo("🔄", "Refrescar (F5)", this::alRefrescar);
        var codificadores = botonAtajo("📚", "Codificadores (Ctrl+C)", this::abrirCodificadorDeCuentas);
        var imprimir = botonAtajo("🖶", "Imprimir (Ctrl+P)", this::alImprimir);
        registrarAtajo(KeyCombination.keyCombination("F2"), this::alNuevo);
        registrarAtajo(KeyCombination.keyCombination("F3"), this::alBuscar);
        registrarAtajo(KeyCombination.keyCombination("F5"), this::alRefrescar);
        // Ctrl+C is taken by the scene handler, which consumes the event; the key is caught at
        // scene level while it travels to the focused node, so copying text with Ctrl+C is likely
        // to open the account codifier instead.
        registrarAtajo(KeyCombination.keyCombination("Ctrl+C"), this::abrirCodificadorDeCuentas);
        registrarAtajo(KeyCombination.keyCombination("Ctrl+P"), this::alImprimir);
        // The toolbar order differs from the registration order: imprimir sits before the
        // separator and codificadores after it.
        return new ToolBar(nuevo, buscar, refrescar, imprimir, new Separator(), codificadores);
    }

    private Button botonAtajo(String icono, String texto, Runnable accion) {
        var b = new Button(icono + "  " + texto);
        b.setOnAction(e -> accion.run());
        return b;
    }

    protected void alNuevo() {
        mostrarInfo("Use el formulario de esta ventana para crear un registro nuevo.");
    }

    /**
     * Inicia el procesamiento del subsistema indicado para la entidad activa,
     * en el período activo. Exige entidad, ejercicio y período seleccionados.
     */
    protected void iniciarProcesamientoDelSubsistema(String modulo) {
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            mostrarError("Seleccione primero una entidad activa desde Sabal Base.");
            return;
        }
        // The entity check runs first with its own message; only then is the exercise and period
        // required, so at most one error dialog is shown.
        if (!exigirEjercicioYPeriodo()) return;
        try {
            // A failure from the API is reported with the exception message and no state changes;
            // the success message says the option becomes permanently disabled, but this method
            // does not disable anything itself.
            api().post("/api/subsistemas/iniciar-procesamiento",
                    Map.of("entidadId", entidadId, "modulo", modulo,
                            "periodoId", Contexto.periodoIdActual(),
                            "iniciadoPor", "propietario"));
            mostrarInfo("Procesamiento iniciado. Esta opción queda deshabilitada "
                    + "permanentemente para este subsistema (4.0.2) — corrija errores "
                    + "con ajustes, no repitiendo la carga.");
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    /** Consulta si el subsistema ya fue iniciado para esta entidad. */
    protected String estadoDelSubsistema(String modulo) {
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) return "sin_iniciar";
        try {
            // modulo and entidadId go into the query string unencoded, unlike the text in
            // cargarProductosEnCombo.
            return api().get("/api/subsistemas/estado?entidadId=" + entidadId + "&modulo=" + modulo)
                    .get("estado").asText();
        } catch (RuntimeException e) {
            // Any failure, including a missing "estado" field, reads as "sin_iniciar", so a
            // network error cannot be told apart from a subsystem that was never started.
            return "sin_iniciar";
        }
    }

    protected void alBuscar() {
        mostrarInfo("Esta ventana no tiene una búsqueda propia todavía. Use el Codificador "
                + "de cuentas (Ctrl+C) o los Reportes del menú para consultar información.");
    }

    protected void alRefrescar() {
        // Reconsulta que la API siga alcanzable y actualiza el estado de conexión.
        try {
            // The response is ignored; only whether the call throws decides the connection
            // indicator.
            api().get("/api/entidades");
            establecerEstadoConexion("Conectado", true);
        } catch (RuntimeException e) {
            establecerEstadoConexion("Sin conexión", false);
        }
    }

    /**
     * Abre el diálogo estándar de impresión de JavaFX y, si se confirma, imprime
     * el contenido actual de esta ventana.
     */
    protected void alImprimir() {
        // createPrinterJob returns null when no printer is available, which is checked before
        // showing any dialog.
        var job = PrinterJob.createPrinterJob();
        if (job == null) {
            mostrarInfo("No se detectó ninguna impresora configurada en este equipo.");
            return;
        }
        boolean continuar = job.showPrintDialog(stagePropio);
        if (!continuar) return;
        // The whole root is printed, including the context bar, menus, toolbar and status bar, not
        // only the central form.
        boolean impreso = job.printPage(raiz);
        if (impreso) {
            // endJob is only called on success; when printPage fails the job is left without being
            // ended.
            job.endJob();
            mostrarInfo("Enviado a imprimir.");
        } else {
            mostrarError("No se pudo imprimir esta ventana.");
        }
    }

    /** Abre el Codificador de cuentas como ventana hija independiente. */
    protected void abrirCodificadorDeCuentas() {
        new VentanaCodificadorCuentas(apiClient).mostrar(stagePropio);
    }

    private void abrirReporteBalance() {
        new VentanaReporteGenerico(apiClient).mostrarBalance(stagePropio);
    }

    private void abrirReporteEstado(String recurso, String titulo) {
        new VentanaReporteGenerico(apiClient).mostrarEstado(stagePropio, recurso, titulo);
    }

    private Region separadorVertical() {
        return new Separator(Orientation.VERTICAL);
    }

    /** Actualiza la barra de contexto (bloqueada, no editable) con la selección activa. */
    public void establecerContexto(String entidad, String ejercicio, String periodo, String usuario) {
        etiquetaEntidad.setText(entidad);
        etiquetaEjercicio.setText(ejercicio);
        etiquetaPeriodo.setText(periodo);
        etiquetaUsuario.setText(usuario);
    }

    /** Coloca el formulario propio de cada subsistema en el centro de la ventana. */
    public void establecerContenido(Node contenido) {
        raiz.setCenter(contenido);
    }

    private HBox construirBarraEstado() {
        barraEstado.setPadding(new Insets(4, 12, 4, 12));
        barraEstado.getChildren().add(new Label("Estado:"));
        barraEstado.getChildren().add(etiquetaEstadoConexion);
        barraEstado.getStyleClass().add("barra-estado");
        return barraEstado;
    }

    /**
     * Reemplaza los totales de cuadre en la barra de estado: los
     * subsistemas operativos refrescan este grupo con sus propios débitos,
     * créditos y diferencia.
     */
    public void mostrarTotalesCuadre(String debito, String credito, boolean cuadra) {
        // The previous totals group is removed by id before the new one is added, so repeated
        // calls never stack groups.
        barraEstado.getChildren().removeIf(n -> "totales-cuadre".equals(n.getId()));
        Label lblDebito = new Label("Débito: " + debito);
        Label lblCredito = new Label("Crédito: " + credito);
        // La diferencia se muestra siempre como Débito − Crédito.
        Label lblDif = new Label("Dif: " + diferenciaMostrable(debito, credito));
        var grupo = new HBox(16, lblDebito, lblCredito, lblDif);
        grupo.setId("totales-cuadre");
        HBox.setHgrow(grupo, Priority.NEVER);
        // Only the difference is colored red; when cuadra is true it keeps the theme's default
        // style.
        if (!cuadra) lblDif.setStyle("-fx-text-fill: #c0392b; -fx-font-weight: bold;");
        barraEstado.getChildren().add(grupo);
    }

    private String diferenciaMostrable(String debito, String credito) {
        try {
            BigDecimal d = new BigDecimal(debito);
            BigDecimal c = new BigDecimal(credito);
            // The difference is computed from the exact strings, for example "1500.00" and
            // "1200.5" give "299.50"; toPlainString avoids scientific notation for large or small
            // values.
            return d.subtract(c).toPlainString();
        } catch (NumberFormatException e) {
            // Any text that is not a plain decimal number, such as a value with thousands
            // separators, shows "-" instead of a difference.
            return "-";
        }
    }

    /**
     * Indicador de conexión en la barra de estado. No bloquea la operación
     * actual; solo refleja el estado, en rojo cuando no hay conexión.
     */
    public void establecerEstadoConexion(String texto, boolean ok) {
        etiquetaEstadoConexion.setText(texto);
        // An empty style string returns the label to the theme's styling rather than forcing a
        // color.
        etiquetaEstadoConexion.setStyle(ok ? "" : "-fx-text-fill: #c0392b; -fx-font-weight: bold;");
    }

    /**
     * Registra un atajo de teclado para esta ventana. Lo atiende el manejador
     * de teclas que {@link #construirEscena} instala en la escena.
     */
    public void registrarAtajo(KeyCombination combinacion, Runnable accion) {
        // A later registration with an equal combination replaces the earlier action, so
        // subclasses can override the base shortcuts.
        atajos.put(combinacion, accion);
    }

    private void instalarAtajos(Scene escena) {
        escena.setOnKeyPressed(evento -> {
            // HashMap has no iteration order, so if two registered combinations both match the
            // same key event, which one runs is not defined; only one runs because the loop
            // returns after the first match.
            for (var entrada : atajos.entrySet()) {
                if (entrada.getKey().match(evento)) {
                    entrada.getValue().run();
                    evento.consume();
                    return;
                }
            }
        });
    }

    /**
     * Crea la escena con el tema compartido ({@code /tema/tema.css}), instala los
     * atajos de teclado ({@link #registrarAtajo}) y no la muestra todavía.
     */
    public Scene construirEscena(double ancho, double alto) {
        Scene escena = new Scene(raiz, ancho, alto);
        // A missing stylesheet is tolerated: the scene is still built, just without the shared
        // theme.
        String css = getClass().getResource("/tema/tema.css") != null
                ? getClass().getResource("/tema/tema.css").toExternalForm() : null;
        if (css != null) escena.getStylesheets().add(css);
        // Shortcuts are read from the map when a key is pressed, so atajos registered after this
        // call still work.
        instalarAtajos(escena);
        return escena;
    }

    /** Muestra esta ventana como una ventana independiente con título propio. */
    public void mostrarEn(Stage stage, String titulo) {
        stagePropio = stage;
        tituloPropio = titulo;
        stage.setTitle(titulo);
        // Each call builds a new Scene around the same raiz; a root can only belong to one scene,
        // so showing the same controller on a second stage takes the root from the first.
        stage.setScene(construirEscena(1024, 640));
        VENTANAS_ABIERTAS.add(this);
        // Removal happens on hidden, not on close request, so every way the stage goes away,
        // including Sistema > Cerrar ventana, removes it from the list.
        stage.setOnHidden(e -> VENTANAS_ABIERTAS.remove(this));
        stage.show();
    }

    /** Diálogo simple de error reutilizable por las subclases. */
    protected void mostrarError(String mensaje) {
        // Errors are always logged before the dialog; informational messages are not.
        RegistroDiagnostico.registrar(getClass().getSimpleName(), mensaje);
        Alert alerta = new Alert(Alert.AlertType.ERROR, mensaje, ButtonType.OK);
        alerta.setHeaderText("No se pudo completar la operación");
        alerta.showAndWait();
    }

    /** Diálogo informativo simple. */
    protected void mostrarInfo(String mensaje) {
        Alert alerta = new Alert(Alert.AlertType.INFORMATION, mensaje, ButtonType.OK);
        // A null header hides the default header text so only the message appears.
        alerta.setHeaderText(null);
        alerta.showAndWait();
    }

    /**
     * Búsqueda predictiva mínima para un campo de texto: mientras se
     * escribe, muestra un {@link ContextMenu} con hasta 8 coincidencias del
     * buscador; al elegir una, rellena el campo con su código.
     */
    protected void instalarBuscador(TextField campo, Function<String, List<String[]>> buscador) {
        ContextMenu sugerencias = new ContextMenu();
        campo.textProperty().addListener((obs, anterior, actual) -> {
            if (actual == null || actual.isBlank()) {
                sugerencias.hide();
                return;
            }
            try {
                // The search runs synchronously on the FX thread on every keystroke, so a slow
                // buscador blocks typing.
                List<String[]> resultados = buscador.apply(actual);
                sugerencias.getItems().clear();
                for (var r : resultados) {
                    // Each result is a pair: index 1 is the text shown, index 0 is the code
                    // written back into the field.
                    var item = new MenuItem(r[1]);
                    item.setOnAction(ev -> {
                        // Writing the code into the field fires this same listener again and runs
                        // a new search on that code.
                        campo.setText(r[0]);
                        sugerencias.hide();
                    });
                    sugerencias.getItems().add(item);
                    // The cap is applied after adding, so at most 8 items are shown however many
                    // results come back.
                    if (sugerencias.getItems().size() >= 8) break;
                }
                if (sugerencias.getItems().isEmpty()) {
                    sugerencias.hide();
                } else if (!sugerencias.isShowing()) {
                    sugerencias.show(campo, Side.BOTTOM, 0, 0);
                }
            } catch (RuntimeException ex) {
                sugerencias.hide();
            }
        });
        campo.focusedProperty().addListener((obs, teniaFoco, tieneFoco) -> {
            if (!tieneFoco) sugerencias.hide();
        });
    }

    /**
     * Pareja id→etiqueta para llenar un ComboBox sin exponer el id al usuario:
     * se elige por nombre/código en vez de escribir el id a mano.
     */
    public record OpcionConId(String id, String etiqueta) {
        /**
         * toString returns the label because the combo shows an item's toString when no converter
         * is set; this is also why the id stays hidden.
         */
        @Override public String toString() { return etiqueta; }
    }

    /**
     * Rellena un ComboBox&lt;{@link OpcionConId}&gt; intentando conservar la
     * selección actual por id después de recargar las opciones.
     */
    protected void recargarCombo(ComboBox<OpcionConId> combo, List<OpcionConId> opciones) {
        // The id is read before setAll, because replacing the items can clear the current value.
        String idSeleccionado = combo.getValue() == null ? null : combo.getValue().id();
        combo.getItems().setAll(opciones);
        if (idSeleccionado == null) return;
        // Selection is restored by id, not by object equality, so a reloaded option with the same
        // id but a new label is still selected; if the id is gone the combo is left with no
        // selection.
        opciones.stream().filter(o -> idSeleccionado.equals(o.id()))
                .findFirst().ifPresent(combo.getSelectionModel()::select);
    }

    /**
     * Convierte un ComboBox en uno editable con filtrado mientras se escribe:
     * al teclear, muestra solo las opciones que contengan lo escrito (sin
     * distinguir mayúsculas/minúsculas).
     */
    protected void instalarComboFiltrable(ComboBox<String> combo, List<String> todasLasOpciones) {
        var opciones = FXCollections.observableArrayList(todasLasOpciones);
        combo.setItems(opciones);
        combo.setEditable(true);
        combo.getEditor().textProperty().addListener((obs, anterior, actual) -> {
            // Changes made while the combo is not focused, such as text set by code, do not
            // filter.
            if (actual == null || !combo.isFocused()) return;
            // Solo filtra lo que el usuario realmente está tecleando: si el editor
            // muestra el valor ya seleccionado, no se re-filtra la lista.
            if (actual.equals(combo.getValue())) return;
            String filtro = actual.toLowerCase();
            var filtradas = todasLasOpciones.stream()
                    .filter(o -> o.toLowerCase().contains(filtro))
                    .toList();
            // Skipping an identical list avoids resetting the items, which would otherwise also
            // disturb the text the user is typing.
            if (filtradas.equals(opciones)) return;
            opciones.setAll(filtradas);
            if (!filtradas.isEmpty() && !combo.isShowing()) {
                // Reabrir el desplegable para que las nuevas coincidencias sean
                // visibles sin tener que presionar la flecha a mano.
                combo.show();
            }
        });
    }

    /**
     * Igual que {@link #instalarComboFiltrable} pero para opciones con id:
     * filtra la lista por etiqueta mientras se escribe y usa el conversor
     * seguro para traducir el texto a la opción correspondiente.
     */
    protected void instalarComboFiltrableConId(ComboBox<OpcionConId> combo, List<OpcionConId> todasLasOpciones) {
        var opciones = FXCollections.observableArrayList(todasLasOpciones);
        combo.setItems(opciones);
        combo.setEditable(true);
        instalarConversorSeguro(combo);
        combo.getEditor().textProperty().addListener((obs, anterior, actual) -> {
            // The unfocused check keeps converter-driven text updates from starting a filter.
            if (actual == null || !combo.isFocused()) return;
            // Mismo criterio que instalarComboFiltrable: no re-filtrar cuando el
            // editor muestra la etiqueta del valor ya seleccionado.
            if (combo.getValue() != null && actual.equals(combo.getValue().etiqueta())) return;
            String filtro = actual.toLowerCase();
            var filtradas = todasLasOpciones.stream()
                    .filter(o -> o.etiqueta().toLowerCase().contains(filtro))
                    .toList();
            if (filtradas.equals(opciones)) return;
            opciones.setAll(filtradas);
            if (!filtradas.isEmpty() && !combo.isShowing()) {
                combo.show();
            }
        });
    }

    /** {@code setConverter} con búsqueda por etiqueta, sin lanzar si nadie coincide. */
    protected void instalarConversorSeguro(ComboBox<OpcionConId> combo) {
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(OpcionConId o) {
                // A null value shows as empty text instead of "null".
                return o == null ? "" : o.etiqueta();
            }

            @Override
            public OpcionConId fromString(String texto) {
                // Matching is exact and case-sensitive against the visible items; any text with no
                // match becomes a null value rather than an exception.
                return combo.getItems().stream()
                        .filter(o -> o.etiqueta().equals(texto))
                        .findFirst().orElse(null);
            }
        });
    }

    /**
     * ComboBox de almacenes de la entidad activa: además de elegir uno existente,
     * la opción final pide el nombre de un almacén nuevo, lo crea en la API
     * (POST /api/almacenes) y lo deja seleccionado.
     */
    protected ComboBox<OpcionConId> construirComboAlmacen() {
        ComboBox<OpcionConId> combo = new ComboBox<>();
        combo.setPromptText("Almacén");
        cargarAlmacenesEnCombo(combo);
        combo.valueProperty().addListener((obs, anterior, actual) -> {
            // Only the final option has a null id, so this listener acts only when "+ Crear nuevo
            // almacén..." is chosen.
            if (actual == null || actual.id() != null) return;
            TextInputDialog dialogo = new TextInputDialog();
            dialogo.setHeaderText("Nuevo almacén");
            dialogo.setContentText("Nombre:");
            var resultado = dialogo.showAndWait();
            if (resultado.isEmpty() || resultado.get().isBlank()) {
                // Cancelling or entering a blank name puts back the previous choice so the create
                // option does not stay selected.
                combo.getSelectionModel().select(anterior);
                return;
            }
            try {
                var resp = api().post("/api/almacenes",
                        Map.of("entidadId", Contexto.entidadIdActual(),
                                "nombre", resultado.get(), "responsable", ""));
                String nuevoId = resp.get("id").asText();
                // The combo is reloaded from the API before selecting, so the new warehouse is
                // found by the id returned by the POST.
                cargarAlmacenesEnCombo(combo);
                combo.getItems().stream().filter(o -> nuevoId.equals(o.id()))
                        .findFirst().ifPresent(combo.getSelectionModel()::select);
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
                combo.getSelectionModel().select(anterior);
            }
        });
        return combo;
    }

    protected void cargarAlmacenesEnCombo(ComboBox<OpcionConId> combo) {
        String entidadId = Contexto.entidadIdActual();
        // Without an active entity the combo is left empty; it does not even get the create
        // option.
        if (entidadId == null || entidadId.isBlank()) return;
        try {
            List<OpcionConId> opciones = new ArrayList<>();
            for (JsonNode a : api().get("/api/almacenes?entidadId=" + entidadId)) {
                opciones.add(new OpcionConId(a.get("id").asText(), a.get("nombre").asText()));
            }
            // Opción fija al final para crear uno nuevo sin salir de la fila.
            opciones.add(new OpcionConId(null, "+ Crear nuevo almacén..."));
            recargarCombo(combo, opciones);
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * ComboBox editable de productos: se escribe código o descripción y se
     * busca coincidencia en la API al momento.
     */
    protected ComboBox<OpcionConId> construirComboProducto() {
        ComboBox<OpcionConId> combo = new ComboBox<>();
        combo.setPromptText("Producto (código o descripción — escriba para buscar)");
        combo.setEditable(true);
        instalarConversorSeguro(combo);
        // An empty search at construction fills the list before the user types anything.
        cargarProductosEnCombo(combo, "");
        combo.getEditor().textProperty().addListener((obs, anterior, actual) -> {
            if (actual == null || !combo.isFocused()) return;
            // Si el editor muestra la etiqueta del valor ya elegido no se vuelve
            // a buscar; solo se busca cuando el usuario teclea un término nuevo.
            if (combo.getValue() != null && actual.equals(combo.getValue().etiqueta())) return;
            cargarProductosEnCombo(combo, actual);
        });
        return combo;
    }

    protected void cargarProductosEnCombo(ComboBox<OpcionConId> combo, String texto) {
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) return;
        try {
            List<OpcionConId> opciones = new ArrayList<>();
            String url = "/api/productos/buscar?entidadId=" + entidadId + "&texto="
                    + URLEncoder.encode(texto, StandardCharsets.UTF_8);
            for (JsonNode p : api().get(url)) {
                opciones.add(new OpcionConId(p.get("id").asText(),
                        p.get("codigo").asText() + " — " + p.get("descripcion").asText()));
            }
            // Items are replaced directly, not through recargarCombo, so the current selection is
            // not kept across a search.
            combo.getItems().setAll(opciones);
            // The popup is only opened while the combo has focus, so the initial load never pops
            // it open.
            if (!opciones.isEmpty() && combo.isFocused() && !combo.isShowing()) {
                combo.show();
            }
        } catch (RuntimeException e) {
            // silencioso: no molestar al usuario mientras escribe
        }
    }

    /**
     * Exige que haya un ejercicio y un período activos en la barra de contexto;
     * si falta alguno, muestra un error y devuelve {@code false}.
     */
    protected boolean exigirEjercicioYPeriodo() {
        // Both ids are required to be non-null and non-blank; either one missing produces the same
        // single message.
        if (Contexto.ejercicioIdActual() == null || Contexto.ejercicioIdActual().isBlank()
                || Contexto.periodoIdActual() == null || Contexto.periodoIdActual().isBlank()) {
            mostrarError("Active un ejercicio y un período desde la barra de contexto antes de continuar.");
            return false;
        }
        return true;
    }

    /**
     * Etiqueta del comprobante: su número si la respuesta lo trae; si no, el
     * valor de {@code claveId}, o vacío si tampoco viene.
     */
    protected String etiquetaComprobante(JsonNode resp, String claveId) {
        // When present, the number wins over claveId, for example a response with numero 42 shows
        // "N.° 42".
        if (resp.hasNonNull("numero")) return "N.° " + resp.get("numero").asLong();
        return resp.hasNonNull(claveId) ? resp.get(claveId).asText() : "";
    }

    /**
     * Saca el id del ítem elegido de un combo, o {@code null} (después de
     * mostrar un error al usuario) si no hay ninguna opción con id elegida.
     */
    protected String idSeleccionadoOError(ComboBox<OpcionConId> combo, String queSeleccionar) {
        // A combo that shows the create option, whose id is null, counts as nothing chosen.
        if (combo.getValue() != null && combo.getValue().id() != null) return combo.getValue().id();
        mostrarError("Elija " + queSeleccionar + ".");
        return null;
    }

    /** Editor de texto simple para una celda de tabla, ligado a una {@link StringProperty}. */
    protected <T> TableCell<T, String> crearCeldaTexto(Function<T, StringProperty> propiedad) {
        return crearCeldaTexto(propiedad, null);
    }

    /**
     * Igual que {@link #crearCeldaTexto(Function)}, pero si se pasa {@code alCambiar}
     * se invoca cada vez que cambia el texto, después de propagarlo a la propiedad.
     */
    protected <T> TableCell<T, String> crearCeldaTexto(Function<T, StringProperty> propiedad, Runnable alCambiar) {
        return new TableCell<>() {
            private final TextField campo = new TextField();
            private boolean instalado;
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setGraphic(null); return; }
                if (!instalado) {
                    // The listener is installed once per cell, not per updateItem call, because
                    // cells are reused and a listener per update would write the same change
                    // several times.
                    campo.textProperty().addListener((obs, anterior, actual) -> {
                        // The row item is read at the moment of the change, so a reused cell
                        // writes to whichever row it currently shows.
                        if (getTableRow() != null && getTableRow().getItem() != null) {
                            propiedad.apply(getTableRow().getItem()).set(actual);
                            if (alCambiar != null) alCambiar.run();
                        }
                    });
                    instalado = true;
                }
                // Setting the text only when it differs avoids firing the listener, and so
                // alCambiar, when the row is just redisplayed.
                if (!campo.getText().equals(item)) campo.setText(item);
                setGraphic(campo);
            }
        };
    }

    /**
     * Columna con ComboBox embebido en cada celda: la lista del combo solo se
     * carga la primera vez que esa celda se renderiza, y la selección se guarda
     * como id en la propiedad {@code String} de la fila.
     */
    protected <T> void agregarColumnaCombo(TableView<T> tabla, String titulo,
            Function<T, StringProperty> propiedad, double ancho,
            Consumer<ComboBox<OpcionConId>> cargador) {
        TableColumn<T, String> col = new TableColumn<>(titulo);
        col.setCellValueFactory(c -> propiedad.apply(c.getValue()));
        col.setPrefWidth(ancho);
        col.setCellFactory(c -> new TableCell<>() {
            private final ComboBox<OpcionConId> combo = new ComboBox<>();
            private boolean cargado;
            @Override
            protected void updateItem(String idActual, boolean vacio) {
                super.updateItem(idActual, vacio);
                // An empty cell shows nothing but keeps its combo and loaded state for when it is
                // reused.
                if (vacio) { setGraphic(null); return; }
                if (!cargado) {
                    combo.setEditable(true);
                    instalarConversorSeguro(combo);
                    // The loader runs once per cell instance, not per row; reused cells keep the
                    // list they loaded first.
                    cargador.accept(combo);
                    combo.valueProperty().addListener((obs, anterior, actual) -> {
                        // A null value is never written back, so clearing the combo leaves the
                        // row's previous id in place.
                        if (actual != null) propiedad.apply(getTableRow().getItem()).set(actual.id());
                    });
                    cargado = true;
                }
                if (idActual != null && !idActual.isBlank()) {
                    // If the row's id is not among the loaded items, the combo keeps whatever it
                    // showed before, possibly a value from another row.
                    combo.getItems().stream().filter(o -> idActual.equals(o.id()))
                            .findFirst().ifPresent(combo.getSelectionModel()::select);
                } else if (combo.getValue() != null) {
                    // Clearing an empty row's value fires the value listener with null, which is
                    // ignored, so the row is not changed.
                    combo.setValue(null);
                }
                setGraphic(combo);
            }
        });
        tabla.getColumns().add(col);
    }

    /**
     * Igual que {@link #agregarColumnaCombo} pero con búsqueda mientras se
     * escribe: en vez de una lista precargada, recibe un {@code buscador} que
     * repuebla el combo según el texto tecleado.
     *
     * @param buscador recibe el ComboBox a repoblar y el texto tecleado hasta
     *                 ahora (vacío en la carga inicial).
     */
    protected <T> void agregarColumnaComboBuscable(TableView<T> tabla, String titulo,
            Function<T, StringProperty> propiedad, double ancho,
            BiConsumer<ComboBox<OpcionConId>, String> buscador) {
        TableColumn<T, String> col = new TableColumn<>(titulo);
        col.setCellValueFactory(c -> propiedad.apply(c.getValue()));
        col.setPrefWidth(ancho);
        col.setCellFactory(c -> new TableCell<>() {
            private final ComboBox<OpcionConId> combo = new ComboBox<>();
            private boolean cargado;
            @Override
            protected void updateItem(String idActual, boolean vacio) {
                super.updateItem(idActual, vacio);
                if (vacio) { setGraphic(null); return; }
                if (!cargado) {
                    combo.setEditable(true);
                    instalarConversorSeguro(combo);
                    // Carga inicial (búsqueda vacía) para que no quede en blanco
                    // antes de que se teclee nada.
                    buscador.accept(combo, "");
                    combo.getEditor().textProperty().addListener((obs, anterior, actual) -> {
                        if (actual == null || !combo.isFocused()) return;
                        // Como en construirComboProducto: si el editor muestra la
                        // etiqueta del valor ya elegido no se vuelve a buscar.
                        if (combo.getValue() != null && actual.equals(combo.getValue().etiqueta())) return;
                        buscador.accept(combo, actual);
                    });
                    combo.valueProperty().addListener((obs, anterior, actual) -> {
                        // Like the non-searchable column, only non-null choices are written to the
                        // row.
                        if (actual != null) propiedad.apply(getTableRow().getItem()).set(actual.id());
                    });
                    cargado = true;
                }
                if (idActual != null && !idActual.isBlank()) {
                    // The stored id is matched only against the items of the latest search, so
                    // after a narrow search a different row's id may not be found.
                    combo.getItems().stream().filter(o -> idActual.equals(o.id()))
                            .findFirst().ifPresent(combo.getSelectionModel()::select);
                } else if (combo.getValue() != null) {
                    combo.setValue(null);
                }
                setGraphic(combo);
            }
        });
        tabla.getColumns().add(col);
    }

    /** Selector de caja filtrado a las de la entidad activa (mismo patrón que {@code construirComboCuentaBancaria}). */
    protected ComboBox<OpcionConId> construirComboCaja() {
        ComboBox<OpcionConId> combo = new ComboBox<>();
        combo.setPromptText("Caja");
        String entidadId = Contexto.entidadIdActual();
        // Without an active entity an empty combo is returned with no error.
        if (entidadId == null || entidadId.isBlank()) return combo;
        try {
            for (JsonNode c : api().get("/api/cajas?entidadId=" + entidadId)) {
                // Each option is labeled "codigo — nombre" so the user can choose by code or by
                // name.
                combo.getItems().add(new OpcionConId(c.get("id").asText(),
                        c.get("codigo").asText() + " — " + c.get("nombre").asText()));
            }
        } catch (RuntimeException ex) {
            // On an API error the combo is still returned, holding whatever items were added
            // before the failure.
            mostrarError(ex.getMessage());
        }
        return combo;
    }

    /**
     * Selector de cuentas bancarias filtrado por la entidad activa: se elige
     * por código de banco, número de cuenta y moneda.
     */
    protected ComboBox<OpcionConId> construirComboCuentaBancaria() {
        ComboBox<OpcionConId> combo = new ComboBox<>();
        combo.setPromptText("Cuenta bancaria");
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) return combo;
        try {
            for (JsonNode c : api().get("/api/cuentas-bancarias/detalle?entidadId=" + entidadId)) {
                // The label joins bank code, account number and currency, for example "BCP 123456
                // (PEN)".
                combo.getItems().add(new OpcionConId(c.get("id").asText(),
                        c.get("bancoCodigo").asText() + " " + c.get("numeroCuenta").asText()
                        + " (" + c.get("moneda").asText() + ")"));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
        return combo;
    }
}
