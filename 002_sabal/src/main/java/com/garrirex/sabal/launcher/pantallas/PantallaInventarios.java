/*
 * Builds the inventory screen as three tabs whose buttons call the REST API through api():
 * creating almacenes and productos, posting entradas, salidas and physical counts, and reading
 * existencias, kardex and idle products. Each handler reads the entity (and, for counts,
 * ejercicio, periodo and user) from the Contexto singleton when clicked. It then checks the combo
 * selections, posts or gets a Map body and shows the reply in a label or an info dialog. Any
 * RuntimeException on that path ends in mostrarError. The base-class hooks alNuevo, alBuscar and
 * menuProceso reach controls that the tab builders store in fields during construction.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Inventarios: almacenes y productos, entradas y salidas, conteo fisico,
 * existencias por almacen, kardex y productos ociosos.
 */
public final class PantallaInventarios extends SubsistemaBaseController {

    public PantallaInventarios(ApiClient api) {
        super(api);
        // The three builders run here, in tab order, and they fill the fields that alNuevo,
        // alBuscar and menuProceso later use.
        TabPane pestanas = new TabPane();
        pestanas.getTabs().addAll(
                new Tab("Almacenes y productos", construirAltas()),
                new Tab("Entradas / Salidas", construirMovimientos()),
                new Tab("Conteo y reportes", construirConteoYReportes()));
        // Without this a tab could be closed, while menuProceso and alBuscar would still fire
        // buttons that live on it.
        pestanas.getTabs().forEach(t -> t.setClosable(false));
        establecerContenido(new VBox(pestanas));
        // The entity name and user are read once, at construction, so this call does not follow
        // later changes to those properties.
        establecerContexto(
                Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    /**
     * Instala sobre el campo un buscador de cuentas del clasificador de la
     * entidad actual, filtrando por codigo o nombre; cada resultado se
     * muestra como "codigo — nombre" y aporta el codigo.
     */
    private void instalarBuscadorDeCuentas(TextField campo) {
        // The lambda gets the typed text and returns pairs of {value, display}; per the Javadoc,
        // the first element is what ends up in the field.
        instalarBuscador(campo, texto -> {
            String entidadId = Contexto.entidadIdActual();
            // With no entity selected the search yields nothing and no request is sent.
            if (entidadId == null || entidadId.isBlank()) {
                return List.of();
            }
            List<String[]> resultado = new ArrayList<>();
            // Each call fetches the entity's full account list again and filters it here, not on
            // the server.
            for (JsonNode c : api().get("/api/clasificador/cuentas?entidadId=" + entidadId)) {
                String codigo = c.get("codigo").asText();
                String nombreCuenta = c.get("nombre").asText();
                // Matching is case-insensitive on either code or name; typing "merc" matches an
                // account named "Mercancías", and empty text matches every account because
                // contains("") is true.
                if (codigo.toLowerCase().contains(texto.toLowerCase())
                        || nombreCuenta.toLowerCase().contains(texto.toLowerCase())) {
                    resultado.add(new String[]{codigo, codigo + " — " + nombreCuenta});
                }
            }
            return resultado;
        });
    }

    /**
     * Combo filtrable con las unidades de medida del catalogo, en formato
     * "codigo — nombre". El id de cada opcion es el codigo (e.g. "U"); la
     * preseleccion por defecto es "U".
     */
    private ComboBox<OpcionConId> construirComboUnidadMedida() {
        ComboBox<OpcionConId> combo = new ComboBox<>();
        combo.setPromptText("Unidad de medida — escriba para buscar");
        try {
            List<OpcionConId> opciones = new ArrayList<>();
            // The catalog is loaded once, when the combo is built; units added later are not seen
            // until the screen is rebuilt.
            for (JsonNode u : api().get("/api/unidades-medida")) {
                opciones.add(new OpcionConId(
                        u.get("codigo").asText(),
                        u.get("codigo").asText() + " — " + u.get("nombre").asText()));
            }
            instalarComboFiltrableConId(combo, opciones);
            // Preseleccion por defecto: "U" (unidad).
            opciones.stream().filter(o -> "U".equals(o.id())).findFirst()
                    .ifPresent(combo.getSelectionModel()::select);
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
        return combo;
    }

    private javafx.scene.layout.GridPane construirAltas() {
        nombreAlmacen = new TextField();
        estadoAlmacen = new Label();
        crearAlmacen = new Button("Crear almacén");
        // Creates an almacén for the current entity with an empty responsable and keeps the
        // returned id.
        crearAlmacen.setOnAction(e -> {
            try {
                // Map.of rejects null values, so a missing entity id throws NullPointerException,
                // which the catch below turns into an error message.
                var resp = api().post("/api/almacenes", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "nombre", nombreAlmacen.getText(), "responsable", ""));
                almacenIdActual = resp.get("id").asText();
                estadoAlmacen.setText("Almacén creado: " + nombreAlmacen.getText());
                // Fields are cleared only after a successful post; on failure the typed name stays
                // for correction.
                nombreAlmacen.clear();
                nombreAlmacen.requestFocus();
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        codigoProducto = new TextField();
        descripcionProducto = new TextField();
        unidadMedida = construirComboUnidadMedida();
        cuentaInventarioCodigo = new TextField();
        cuentaInventarioCodigo.setPromptText("código del nomenclador (p.ej. 189 Mercancías)");
        // The account field gets the same code-or-name search used for the count's investigation
        // account.
        instalarBuscadorDeCuentas(cuentaInventarioCodigo);
        estadoProducto = new Label();
        crearProducto = new Button("Crear producto");
        crearProducto.setOnAction(e -> {
            try {
                // Checked first because getValue().id() below would throw on an empty selection.
                if (unidadMedida.getValue() == null) {
                    mostrarError("Elija una unidad de medida.");
                    return;
                }
                var resp = api().post("/api/productos", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "codigo", codigoProducto.getText(),
                        "descripcion", descripcionProducto.getText(),
                        "unidadMedida", unidadMedida.getValue().id(),
                        "cuentaInventarioCodigo", cuentaInventarioCodigo.getText()));
                // The returned id is kept in productoIdActual, which alNuevo resets to null.
                productoIdActual = resp.get("id").asText();
                estadoProducto.setText("Producto creado: " + codigoProducto.getText()
                        + " — " + descripcionProducto.getText());
                // Code and description are cleared, but unit and inventory account stay set, so
                // several products of the same kind can be entered in a row.
                codigoProducto.clear();
                descripcionProducto.clear();
                codigoProducto.requestFocus();
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // addRow with fila++ puts each call on the next row; with that counter, rows can be
        // inserted or removed without renumbering.
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        int fila = 0;
        grid.addRow(fila++, new Label("Nombre del almacén:"), nombreAlmacen, crearAlmacen, estadoAlmacen);
        grid.addRow(fila++, new Separator());
        grid.addRow(fila++, new Label("Código de producto:"), codigoProducto);
        grid.addRow(fila++, new Label("Descripción:"), descripcionProducto);
        grid.addRow(fila++, new Label("Unidad de medida:"), unidadMedida);
        grid.addRow(fila++, new Label("Cuenta de inventario (código — escriba para buscar):"),
                cuentaInventarioCodigo);
        grid.addRow(fila++, crearProducto, estadoProducto);
        return grid;
    }

    /**
     * These two combos are fields because alBuscar checks their selection before firing the
     * existence query.
     */
    private ComboBox<OpcionConId> productoMov, almacenMov;
    private TextField cantidad, costoUnitario, cantidadSalida;
    private javafx.scene.layout.GridPane construirMovimientos() {
        productoMov = construirComboProducto();
        almacenMov = construirComboAlmacen();
        cantidad = new TextField();
        costoUnitario = new TextField();
        // The chosen text is sent as "tipo" unchanged, so these strings must be ones the entradas
        // endpoint accepts.
        ComboBox<String> tipoEntrada = new ComboBox<>();
        tipoEntrada.getItems().addAll("entrada_compra", "entrada_produccion",
                "entrada_donacion", "entrada_sobrante");
        tipoEntrada.setValue("entrada_compra");
        Label resultadoEntrada = new Label();
        registrarEntrada = new Button("Registrar entrada (5.4: recalcula costo promedio)");
        registrarEntrada.setOnAction(e -> {
            // The almacén is checked only once a product id came back; a null from either check
            // ends the handler without a request.
            String productoIdSel = idSeleccionadoOError(productoMov, "un producto");
            String almacenIdSel = productoIdSel == null ? null
                    : idSeleccionadoOError(almacenMov, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                // new BigDecimal throws NumberFormatException on empty or non-numeric cantidad;
                // that is a RuntimeException, so it lands in mostrarError. costoUnitario is sent
                // as raw text, unparsed, and fecha is today's local date in ISO yyyy-MM-dd form.
                api().post("/api/inventario/entradas", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "productoId", productoIdSel,
                        "almacenId", almacenIdSel,
                        "tipo", tipoEntrada.getValue(),
                        "fecha", java.time.LocalDate.now().toString(),
                        "cantidad", new java.math.BigDecimal(cantidad.getText()),
                        "costoUnitario", costoUnitario.getText()));
                resultadoEntrada.setText("Entrada registrada.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        cantidadSalida = new TextField();
        ComboBox<String> tipoSalida = new ComboBox<>();
        tipoSalida.getItems().addAll("salida_venta", "salida_gasto", "salida_produccion",
                "salida_merma", "salida_faltante");
        tipoSalida.setValue("salida_venta");
        Label resultadoSalida = new Label();
        registrarSalida = new Button("Registrar salida");
        // Same product-then-almacén checks as the entrada handler.
        registrarSalida.setOnAction(e -> {
            String productoIdSel = idSeleccionadoOError(productoMov, "un producto");
            String almacenIdSel = productoIdSel == null ? null
                    : idSeleccionadoOError(almacenMov, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                // No cost is entered for a salida: the fixed "0" is sent, and the total shown
                // comes from the response's costoTotal.
                var resp = api().post("/api/inventario/salidas", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "productoId", productoIdSel,
                        "almacenId", almacenIdSel,
                        "tipo", tipoSalida.getValue(),
                        "fecha", java.time.LocalDate.now().toString(),
                        "cantidad", new java.math.BigDecimal(cantidadSalida.getText()),
                        "costoUnitario", "0"));
                resultadoSalida.setText("Salida registrada. Costo total: "
                        + resp.get("costoTotal").asText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        existenciaLabel = new Label();
        consultarExistencia = new Button("Consultar existencia");
        // Also triggered by alBuscar through fire(), which runs this same handler.
        consultarExistencia.setOnAction(e -> {
            String productoIdSel = idSeleccionadoOError(productoMov, "un producto");
            String almacenIdSel = productoIdSel == null ? null
                    : idSeleccionadoOError(almacenMov, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                // Ids go straight into the query string.
                var resp = api().get("/api/inventario/existencia"
                        + "?productoId=" + productoIdSel + "&almacenId=" + almacenIdSel);
                // Shows quantity and average cost as text returned by the server, without local
                // formatting.
                existenciaLabel.setText("Cantidad: " + resp.get("cantidad").asText()
                        + "   Costo promedio: " + resp.get("costoPromedio").asText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        int fila = 0;
        grid.addRow(fila++, new Label("Producto:"), productoMov, new Label("Almacén:"), almacenMov);
        grid.addRow(fila++, new Separator());
        grid.addRow(fila++, new Label("Tipo de entrada:"), tipoEntrada,
                new Label("Cantidad:"), cantidad,
                new Label("Costo unitario:"), costoUnitario);
        grid.addRow(fila++, registrarEntrada, resultadoEntrada);
        grid.addRow(fila++, new Separator());
        grid.addRow(fila++, new Label("Tipo de salida:"), tipoSalida,
                new Label("Cantidad:"), cantidadSalida);
        grid.addRow(fila++, registrarSalida, resultadoSalida);
        grid.addRow(fila++, new Separator());
        grid.addRow(fila++, consultarExistencia, existenciaLabel);
        return grid;
    }

    private Button registrarConteo, verExistenciasPorAlmacen, verKardex, verOciosos;
    /**
     * Reports use their own combos, so their selections are independent of the Entradas / Salidas
     * tab.
     */
    private ComboBox<OpcionConId> almacenReporte, productoKardex, almacenKardex;

    private VBox construirConteoYReportes() {
        // These combos are local, so nothing outside this tab reads the count's selection.
        ComboBox<OpcionConId> productoConteo = construirComboProducto();
        ComboBox<OpcionConId> almacenConteo = construirComboAlmacen();
        TextField cantidadContada = new TextField();
        TextField cuentaInvestigacion = new TextField();
        cuentaInvestigacion.setPromptText("332-333 (faltante) o 555-564 (sobrante) — solo si hay diferencia, escriba para buscar");
        instalarBuscadorDeCuentas(cuentaInvestigacion);

        Label resultadoConteo = new Label();
        resultadoConteo.setWrapText(true);
        registrarConteo = new Button("Registrar conteo físico (5.5)");
        // Posts a physical count for the selected product and almacén and shows system quantity,
        // counted quantity and difference.
        registrarConteo.setOnAction(e -> {
            String productoIdSel = idSeleccionadoOError(productoConteo, "un producto");
            String almacenIdSel = productoIdSel == null ? null
                    : idSeleccionadoOError(almacenConteo, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                // The investigation account is sent as "" rather than null so Map.of accepts it;
                // ejercicio, periodo and user come from Contexto at click time, and a null in any
                // of them throws NullPointerException here.
                var resp = api().post("/api/inventario/conteo", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "productoId", productoIdSel,
                        "almacenId", almacenIdSel,
                        "fecha", java.time.LocalDate.now().toString(),
                        "cantidadContada", new java.math.BigDecimal(cantidadContada.getText()),
                        "cuentaInvestigacionCodigo",
                        cuentaInvestigacion.getText() == null ? "" : cuentaInvestigacion.getText(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "contadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The comprobante part appears only when the response has a non-null
                // comprobanteId; otherwise the line ends after the difference.
                resultadoConteo.setText("Sistema: " + resp.get("cantidadSistema").asText()
                        + "  Contado: " + resp.get("cantidadContada").asText()
                        + "  Diferencia: " + resp.get("diferencia").asText()
                        + (resp.hasNonNull("comprobanteId")
                        ? "  Comprobante: " + resp.get("comprobanteId").asText() : ""));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Count controls sit in a four-column grid: labels and inputs on rows 0 and 1, the button
        // and the wrapping result on rows 2 and 3.
        GridPane gridConteo = new GridPane();
        gridConteo.setHgap(10);
        gridConteo.setVgap(8);
        gridConteo.addRow(0, new Label("Producto:"), productoConteo,
                new Label("Almacén:"), almacenConteo);
        gridConteo.addRow(1, new Label("Cantidad contada:"), cantidadContada,
                new Label("Cuenta investigación:"), cuentaInvestigacion);
        gridConteo.addRow(2, registrarConteo);
        gridConteo.addRow(3, resultadoConteo);

        // Existencias por almacen (5.6).
        almacenReporte = construirComboAlmacen();
        verExistenciasPorAlmacen = new Button("Existencias por almacén (5.6)");
        // Lists every product line of one almacén in an info dialog.
        verExistenciasPorAlmacen.setOnAction(e -> {
            String almacenIdSel = idSeleccionadoOError(almacenReporte, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                var lineas = api().get("/api/inventario/existencias-por-almacen?almacenId="
                        + almacenIdSel);
                // An empty array gets its own message, so the dialog never shows only the heading.
                if (!lineas.elements().hasNext()) {
                    mostrarInfo("Ese almacén no tiene existencias.");
                    return;
                }
                StringBuilder texto = new StringBuilder("Existencias:\n");
                // One line per product: "codigo — descripcion", then quantity and total value as
                // returned.
                for (var l : lineas) {
                    texto.append("\n").append(l.get("codigo").asText())
                            .append(" — ").append(l.get("descripcion").asText())
                            .append("   cantidad: ").append(l.get("cantidad").asText())
                            .append("   valor: ").append(l.get("valorTotal").asText());
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Kardex por producto (5.6) y productos ociosos (5.5).
        productoKardex = construirComboProducto();
        almacenKardex = construirComboAlmacen();
        verKardex = new Button("Ver kardex (5.6)");
        // Requires both a product and an almacén, checked in that order, before asking for the
        // kardex.
        verKardex.setOnAction(e -> {
            String productoIdSel = idSeleccionadoOError(productoKardex, "un producto");
            String almacenIdSel = productoIdSel == null ? null
                    : idSeleccionadoOError(almacenKardex, "un almacén");
            if (almacenIdSel == null) {
                return;
            }
            try {
                var movs = api().get("/api/inventario/kardex?productoId=" + productoIdSel
                        + "&almacenId=" + almacenIdSel);
                if (!movs.elements().hasNext()) {
                    mostrarInfo("Ese producto no tiene movimientos en ese almacén.");
                    return;
                }
                StringBuilder texto = new StringBuilder("Kardex:\n");
                // Each movement line shows date, type, quantity and the running saldo returned by
                // the server.
                for (var m : movs) {
                    texto.append("\n").append(m.get("fecha").asText()).append("  ")
                            .append(m.get("tipo").asText()).append("  ")
                            .append(m.get("cantidad").asText())
                            .append("  saldo: ").append(m.get("saldo").asText());
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });
        verOciosos = new Button("Ver ociosos (>120 días sin movimiento, 5.5)");
        // Uses the current entity directly with no selection check; the idle threshold shown on
        // the button is not sent, so the list is whatever the endpoint returns.
        verOciosos.setOnAction(e -> {
            try {
                var ociosos = api().get("/api/inventario/ociosos?entidadId="
                        + Contexto.INSTANCIA.entidadIdProperty().get());
                if (!ociosos.elements().hasNext()) {
                    mostrarInfo("No hay productos ociosos.");
                    return;
                }
                StringBuilder texto = new StringBuilder("Productos ociosos:\n");
                for (var o : ociosos) {
                    texto.append("\n").append(o.get("codigo").asText()).append(" — ")
                            .append(o.get("descripcion").asText()).append("   ")
                            .append(o.get("diasSinMovimiento").asLong()).append(" días sin movimiento");
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridReportes = new GridPane();
        gridReportes.setHgap(10);
        gridReportes.setVgap(8);
        gridReportes.addRow(0, almacenReporte, verExistenciasPorAlmacen);
        gridReportes.addRow(1, productoKardex, almacenKardex, verKardex);
        gridReportes.addRow(2, verOciosos);

        // The count section and the reports section are stacked with 16 px spacing and a separator
        // between them.
        VBox contenedor = new VBox(16,
                new Label("Inventario físico"), gridConteo,
                new Separator(),
                new Label("Reportes"), gridReportes);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Set from the create responses and cleared by alNuevo.
     */
    private String almacenIdActual;
    private String productoIdActual;
    private TextField nombreAlmacen;
    private Label estadoAlmacen;
    private Button crearAlmacen;
    private TextField codigoProducto;
    private TextField descripcionProducto;
    private ComboBox<OpcionConId> unidadMedida;
    private TextField cuentaInventarioCodigo;
    private Label estadoProducto;
    private Button crearProducto;
    private Button registrarEntrada;
    private Button registrarSalida;
    private Label existenciaLabel;
    private Button consultarExistencia;

    /**
     * Resets only the Almacenes y productos tab; movement, count and report selections are left as
     * they are.
     */
    @Override
    protected void alNuevo() {
        nombreAlmacen.clear();
        estadoAlmacen.setText("");
        almacenIdActual = null;
        codigoProducto.clear();
        descripcionProducto.clear();
        // Same "U" lookup as when the combo was built; if the catalog has no "U", the previous
        // selection stays.
        unidadMedida.getItems().stream().filter(o -> "U".equals(o.id())).findFirst()
                .ifPresent(unidadMedida.getSelectionModel()::select);
        cuentaInventarioCodigo.clear();
        estadoProducto.setText("");
        productoIdActual = null;
        nombreAlmacen.requestFocus();
    }

    @Override
    protected void alBuscar() {
        // Checked here so the message can point to the tab that holds the selection, instead of
        // the generic one from the handler.
        if (productoMov.getValue() == null || almacenMov.getValue() == null) {
            mostrarError("Elija un producto y un almacén en la pestaña \"Entradas / Salidas\".");
            return;
        }
        // fire() runs the existence handler, which checks the selections again and performs the
        // query.
        consultarExistencia.fire();
    }

    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");
        MenuItem iniciar = new MenuItem("Iniciar procesamiento (4.0.2)");
        // Passes the subsystem key "inventarios" to the base-class processing start.
        iniciar.setOnAction(e -> iniciarProcesamientoDelSubsistema("inventarios"));
        MenuItem entrada = new MenuItem("Registrar entrada");
        // Menu items fire the tab buttons, so they behave exactly like a click, including each
        // handler's validation and error messages.
        entrada.setOnAction(e -> registrarEntrada.fire());
        MenuItem salida = new MenuItem("Registrar salida");
        salida.setOnAction(e -> registrarSalida.fire());
        MenuItem conteo = new MenuItem("Registrar conteo físico (5.5)");
        conteo.setOnAction(e -> registrarConteo.fire());
        menu.getItems().addAll(iniciar, entrada, salida, conteo);
        return menu;
    }
}
