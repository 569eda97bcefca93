/*
 * Desktop accounting screen for the entity held in Contexto, organized as five fixed tabs: journal
 * voucher capture, trial balance, financial statements, period and year closing, and partners with
 * profit distribution. Every operation builds a map or query string and calls the REST API through
 * api(); any RuntimeException is caught and shown with mostrarError. State is shared through
 * fields. The account maps are filled once while the capture tab is built, and the year and period
 * combos created there supply the ids used by every other tab and by the Proceso menu. The id of
 * the voucher being worked on lives only in the idComprobante label text as "Comprobante: <id>":
 * saving a draft or applying a pattern writes it, and posting or deleting a draft reads it back.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Pantalla de escritorio del subsistema de contabilidad.
 *
 * <p>No contiene logica de negocio: cada operacion arma el cuerpo JSON y
 * delega en la API REST a traves de {@link com.garrirex.sabal.desktop.ApiClient},
 * cargando el catalogo de cuentas, ejercicios y periodos desde el servidor.</p>
 *
 * <p>La cuenta capturada en una linea se toma del catalogo de la entidad
 * (cargado en {@link #cargarCuentas()}) por su etiqueta {@code "codigo —
 * nombre"}. Una linea con importes cuya etiqueta no corresponde a ninguna
 * cuenta del catalogo impide guardar el borrador.</p>
 */
public final class PantallaContabilidad extends SubsistemaBaseController {

    /** Linea editable de la tabla de cuadre de un comprobante nuevo. */
    public static final class LineaEditable {
        /**
         * Amounts are kept as raw text, not numbers, so a cell can hold anything the user types.
         * numeroOZero turns that text into a value only when totals are computed or a draft is
         * saved, and unparseable text counts as zero there.
         */
        final StringProperty cuentaEtiqueta = new SimpleStringProperty("");
        final StringProperty debito = new SimpleStringProperty("0.00");
        final StringProperty credito = new SimpleStringProperty("0.00");
    }

    /**
     * Backs the capture table directly. Adding or removing lines fires the list listener that
     * recomputes totals, but edits inside a line's properties do not fire it, because the list is
     * created without an extractor.
     */
    private final ObservableList<LineaEditable> lineas = FXCollections.observableArrayList();

    // Catalogo de cuentas de la entidad (etiqueta -> id), cargado de
    // /api/cuentas al entrar.
    private final Map<String, String> cuentaIdPorEtiqueta = new HashMap<>();
    // Inverso (id -> etiqueta), para la funcion Buscar, donde la API solo
    // devuelve cuentaId pero conviene mostrar el nombre legible.
    private final Map<String, String> etiquetaPorCuentaId = new HashMap<>();

    /**
     * Created in construirCaptura and read by the balance, statements, closing, distribution and
     * pattern actions through idSeleccionado, so all of them work on the year and period chosen on
     * the capture tab.
     */
    private ComboBox<OpcionConId> comboEjercicio;
    private ComboBox<OpcionConId> comboPeriodo;
    /**
     * Recomputed by actualizarTotales and restyled when debits and credits differ.
     */
    private Label etiquetaTotales;
    private TextField concepto;
    private DatePicker fecha;
    /**
     * Acts as the holder of the current voucher id. Its text either is empty or starts with
     * "Comprobante: ", and asentarComprobante and eliminarBorrador parse the id back out of that
     * text.
     */
    private Label idComprobante;
    // Botones capturados para que el menu "Proceso" (menuProceso()) reutilice la
    // misma accion en vez de duplicar la llamada a la API.
    private Button guardarBorrador;
    /**
     * Also kept in fields so menuProceso can fire them. The menu therefore works only after the
     * tabs that create these buttons have been built.
     */
    private Button asentar;
    private Button cerrarPeriodo;
    private Button cerrarEjercicio;

    // Pestana "Socios y utilidades": altas de socio y distribucion.
    private TextField nombreSocio;
    /**
     * These fields are assigned in construirSociosYUtilidades; the distribution button is also
     * fired from the Proceso menu.
     */
    private TextField nitSocio;
    private TextField porcentajeSocio;
    private Label resultadoSocio;
    private Button crearSocio;
    private Button verSocios;
    private TextField montoADistribuir;
    private Label resultadoDistribucion;
    private Button distribuirUtilidades;

    /**
     * Builds all tabs before publishing the context bar values, which are the entity name and user
     * from Contexto with the two middle arguments left empty.
     */
    public PantallaContabilidad(ApiClient api) {
        super(api);
        // Building the content loads the account, year and period catalogs as a side effect, so
        // the first API calls happen here in the constructor.
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "",
                "", Contexto.INSTANCIA.usuarioProperty().get());
    }

    private VBox construirContenido() {
        TabPane pestanas = new TabPane();
        // The arguments are evaluated left to right, so construirCaptura runs first; that call
        // fills the account maps and creates the year and period combos before the other tabs are
        // built.
        pestanas.getTabs().addAll(
                new Tab("Captura de comprobante", construirCaptura()),
                new Tab("Balance de comprobación", construirBalance()),
                new Tab("Estados financieros", construirEstados()),
                new Tab("Cierre", construirCierre()),
                new Tab("Socios y utilidades", construirSociosYUtilidades()));
        // Every tab is made non-closable so none of the shared widgets can be removed from the
        // screen.
        pestanas.getTabs().forEach(t -> t.setClosable(false));
        return new VBox(pestanas);
    }

    // 1. Captura de diarios con cuadre en tiempo real.
    private VBox construirCaptura() {
        // Se carga el catalogo de la entidad ANTES de armar la tabla de lineas:
        // la columna "Cuenta" es un ComboBox cuyas opciones se toman de este mapa
        // al crearse cada celda.
        cargarCuentas();

        // The period listener is attached before cargarEjercicios runs, so the automatic first
        // selection made during loading is already published to Contexto.
        comboEjercicio = new ComboBox<>();
        comboPeriodo = new ComboBox<>();
        // El período elegido aquí es el activo de la barra de contexto para las demás ventanas.
        comboPeriodo.valueProperty().addListener((o, anterior, periodo) -> {
            if (periodo != null) {
                // The year is published along with the period because a period only makes sense
                // inside its year. This relies on a year already being selected whenever a period
                // value is set, which is what cargarPeriodos guarantees by loading periods for the
                // current year.
                Contexto.INSTANCIA.establecerEjercicio(idSeleccionado(comboEjercicio),
                        comboEjercicio.getValue().etiqueta());
                Contexto.INSTANCIA.establecerPeriodo(periodo.id(), periodo.etiqueta());
            }
        });
        cargarEjercicios();
        // This handler is attached only after the initial load, so for the first year
        // cargarEjercicios calls cargarPeriodos itself; afterwards each change of year reloads the
        // period list.
        comboEjercicio.setOnAction(e -> cargarPeriodos());

        concepto = new TextField();
        concepto.setPromptText("Concepto del comprobante");
        // The date picker defaults to today; its value is sent as ISO text by the save and pattern
        // actions.
        fecha = new DatePicker(LocalDate.now());

        TableView<LineaEditable> tabla = construirTablaLineas();

        Button agregarLinea = new Button("+ Línea");
        // New lines start with an empty account and "0.00" on both sides, so guardarBorrador skips
        // them until an account or an amount is entered.
        agregarLinea.setOnAction(e -> lineas.add(new LineaEditable()));
        Button quitarLinea = new Button("- Línea");
        // Only the selected line is removed. With no selection the click does nothing, and the
        // list listener refreshes the totals after a removal.
        quitarLinea.setOnAction(e -> {
            LineaEditable seleccion = tabla.getSelectionModel().getSelectedItem();
            if (seleccion != null) {
                lineas.remove(seleccion);
            }
        });

        etiquetaTotales = new Label("Débito: 0.00   Crédito: 0.00   Diferencia: 0.00");
        lineas.addListener((ListChangeListener<Object>) c -> actualizarTotales());

        idComprobante = new Label();
        guardarBorrador = new Button("Guardar borrador (F12)");
        // The button handlers receive the local widgets as arguments, while the same widgets are
        // also kept in fields so alNuevo and the pattern dialog can reach them.
        guardarBorrador.setOnAction(e -> guardarBorrador(concepto, fecha, idComprobante));
        asentar = new Button("Asentar (F9)");
        asentar.setOnAction(e -> asentarComprobante(idComprobante));
        Button eliminarBorrador = new Button("Eliminar borrador...");
        eliminarBorrador.setOnAction(e -> eliminarBorrador(idComprobante));
        // Generacion de un comprobante desde un asiento patron via la API REST.
        Button aplicarPatron = new Button("Aplicar patrón...");
        aplicarPatron.setOnAction(e -> mostrarDialogoPatron(concepto, fecha));
        // The shortcuts call fire on the buttons, so a key press runs exactly the same handler as
        // a click.
        registrarAtajo(KeyCombination.keyCombination("F12"), guardarBorrador::fire);
        registrarAtajo(KeyCombination.keyCombination("F9"), asentar::fire);

        HBox filaSuperior = new HBox(10,
                new Label("Ejercicio:"), comboEjercicio, new Label("Período:"), comboPeriodo,
                new Label("Fecha:"), fecha);
        HBox filaBotones = new HBox(10, agregarLinea, quitarLinea, aplicarPatron, guardarBorrador, asentar,
                eliminarBorrador);

        VBox contenedor = new VBox(10, filaSuperior, concepto, tabla, etiquetaTotales, filaBotones, idComprobante);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    // La cuenta debe elegirse del catalogo cargado de la API, no escribirse a
    // mano, asi que "Cuenta" es un ComboBox editable alimentado por
    // cuentaIdPorEtiqueta, que se carga de /api/cuentas en cargarCuentas().
    private TableView<LineaEditable> construirTablaLineas() {
        // The table edits the shared lineas list in place; there is no copy to keep in sync.
        TableView<LineaEditable> tabla = new TableView<>(lineas);
        tabla.setEditable(true);
        tabla.setPrefHeight(260);

        TableColumn<LineaEditable, String> colCuenta = new TableColumn<>("Cuenta");
        // The cell value is the line's own property, so the account combo and the save logic see
        // the same string.
        colCuenta.setCellValueFactory(c -> c.getValue().cuentaEtiqueta);
        colCuenta.setCellFactory(col -> crearCeldaComboCuenta());
        colCuenta.setPrefWidth(420);

        TableColumn<LineaEditable, String> colDebito = new TableColumn<>("Débito");
        colDebito.setCellValueFactory(c -> c.getValue().debito);
        // The Runnable is actualizarTotales because the list listener does not see changes to
        // amount properties; passing it to the cell gives edits a way to refresh the totals.
        colDebito.setCellFactory(col -> crearCeldaTexto(l -> l.debito, this::actualizarTotales));
        colDebito.setPrefWidth(100);

        TableColumn<LineaEditable, String> colCredito = new TableColumn<>("Crédito");
        colCredito.setCellValueFactory(c -> c.getValue().credito);
        colCredito.setCellFactory(col -> crearCeldaTexto(l -> l.credito, this::actualizarTotales));
        colCredito.setPrefWidth(100);

        tabla.getColumns().addAll(List.of(colCuenta, colDebito, colCredito));
        // Starts with two blank lines, the minimum for a debit and a credit; alNuevo restores the
        // same two lines.
        lineas.add(new LineaEditable());
        lineas.add(new LineaEditable());
        return tabla;
    }

    private TableCell<LineaEditable, String> crearCeldaComboCuenta() {
        // Each cell owns one ComboBox whose options are a copy of the catalog labels taken when
        // the cell is created. Accounts loaded later would not appear in cells that already exist.
        return new TableCell<>() {
            private final ComboBox<String> combo = new ComboBox<>(
                    FXCollections.observableArrayList(cuentaIdPorEtiqueta.keySet()));
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // An empty row shows no combo, so reused cells do not display a stale account.
                if (empty) {
                    setGraphic(null);
                    return;
                }
                // Cells are reused for different rows, so the value and the handler are reset on
                // every update rather than set once.
                combo.setValue(item);
                // The combo is editable, which lets the user type a label that is not in the
                // catalog; guardarBorrador then finds no id for it and refuses to save.
                combo.setEditable(true);
                // Writes the chosen or typed label back into the row's LineaEditable, which is the
                // only place guardarBorrador reads it from.
                combo.setOnAction(e -> ((LineaEditable) getTableRow().getItem()).cuentaEtiqueta.set(combo.getValue()));
                setGraphic(combo);
            }
        };
    }

    /**
     * Sums every line's amounts, updates the label and its style, and reports the plain-string
     * totals and the balance flag to mostrarTotalesCuadre. For example, debits 100.00 and 50.00
     * against one credit of 150.00 give "Diferencia: 0.00" and a balanced result.
     */
    private void actualizarTotales() {
        BigDecimal debito = BigDecimal.ZERO;
        BigDecimal credito = BigDecimal.ZERO;
        for (LineaEditable l : lineas) {
            debito = debito.add(numeroOZero(l.debito.get()));
            credito = credito.add(numeroOZero(l.credito.get()));
        }
        // compareTo is used instead of equals because equals also compares scale; with compareTo,
        // 150.0 and 150.00 count as balanced.
        boolean cuadra = debito.compareTo(credito) == 0;
        etiquetaTotales.setText("Débito: " + debito + "   Crédito: " + credito
                + "   Diferencia: " + debito.subtract(credito));
        // Any difference, in either direction, gets the highlighted style; a balanced voucher
        // clears it.
        etiquetaTotales.setStyle(cuadra ? "" : "-fx-text-fill: #c0392b; -fx-font-weight: bold;");
        mostrarTotalesCuadre(debito.toPlainString(), credito.toPlainString(), cuadra);
    }

    /**
     * Maps null, blank or malformed text such as "abc" to zero instead of throwing, so a bad cell
     * never stops the totals from updating.
     */
    private BigDecimal numeroOZero(String s) {
        try {
            return s == null || s.isBlank() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Converts the table into line DTOs and then posts a diario voucher for the selected year and
     * period. On success, the returned id becomes the screen's current voucher.
     */
    private void guardarBorrador(TextField concepto, DatePicker fecha, Label idComprobante) {
        try {
            List<Map<String, String>> lineasDto = new ArrayList<>();
            for (LineaEditable l : lineas) {
                BigDecimal debito = numeroOZero(l.debito.get());
                BigDecimal credito = numeroOZero(l.credito.get());
                String cuentaId = cuentaIdPorEtiqueta.get(l.cuentaEtiqueta.get());
                // No id means the label is empty or not in the catalog. A line whose account is
                // known but whose amounts are both zero is still sent.
                if (cuentaId == null) {
                    // Linea vacia (sin cuenta ni importes) se ignora; una linea con
                    // importes pero sin cuenta reconocida no puede guardarse.
                    if (debito.compareTo(BigDecimal.ZERO) == 0 && credito.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Stops at the first line that has amounts but an unknown account, so nothing
                    // is posted and the current voucher id stays unchanged.
                    mostrarError("La cuenta \"" + l.cuentaEtiqueta.get()
                            + "\" no existe. Selecciónela de la lista antes de guardar.");
                    return;
                }
                // Amounts go out as plain strings, for example "150.00" rather than scientific
                // notation, which is what toPlainString guarantees.
                lineasDto.add(Map.of(
                        "cuentaId", cuentaId,
                        "debito", debito.toPlainString(),
                        "credito", credito.toPlainString()));
            }

            // Map.of rejects null values, so a missing entity id or date ends in a
            // NullPointerException. That exception is caught below like any other
            // RuntimeException, while an empty combo yields "" from idSeleccionado and is still
            // sent.
            Map<String, Object> body = Map.of(
                    "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                    "ejercicioId", idSeleccionado(comboEjercicio),
                    "periodoId", idSeleccionado(comboPeriodo),
                    "fecha", fecha.getValue().toString(),
                    "tipo", "diario",
                    "concepto", concepto.getText(),
                    "origenModulo", "contabilidad",
                    "lineas", lineasDto);
            JsonNode resp = api().post("/api/comprobantes", body);
            // The prefix written here is the one asentarComprobante and eliminarBorrador strip to
            // recover the id.
            idComprobante.setText("Comprobante: " + resp.get("id").asText());
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    private void asentarComprobante(Label idComprobante) {
        String texto = idComprobante.getText();
        // The label is empty until a draft is saved or a pattern is applied, and after alNuevo or
        // the deletion of that draft; in all those cases posting is refused.
        if (!texto.startsWith("Comprobante: ")) {
            mostrarError("Primero guarde el borrador (F12).");
            return;
        }
        // For example, "Comprobante: 42" yields the id "42". The posting user is taken from
        // Contexto and the number returned by the server is shown.
        String id = texto.substring("Comprobante: ".length());
        try {
            JsonNode resp = api().post("/api/comprobantes/" + id + "/asentar",
                    Map.of("asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
            mostrarInfo("Comprobante asentado con el número " + resp.get("numero").asLong() + ".");
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    /**
     * Deja elegir uno de los borradores del período (el de esta pantalla ya elegido) y lo elimina;
     * un borrador que se deja atrás impide cerrar el período.
     */
    private void eliminarBorrador(Label idComprobante) {
        // A null return means no period is selected, and the method stops before any API call.
        String periodo = idSeleccionadoOError(comboPeriodo, "un período");
        if (periodo == null) {
            return;
        }
        try {
            // If no voucher is current, the label is empty and actual is "", which matches no
            // draft, so no option is preselected.
            String actual = idComprobante.getText().replace("Comprobante: ", "");
            ChoiceDialog<String> dialogo = new ChoiceDialog<>();
            for (JsonNode b : api().get("/api/periodos/" + periodo + "/borradores")) {
                // The id goes last, after a space, so it is read back from the chosen text.
                String opcion = b.get("fecha").asText() + " · " + b.get("concepto").asText() + " · " + b.get("id").asText();
                dialogo.getItems().add(opcion);
                // The screen's own draft, if it is in the list, is preselected so the common case
                // needs only a confirmation.
                if (b.get("id").asText().equals(actual)) {
                    dialogo.setSelectedItem(opcion);
                }
            }
            if (dialogo.getItems().isEmpty()) {
                mostrarInfo("No hay comprobantes en borrador en el período elegido.");
                return;
            }
            dialogo.setTitle("Eliminar borrador");
            dialogo.setHeaderText("Elija el borrador que ya no quiere; se elimina con sus líneas.");
            Optional<String> elegido = dialogo.showAndWait();
            if (elegido.isEmpty()) {
                return;
            }
            // The id is the text after the last space: "fecha · concepto · abc" gives "abc".
            // Spaces inside the concept do no harm because only the last one is used.
            String id = elegido.get().substring(elegido.get().lastIndexOf(' ') + 1);
            api().delete("/api/comprobantes/" + id);
            // The label is cleared only if the deleted draft was this screen's current voucher, so
            // F9 cannot try to post it afterwards.
            if (id.equals(actual)) {
                idComprobante.setText("");
            }
            mostrarInfo("Borrador eliminado.");
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    /**
     * Consulta los patrones (GET /api/patrones), deja elegir uno y un importe,
     * y delega en la API REST la generacion del comprobante desde el patron.
     */
    private void mostrarDialogoPatron(TextField concepto, DatePicker fecha) {
        try {
            // Each element of the response is read with asText as a pattern code, and the chosen
            // code is then placed into the apply URL.
            JsonNode patrones = api().get("/api/patrones");
            ChoiceDialog<String> dialogo = new ChoiceDialog<>();
            for (JsonNode p : patrones) {
                dialogo.getItems().add(p.asText());
            }
            dialogo.setTitle("Aplicar patrón");
            dialogo.setHeaderText("Elija un asiento patrón (2.2)");
            Optional<String> codigoOpt = dialogo.showAndWait();
            // Cancelling either dialog ends the flow without any API call.
            if (codigoOpt.isEmpty()) {
                return;
            }

            TextInputDialog dialogoMonto = new TextInputDialog("0.00");
            dialogoMonto.setHeaderText("Importe del patrón " + codigoOpt.get());
            Optional<String> montoOpt = dialogoMonto.showAndWait();
            if (montoOpt.isEmpty()) {
                return;
            }

            // The amount is sent exactly as typed, without parsing on this side; year and period
            // come from the capture combos.
            Map<String, String> body = Map.of(
                    "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                    "ejercicioId", idSeleccionado(comboEjercicio),
                    "periodoId", idSeleccionado(comboPeriodo),
                    "fecha", fecha.getValue().toString(),
                    "monto", montoOpt.get(),
                    "origenModulo", "contabilidad");
            // The line table is not filled in; the generated draft becomes this screen's voucher
            // (its id shown below the buttons), so Asentar (F9) posts it.
            JsonNode resp = api().post("/api/patrones/" + codigoOpt.get() + "/aplicar", body);
            // Replaces any previous current voucher; the line table and totals are left as they
            // were.
            idComprobante.setText("Comprobante: " + resp.get("id").asText());
            mostrarInfo("Patrón aplicado. El borrador generado se asienta con Asentar (F9).");
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    // 2. Balance de comprobacion.
    @SuppressWarnings("unchecked")
    private VBox construirBalance() {
        // Rows are immutable Map.of instances keyed by the same names passed to
        // agregarColumnaTexto.
        TableView<Map<String, String>> tabla = new TableView<>();
        agregarColumnaTexto(tabla, "Código", "codigo", 100);
        agregarColumnaTexto(tabla, "Nombre", "nombre", 300);
        agregarColumnaTexto(tabla, "Naturaleza", "naturaleza", 100);
        agregarColumnaTexto(tabla, "Total débito", "totalDebito", 110);
        agregarColumnaTexto(tabla, "Total crédito", "totalCredito", 110);
        agregarColumnaTexto(tabla, "Saldo", "saldo", 110);

        Button cargar = new Button("Calcular balance (F5)");
        cargar.setOnAction(e -> {
            try {
                // The balance is requested per entity and year only; the selected period is not
                // part of the query.
                JsonNode resp = api().get("/api/balance?entidadId=" + Contexto.INSTANCIA.entidadIdProperty().get()
                        + "&ejercicioId=" + idSeleccionado(comboEjercicio));
                // Old rows are cleared only after the GET succeeds, so a failed request leaves the
                // previous balance on screen.
                tabla.getItems().clear();
                for (JsonNode n : resp) {
                    tabla.getItems().add(Map.of(
                            "codigo", n.get("codigo").asText(),
                            "nombre", n.get("nombre").asText(),
                            "naturaleza", n.get("naturaleza").asText(),
                            "totalDebito", n.get("totalDebito").asText(),
                            "totalCredito", n.get("totalCredito").asText(),
                            "saldo", n.get("saldo").asText()));
                }
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        VBox contenedor = new VBox(10, cargar, tabla);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    // 3. Estados financieros.
    @SuppressWarnings("unchecked")
    private VBox construirEstados() {
        TableView<Map<String, String>> tabla = new TableView<>();
        agregarColumnaTexto(tabla, "Línea", "etiqueta", 380);
        agregarColumnaTexto(tabla, "Valor", "valor", 140);
        Label cuadraLabel = new Label();

        Button verSituacion = new Button("Estado de Situación");
        Button verResultado = new Button("Estado de Resultado");
        verSituacion.setOnAction(e -> cargarEstado(tabla, cuadraLabel, "estado-situacion"));
        verResultado.setOnAction(e -> cargarEstado(tabla, cuadraLabel, "estado-resultado"));

        VBox contenedor = new VBox(10, new HBox(10, verSituacion, verResultado), cuadraLabel, tabla);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    @SuppressWarnings("unchecked")
    private void cargarEstado(TableView<Map<String, String>> tabla, Label cuadraLabel, String recurso) {
        try {
            JsonNode resp = api().get("/api/reportes/" + recurso
                    + "?entidadId=" + Contexto.INSTANCIA.entidadIdProperty().get()
                    + "&ejercicioId=" + idSeleccionado(comboEjercicio));
            tabla.getItems().clear();
            for (JsonNode linea : resp.get("lineas")) {
                // A missing or JSON-null valor shows as a blank cell instead of the text "null".
                String valor = linea.has("valor") && !linea.get("valor").isNull() ? linea.get("valor").asText() : "";
                // Indents four spaces per level below 1: nivel 1 gets none and nivel 3 gets eight.
                // A missing nivel reads as 0 through path and asInt, which max clamps to no
                // indent.
                String sangria = "    ".repeat(Math.max(0, linea.path("nivel").asInt() - 1));
                tabla.getItems().add(Map.of("etiqueta", sangria + linea.get("etiqueta").asText(), "valor", valor));
            }
            // When the response has no cuadra flag, the label is cleared so a result from the
            // other report does not linger.
            if (resp.hasNonNull("cuadra")) {
                boolean cuadra = resp.get("cuadra").asBoolean();
                cuadraLabel.setText(cuadra ? "Cuadra correctamente." : "No cuadra — revise los comprobantes asentados.");
                cuadraLabel.setStyle(cuadra ? "-fx-text-fill: #1f5c4a;" : "-fx-text-fill: #c0392b; -fx-font-weight: bold;");
            } else {
                cuadraLabel.setText("");
            }
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    // 4. Cierre mensual/anual.
    private VBox construirCierre() {
        cerrarPeriodo = new Button("Cerrar período seleccionado");
        cerrarPeriodo.setOnAction(e -> {
            try {
                // Closes the period chosen on the capture tab, recording the current user from
                // Contexto as the one who closed it.
                api().post("/api/periodos/" + idSeleccionado(comboPeriodo) + "/cerrar",
                        Map.of("cerradoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                mostrarInfo("Período cerrado.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        TextField motivoReapertura = new TextField();
        motivoReapertura.setPromptText("Motivo obligatorio de la reapertura");
        Button reabrirPeriodo = new Button("Reabrir período seleccionado");
        reabrirPeriodo.setOnAction(e -> {
            try {
                // The reason is sent as typed, empty included, together with the current user.
                api().post("/api/periodos/" + idSeleccionado(comboPeriodo) + "/reabrir",
                        Map.of("motivo", motivoReapertura.getText(),
                                "reabiertoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                mostrarInfo("Período reabierto.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        cerrarEjercicio = new Button("Cerrar ejercicio");
        cerrarEjercicio.setOnAction(e -> {
            try {
                // The period selected on the capture tab is sent as the closing period of the
                // year, and the returned net result is shown as text.
                JsonNode resp = api().post("/api/ejercicios/" + idSeleccionado(comboEjercicio) + "/cerrar",
                        Map.of("periodoDeCierreId", idSeleccionado(comboPeriodo),
                                "cerradoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                mostrarInfo("Ejercicio cerrado. Resultado neto: " + resp.get("resultadoNeto").asText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        VBox contenedor = new VBox(14,
                new Label("Cierre mensual (2.6): usa el período elegido arriba en \"Captura de comprobante\"."),
                cerrarPeriodo,
                new HBox(10, motivoReapertura, reabrirPeriodo),
                new Label("Cierre de ejercicio (2.6): cancela nominales contra 999 y traslada el resultado. "
                        + "Usa como período de cierre el elegido arriba en \"Captura de comprobante\" (normalmente diciembre)."),
                cerrarEjercicio);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    @Override
    protected void alNuevo() {
        // Resets the capture tab to the same state construirTablaLineas leaves: two blank lines,
        // empty concept, today's date and no current voucher. The year and period selections are
        // kept.
        lineas.clear();
        lineas.add(new LineaEditable());
        lineas.add(new LineaEditable());
        concepto.clear();
        fecha.setValue(LocalDate.now());
        idComprobante.setText("");
        actualizarTotales();
        concepto.requestFocus();
    }

    @Override
    protected void alBuscar() {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar comprobante");
        dialogo.setContentText("Id del comprobante:");
        Optional<String> idOpt = dialogo.showAndWait();
        if (idOpt.isEmpty() || idOpt.get().isBlank()) {
            return;
        }
        try {
            JsonNode comp = api().get("/api/comprobantes/" + idOpt.get());
            JsonNode lineasResp = api().get("/api/comprobantes/" + idOpt.get() + "/lineas");
            StringBuilder texto = new StringBuilder();
            texto.append("Estado: ").append(comp.get("estado").asText());
            // The number is shown only when the response carries a non-null one.
            if (comp.hasNonNull("numero")) {
                texto.append("   Número: ").append(comp.get("numero").asLong());
            }
            texto.append("\nFecha: ").append(comp.get("fecha").asText());
            texto.append("\nConcepto: ").append(comp.get("concepto").asText());
            texto.append("\n\nLíneas:");
            for (JsonNode l : lineasResp) {
                String cuentaId = l.get("cuentaId").asText();
                // Account ids are turned back into "codigo — nombre" labels through the inverse
                // map, and the raw id is shown when the account is not in the loaded catalog.
                String cuentaMostrar = etiquetaPorCuentaId.getOrDefault(cuentaId, cuentaId);
                texto.append("\n  ").append(l.get("linea").asInt())
                        .append(") cuenta ").append(cuentaMostrar)
                        .append("   débito ").append(l.get("debito").asText())
                        .append("   crédito ").append(l.get("credito").asText());
            }
            mostrarInfo(texto.toString());
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");

        MenuItem guardar = new MenuItem("Guardar borrador (F12)");
        guardar.setOnAction(e -> guardarBorrador.fire());

        MenuItem asentarItem = new MenuItem("Asentar comprobante (F9)");
        asentarItem.setOnAction(e -> asentar.fire());

        MenuItem cerrarPeriodoItem = new MenuItem("Cerrar período");
        cerrarPeriodoItem.setOnAction(e -> cerrarPeriodo.fire());

        MenuItem cerrarEjercicioItem = new MenuItem("Cerrar ejercicio");
        cerrarEjercicioItem.setOnAction(e -> cerrarEjercicio.fire());

        MenuItem distribuirItem = new MenuItem("Distribuir utilidades a socios");
        distribuirItem.setOnAction(e -> distribuirUtilidades.fire());

        menu.getItems().addAll(guardar, asentarItem, new SeparatorMenuItem(),
                cerrarPeriodoItem, cerrarEjercicioItem, new SeparatorMenuItem(), distribuirItem);
        return menu;
    }

    /**
     * Pestana "Socios y utilidades": dos secciones, el alta y consulta de socios
     * de la entidad y la distribucion de utilidades del ejercicio seleccionado.
     */
    private VBox construirSociosYUtilidades() {
        nombreSocio = new TextField();
        nitSocio = new TextField();
        porcentajeSocio = new TextField();
        porcentajeSocio.setPromptText("% de participación, p.ej. 50.00");
        resultadoSocio = new Label();
        crearSocio = new Button("Registrar socio");
        // The percentage is parsed with new BigDecimal. Blank or malformed text such as "50%"
        // throws NumberFormatException, which is caught and shown, and nothing is posted.
        crearSocio.setOnAction(e -> {
            try {
                api().post("/api/socios", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "nombre", nombreSocio.getText(),
                        "nit", nitSocio.getText() == null ? "" : nitSocio.getText(),
                        "porcentajeParticipacion", new BigDecimal(porcentajeSocio.getText())));
                resultadoSocio.setText("Socio registrado: " + nombreSocio.getText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        verSocios = new Button("Ver socios");
        verSocios.setOnAction(e -> {
            try {
                JsonNode socios = api().get("/api/socios?entidadId="
                        + Contexto.INSTANCIA.entidadIdProperty().get());
                // An empty array is reported with a message instead of a list that only shows a
                // sum of 0.
                if (!socios.elements().hasNext()) {
                    mostrarInfo("Esta entidad no tiene socios registrados.");
                    return;
                }
                StringBuilder texto = new StringBuilder("Socios:\n");
                BigDecimal suma = BigDecimal.ZERO;
                for (JsonNode s : socios) {
                    texto.append("\n").append(s.get("nombre").asText()).append(" — ")
                            .append(s.get("porcentajeParticipacion").asText()).append("%");
                    // Adds up the percentages so the user can check them against the 100%
                    // requirement stated on the tab; for example, 60.00 and 40.00 give "Suma:
                    // 100.00%".
                    suma = suma.add(new BigDecimal(s.get("porcentajeParticipacion").asText()));
                }
                texto.append("\n\nSuma: ").append(suma).append("%");
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridSocios = new GridPane();
        gridSocios.setHgap(10);
        gridSocios.setVgap(8);
        gridSocios.addRow(0, new Label("Nombre:"), nombreSocio, new Label("NIT:"), nitSocio);
        gridSocios.addRow(1, new Label("% participación:"), porcentajeSocio, crearSocio, verSocios);
        gridSocios.addRow(2, resultadoSocio);

        montoADistribuir = new TextField();
        resultadoDistribucion = new Label();
        resultadoDistribucion.setWrapText(true);
        distribuirUtilidades = new Button("Distribuir utilidades");
        distribuirUtilidades.setOnAction(e -> {
            try {
                // The amount is sent as raw text and the date is always today, regardless of the
                // capture tab's date picker, while year and period come from the capture combos.
                JsonNode resp = api().post("/api/distribuciones-utilidad", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "ejercicioId", idSeleccionado(comboEjercicio),
                        "montoADistribuir", montoADistribuir.getText(),
                        "fecha", LocalDate.now().toString(),
                        "periodoId", idSeleccionado(comboPeriodo),
                        "decididoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoDistribucion.setText("Utilidades distribuidas. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridDistribucion = new GridPane();
        gridDistribucion.setHgap(10);
        gridDistribucion.setVgap(8);
        gridDistribucion.addRow(0, new Label("Monto a distribuir:"), montoADistribuir, distribuirUtilidades);
        gridDistribucion.addRow(1, resultadoDistribucion);

        VBox contenedor = new VBox(16,
                new Label("Socios (los porcentajes deben sumar 100% antes de distribuir)"),
                gridSocios,
                new Separator(),
                new Label("Distribución de utilidades (debita 630-634 Utilidades Retenidas, "
                        + "acredita 417 Dividendos y Participaciones por Pagar)"),
                gridDistribucion);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    // ---- Carga de catalogos desde la API ----

    private void cargarCuentas() {
        try {
            JsonNode cuentas = api().get("/api/cuentas?entidadId="
                    + Contexto.INSTANCIA.entidadIdProperty().get());
            for (JsonNode c : cuentas) {
                String etiqueta = c.get("codigo").asText() + " — " + c.get("nombre").asText();
                cuentaIdPorEtiqueta.put(etiqueta, c.get("id").asText());
                etiquetaPorCuentaId.put(c.get("id").asText(), etiqueta);
            }
        } catch (RuntimeException e) {
            mostrarError("No se pudieron cargar las cuentas: " + e.getMessage());
        }
    }

    /**
     * Years are shown by their anio field. The first one is selected and its periods are loaded
     * right away, and an empty list leaves both combos without a value.
     */
    private void cargarEjercicios() {
        try {
            JsonNode ejercicios = api().get("/api/ejercicios?entidadId="
                    + Contexto.INSTANCIA.entidadIdProperty().get());
            comboEjercicio.getItems().clear();
            for (JsonNode ej : ejercicios) {
                comboEjercicio.getItems().add(new OpcionConId(ej.get("id").asText(), ej.get("anio").asText()));
            }
            if (!comboEjercicio.getItems().isEmpty()) {
                comboEjercicio.setValue(comboEjercicio.getItems().get(0));
                cargarPeriodos();
            }
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    private void cargarPeriodos() {
        try {
            // Items are cleared before the GET, so a failed request leaves the period combo empty
            // rather than showing periods of the previous year.
            comboPeriodo.getItems().clear();
            JsonNode periodos = api().get("/api/periodos?ejercicioId=" + idSeleccionado(comboEjercicio));
            for (JsonNode p : periodos) {
                // Each period is labeled "Mes " plus its mes field, and the first one is selected,
                // which triggers the listener that publishes it to Contexto.
                comboPeriodo.getItems().add(new OpcionConId(p.get("id").asText(), "Mes " + p.get("mes").asText()));
            }
            if (!comboPeriodo.getItems().isEmpty()) {
                comboPeriodo.setValue(comboPeriodo.getItems().get(0));
            }
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    private String idSeleccionado(ComboBox<OpcionConId> combo) {
        // Returns "" instead of null when nothing is selected, so the value can go into Map.of
        // bodies and URLs without a NullPointerException.
        return combo.getValue() == null ? "" : combo.getValue().id();
    }

    @SuppressWarnings("unchecked")
    private void agregarColumnaTexto(TableView<Map<String, String>> tabla, String titulo, String clave, double ancho) {
        TableColumn<Map<String, String>, String> col = new TableColumn<>(titulo);
        // A missing key shows as an empty cell; the property wraps the current value and is not
        // updated later.
        col.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getOrDefault(clave, "")));
        col.setPrefWidth(ancho);
        tabla.getColumns().add(col);
    }
}
