package com.garrirex.sabal.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.RegistroDiagnostico;
import com.garrirex.sabal.desktop.SubsistemaBaseController;
import com.garrirex.sabal.desktop.VentanaAcercaDe;
import com.garrirex.sabal.launcher.pantallas.PantallaActivosFijos;
import com.garrirex.sabal.launcher.pantallas.PantallaAsistenteInstalacion;
import com.garrirex.sabal.launcher.pantallas.PantallaCompras;
import com.garrirex.sabal.launcher.pantallas.PantallaConfiguracion;
import com.garrirex.sabal.launcher.pantallas.PantallaContabilidad;
import com.garrirex.sabal.launcher.pantallas.PantallaCostos;
import com.garrirex.sabal.launcher.pantallas.PantallaFacturacion;
import com.garrirex.sabal.launcher.pantallas.PantallaFinanzas;
import com.garrirex.sabal.launcher.pantallas.PantallaImportaciones;
import com.garrirex.sabal.launcher.pantallas.PantallaInventarios;
import com.garrirex.sabal.launcher.pantallas.PantallaMigracion;
import com.garrirex.sabal.launcher.pantallas.PantallaNomina;
import com.garrirex.sabal.launcher.pantallas.PantallaPuntoVenta;
import com.garrirex.sabal.launcher.pantallas.PantallaReportes;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiFunction;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Ventana de acceso con tarjetas. Cada módulo se abre desde su tarjeta en su propia ventana.
 */
public final class VentanaAcceso {

    /** Paleta determinista para marcar visualmente cada entidad en el panel consolidado del modo contador. */
    private static final String[] PALETA_ENTIDADES = {"#2563eb", "#16a34a", "#d97706", "#dc2626", "#7c3aed", "#0891b2", "#be185d", "#4d7c0f"};

    /** Colores de la ventana de acceso. */
    private static final String COLOR_BANDA = "#1f5c4a";
    private static final String COLOR_BANDA_TEXTO = "#eef4ee";
    private static final String COLOR_PAPEL = "#f1f3ec";
    private static final String COLOR_BORDE = "#d8ddca";
    private static final String COLOR_TEXTO = "#262f26";
    private static final String COLOR_TEXTO_MUTED = "#5c6b5c";
    private static final String COLOR_TARJETA = "#f8faf5";
    private static final String COLOR_TARJETA_HOVER = "#eef4ee";

    private final ApiClient api;
    /** Selector de entidad activa (lo llena desde el backend; al elegir fija la entidad activa). */
    private ComboBox<OpcionEntidad> selectorEntidadActual;
    /** Id de la última entidad elegida en el selector. */
    private String entidadElegida;

    public VentanaAcceso(ApiClient api) {
        this.api = api;
    }

    public void mostrarEn(Stage stage, String titulo) {
        // Held in a one-element array so the focus listener below can overwrite it; a plain local
        // would have to be effectively final for the lambda.
        var edicionContadorRef = new boolean[] {esEdicionContador()};

        instalarTituloDinamico(stage, titulo);

        List<Azulejo> azulejos = List.of(
                new Azulejo("⚙️", "Sabal Base", "Configuración, usuarios y licencia", (s, a) -> new PantallaConfiguracion(a)),
                new Azulejo("📒", "Sabal Libros", "Comprobantes y contabilidad", (s, a) -> new PantallaContabilidad(a)),
                new Azulejo("💰", "Sabal Tesorería", "Caja, banco, cobros y pagos", (s, a) -> new PantallaFinanzas(a)),
                new Azulejo("🧾", "Sabal Facturas", "Facturación y clientes", (s, a) -> new PantallaFacturacion(a)),
                new Azulejo("📦", "Sabal Almacén", "Inventario y productos", (s, a) -> new PantallaInventarios(a)),
                new Azulejo("🛒", "Sabal Compras", "Proveedores y cuentas por pagar", (s, a) -> new PantallaCompras(a)),
                new Azulejo("🚢", "Sabal Importaciones", "Anticipos y despachos de importación", (s, a) -> new PantallaImportaciones(a)),
                new Azulejo("👥", "Sabal Nómina", "Trabajadores y nómina", (s, a) -> new PantallaNomina(a)),
                new Azulejo("🖥️", "Sabal Caja", "Punto de venta", (s, a) -> new PantallaPuntoVenta(a)),
                new Azulejo("🏢", "Sabal Activos", "Activos fijos", (s, a) -> new PantallaActivosFijos(a)),
                new Azulejo("📊", "Sabal Estados", "Estados y reportes financieros", (s, a) -> new PantallaReportes(a)),
                new Azulejo("🌉", "Sabal Puente", "Migración desde Excel", (s, a) -> new PantallaMigracion(a)),
                new Azulejo("🏭", "Sabal Costos", "Costos de producción", (s, a) -> new PantallaCostos(a)),
                new Azulejo("🧭", "Sabal Asistente", "Puesta en marcha guiada", (s, a) -> new PantallaAsistenteInstalacion(a)));

        VBox contenido = new VBox(24);
        contenido.setPadding(new Insets(0, 32, 32, 32));
        contenido.setStyle("-fx-background-color: " + COLOR_PAPEL + ";");

        // Panel consolidado del modo contador: contenedor que se puebla al inicio y se repuebla al volver el
        // foco a la ventana.
        VBox contenedorPanel = new VBox();
        // The initial state is checked once here; after that the focus listener keeps the panel in
        // sync.
        if (edicionContadorRef[0]) {
            contenedorPanel.getChildren().add(construirPanelContador());
        }

        // Fila de entidad activa + panel contador (opcional).
        VBox filaEntidad = construirFilaEntidad(contenedorPanel);

        // Encabezado de los módulos con una regla horizontal.
        Label tituloModulos = new Label("MÓDULOS DEL SISTEMA");
        tituloModulos.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: " + COLOR_TEXTO_MUTED + ";");
        Separator regla = new Separator();
        regla.setStyle("-fx-background-color: " + COLOR_BORDE + ";");
        HBox.setHgrow(regla, Priority.ALWAYS);
        HBox encabezadoModulos = new HBox(12, tituloModulos, regla);
        encabezadoModulos.setAlignment(Pos.CENTER_LEFT);

        // Cuadrícula de tarjetas de módulo.
        FlowPane cuadricula = new FlowPane(14, 14);
        for (Azulejo az : azulejos) {
            cuadricula.getChildren().add(construirTarjetaModulo(az));
        }

        contenido.getChildren().addAll(filaEntidad, encabezadoModulos, cuadricula);

        // Al volver el foco a la ventana de acceso se refrescan el selector de entidades y el panel
        // consolidado del contador.
        stage.focusedProperty().addListener((obs, perdioFoco, tieneFoco) -> {
            // The listener also fires on focus loss; only regaining focus triggers the reload, so
            // switching away from the window makes no backend calls.
            if (!tieneFoco) return;
            recargarSelectorEntidad(selectorEntidadActual);
            edicionContadorRef[0] = esEdicionContador();
            if (edicionContadorRef[0]) {
                // setAll replaces the previous panel instead of stacking a new one on every focus
                // gain.
                contenedorPanel.getChildren().setAll(construirPanelContador());
            } else {
                // If the licence stops covering several entities while the window is open, the
                // panel is removed on the next focus gain.
                contenedorPanel.getChildren().clear();
            }
        });

        VBox raiz = new VBox(construirFranjaMarca(stage), contenido);
        raiz.setStyle("-fx-background-color: " + COLOR_PAPEL + ";");

        Scene escena = new Scene(raiz, 900, 640);
        URL css = getClass().getResource("/tema/tema.css");
        // A missing stylesheet is tolerated; the inline styles still apply.
        if (css != null) {
            escena.getStylesheets().add(css.toExternalForm());
        }
        stage.setScene(escena);
        stage.show();
    }

    /** Franja de marca (color sólido + nombre del producto + acción secundaria). */
    private Node construirFranjaMarca(Stage stage) {
        Label nombreProducto = new Label("Sabal");
        nombreProducto.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + COLOR_BANDA_TEXTO + ";");
        Label subtitulo = new Label("Sistema Contable-Financiero para MIPYMES");
        subtitulo.setStyle("-fx-font-size: 12px; -fx-text-fill: derive(" + COLOR_BANDA_TEXTO + ", -15%);");
        VBox marca = new VBox(2, nombreProducto, subtitulo);

        Button acercaDe = new Button("Acerca de...");
        acercaDe.setOnAction(e -> VentanaAcercaDe.mostrar(stage, api));

        HBox franja = new HBox(marca, acercaDe);
        franja.setAlignment(Pos.CENTER_LEFT);
        franja.setPadding(new Insets(16, 32, 16, 32));
        franja.setStyle("-fx-background-color: " + COLOR_BANDA + ";");
        HBox.setHgrow(marca, Priority.ALWAYS);
        return franja;
    }

    /**
     * Franja de la entidad activa: el nombre en grande, el NIT como identificador secundario en tono atenuado,
     * y a la derecha el selector para cambiarla y el panel contador.
     */
    private VBox construirFilaEntidad(VBox contenedorPanel) {
        Label nombreActivo = new Label();
        nombreActivo.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + COLOR_TEXTO + ";");
        Label nitActivo = new Label();
        nitActivo.setStyle("-fx-font-size: 12px; -fx-text-fill: " + COLOR_TEXTO_MUTED + "; -fx-font-family: monospace;");
        VBox entidadActual = new VBox(2, nombreActivo, nitActivo);

        // The selector is built before actualizarEntidadActual runs for the first time; otherwise
        // the field would still be null and no NIT would be shown.
        Node selector = construirSelectorEntidad();

        // El NIT se toma de las opciones ya cargadas en el selector.
        Runnable actualizarEntidadActual = () -> {
            String id = Contexto.INSTANCIA.entidadIdProperty().get();
            String nombre = Contexto.INSTANCIA.entidadNombreProperty().get();
            boolean hayEntidad = id != null && !id.isBlank();
            nombreActivo.setText(hayEntidad ? nombre : "Ninguna entidad activa");
            // The NIT comes only from the options already in the combo. If the active entity is
            // not listed, the NIT line stays empty.
            String nit = hayEntidad && selectorEntidadActual != null
                    ? selectorEntidadActual.getItems().stream()
                            .filter(o -> id.equals(o.id())).map(OpcionEntidad::nit).findFirst().orElse("")
                    : "";
            nitActivo.setText(nit == null || nit.isBlank() ? "" : "NIT " + nit);
        };
        // Both properties are observed, so a change of only the id or only the name refreshes the
        // label. Setting both fires it twice, which is harmless.
        Contexto.INSTANCIA.entidadIdProperty().addListener((obs, viejo, nuevo) -> actualizarEntidadActual.run());
        Contexto.INSTANCIA.entidadNombreProperty().addListener((obs, viejo, nuevo) -> actualizarEntidadActual.run());
        actualizarEntidadActual.run();

        // El panel contador va en la misma fila horizontal y ocupa el espacio restante.
        HBox filaSuperior = new HBox(24, entidadActual, selector, contenedorPanel);
        filaSuperior.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(selector, Priority.NEVER);
        HBox.setHgrow(contenedorPanel, Priority.ALWAYS);
        VBox fila = new VBox(12, filaSuperior);
        fila.setPadding(new Insets(20, 0, 16, 0));
        fila.setStyle("-fx-border-color: transparent transparent " + COLOR_BORDE + " transparent; -fx-border-width: 0 0 2 0;");
        return fila;
    }

    /** Título = "Sabal — <módulo> — <entidad activa>", actualizado vía listeners. */
    private void instalarTituloDinamico(Stage stage, String titulo) {
        Runnable actualizar = () -> {
            String id = Contexto.INSTANCIA.entidadIdProperty().get();
            String nombre = Contexto.INSTANCIA.entidadNombreProperty().get();
            boolean hayEntidad = id != null && !id.isBlank();
            stage.setTitle("Sabal — " + titulo + (hayEntidad ? " — " + nombre : ""));
        };
        // The listeners are added to the shared Contexto singleton and never removed, so they live
        // as long as Contexto.
        Contexto.INSTANCIA.entidadIdProperty().addListener((obs, viejo, nuevo) -> actualizar.run());
        Contexto.INSTANCIA.entidadNombreProperty().addListener((obs, viejo, nuevo) -> actualizar.run());
        actualizar.run();
    }

    private VBox construirTarjetaModulo(Azulejo azulejo) {
        Label icono = new Label(azulejo.icono());
        icono.setStyle("-fx-font-size: 20px;");

        // Only a leading "Sabal " is removed; the full title is still passed to the new window
        // below.
        Label texto = new Label(azulejo.titulo().replaceFirst("^Sabal ", ""));
        texto.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + COLOR_TEXTO + ";");

        Label descripcion = new Label(azulejo.descripcion());
        descripcion.setWrapText(true);
        descripcion.setStyle("-fx-font-size: 11px; -fx-text-fill: " + COLOR_TEXTO_MUTED + ";");

        VBox tarjeta = new VBox(8, icono, texto, descripcion);
        tarjeta.setPrefWidth(190);
        tarjeta.setMaxWidth(190);
        tarjeta.setPadding(new Insets(14, 16, 14, 16));
        String estiloBase = "-fx-background-color: " + COLOR_TARJETA + "; -fx-border-color: " + COLOR_BORDE
                + "; -fx-border-radius: 6; -fx-background-radius: 6; -fx-cursor: hand;";
        tarjeta.setStyle(estiloBase);
        // The hover style is made by swapping the background color inside the base string. This
        // works only while COLOR_TARJETA appears nowhere else in estiloBase.
        tarjeta.setOnMouseEntered(e -> tarjeta.setStyle(estiloBase.replace(COLOR_TARJETA, COLOR_TARJETA_HOVER)));
        tarjeta.setOnMouseExited(e -> tarjeta.setStyle(estiloBase));

        tarjeta.setOnMouseClicked(e -> {
            // Every click opens a new Stage, so clicking the same card twice opens two independent
            // windows.
            Stage nuevaVentana = new Stage();
            SubsistemaBaseController vista = azulejo.fabrica().apply(nuevaVentana, api);
            vista.mostrarEn(nuevaVentana, azulejo.titulo());
        });
        return tarjeta;
    }

    private record OpcionEntidad(String id, String nombre, String nit) {
        @Override
        public String toString() {
            return nit == null || nit.isBlank() ? nombre : nombre + " — NIT " + nit;
        }

    }

    /**
     * Construye el selector de entidad activa, cargado desde {@code /api/entidades}. Al elegir una entidad se fija
     * como activa y se ofrece el Asistente si no está terminado.
     */
    private Node construirSelectorEntidad() {
        Label etiqueta = new Label("Entidad activa:");
        ComboBox<OpcionEntidad> combo = new ComboBox<>();
        combo.setPromptText("(cargar desde Sabal Base)");
        combo.setPrefWidth(320);
        // The action fires on any value change, including the clear and select made by
        // recargarSelectorEntidad on every focus gain; only a change of the chosen entity sets it
        // and offers the assistant, so closing the prompt does not bring it back.
        combo.setOnAction(e -> {
            OpcionEntidad seleccion = combo.getValue();
            if (seleccion != null && !seleccion.id().equals(entidadElegida)) {
                entidadElegida = seleccion.id();
                Contexto.INSTANCIA.establecerEntidad(seleccion.id(), seleccion.nombre());
                ofrecerAsistenteSiNoTerminado(seleccion.id());
            }
        });
        // Stored before the first reload so that actualizarEntidadActual in construirFilaEntidad
        // can read the loaded options to find the NIT.
        this.selectorEntidadActual = combo;
        recargarSelectorEntidad(combo);
        HBox caja = new HBox(10, etiqueta, combo);
        caja.setAlignment(Pos.CENTER_LEFT);
        return caja;
    }

    /** Vuelve a llenar el selector de entidad con el listado actual del backend, conservando si es posible la
     *     selección vigente. */
    private void recargarSelectorEntidad(ComboBox<OpcionEntidad> combo) {
        // The id is captured before the list is cleared, because clearing the items drops the
        // current value.
        String idSeleccionado = combo.getValue() != null ? combo.getValue().id() : null;
        try {
            JsonNode entidades = api.get("/api/entidades");
            // The items are cleared only after the request succeeds, so a failed request leaves
            // the previous list in place.
            combo.getItems().clear();
            for (JsonNode nodo : entidades) {
                // "id" and "nombre" are required; a missing field makes get return null and the
                // resulting NullPointerException is swallowed by the catch below, leaving the list
                // partly filled. A missing or null "nit" becomes an empty string.
                combo.getItems().add(new OpcionEntidad(
                        nodo.get("id").asText(),
                        nodo.get("nombre").asText(),
                        nodo.hasNonNull("nit") ? nodo.get("nit").asText() : ""));
            }
            if (idSeleccionado != null) {
                // Reselecting by id puts back the equal OpcionEntidad from the new list, so a
                // renamed entity or a changed NIT shows current data. If the id is no longer
                // listed, the combo is left without a selection.
                combo.getItems().stream().filter(o -> idSeleccionado.equals(o.id())).findFirst()
                        .ifPresent(combo.getSelectionModel()::select);
            }
        } catch (RuntimeException e) {
            // no bloqueante: simplemente no se actualiza el selector por ahora.
        }
    }

    /**
     * Consulta a {@code /api/asistente/estado} y, si la entidad recién activada todavía tiene el Asistente de
     *     Puesta en Marcha sin terminar, ofrece abrirlo. Si la consulta falla, se ignora sin interrumpir la
     *     selección de entidad.
     */
    private void ofrecerAsistenteSiNoTerminado(String entidadId) {
        try {
            // The id is URL-encoded so that characters such as & or spaces cannot break the query
            // string.
            JsonNode estado = api.get("/api/asistente/estado?entidadId=" + URLEncoder.encode(entidadId, StandardCharsets.UTF_8));
            // A missing "completado" field makes get return null and throws; the outer catch then
            // skips the prompt silently.
            if (estado.get("completado").asBoolean()) {
                return;
            }
            Alert alerta = new Alert(Alert.AlertType.CONFIRMATION,
                    "Esta entidad todavía no terminó el asistente de puesta en marcha. ¿Abrirlo ahora?",
                    ButtonType.YES, ButtonType.NO);
            // showAndWait blocks until the user answers. Only YES opens the assistant; NO or
            // closing the dialog does nothing.
            alerta.showAndWait().filter(b -> b == ButtonType.YES).ifPresent(b -> {
                // This inner catch exists so that a failure while opening the window is logged and
                // shown, instead of being swallowed by the outer silent catch.
                try {
                    Stage nuevaVentana = new Stage();
                    new PantallaAsistenteInstalacion(api).mostrarEn(nuevaVentana, "Sabal Asistente");
                } catch (RuntimeException ex) {
                    RegistroDiagnostico.registrar("VentanaAcceso",
                            "No se pudo abrir el Asistente para la entidad " + entidadId, ex);
                    Alert error = new Alert(Alert.AlertType.ERROR,
                            "No se pudo abrir el Asistente: " + ex.getMessage(), ButtonType.OK);
                    error.setHeaderText("No se pudo completar la operación");
                    error.showAndWait();
                }
            });
        } catch (RuntimeException e) {
            // falla silenciosa: ver javadoc
        }
    }

    /**
     * Indica si la licencia vigente cubre más de una entidad (modo Contador del panel consolidado). Se consulta
     * con nombre de entidad vacío.
     */
    private boolean esEdicionContador() {
        try {
            // Encoding "" yields an empty parameter, so the licence state is asked for without
            // naming any entity.
            JsonNode estado = api.get("/api/licencia/estado?entidadNombre=" + URLEncoder.encode("", StandardCharsets.UTF_8));
            JsonNode licencia = estado.get("licencia");
            // asInt(0) treats a missing or non-numeric maxEntidades as 0. Only a valid licence with
            // a value above 1 enables contador mode, and any error also returns false.
            return estado.path("valida").asBoolean()
                    && licencia != null && !licencia.isNull() && licencia.get("maxEntidades").asInt(0) > 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Panel consolidado del modo contador: una fila por entidad, coloreada según su id, con sus indicadores
     * (período abierto, cuadre, documentos pendientes) y un botón "Trabajar aquí" que la fija como entidad activa.
     */
    private Node construirPanelContador() {
        VBox contenedor = new VBox(8);
        contenedor.setPadding(new Insets(12));
        contenedor.setStyle("-fx-border-color: " + COLOR_BORDE + "; -fx-border-radius: 6; -fx-background-color: derive(-fx-base, 5%);");
        Label titulo = new Label("Panel consolidado — Edición Contador");
        titulo.setStyle("-fx-font-weight: bold;");
        contenedor.getChildren().add(titulo);
        try {
            JsonNode entidades = api.get("/api/contador/panel");
            for (JsonNode nodo : entidades) {
                String id = nodo.get("entidadId").asText();
                String nombre = nodo.get("nombre").asText();
                boolean ejercicioAbierto = nodo.get("tieneEjercicioAbierto").asBoolean();
                boolean cuadra = nodo.get("cuadra").asBoolean();
                int pendientes = nodo.get("documentosPendientes").asInt();
                HBox fila = new HBox(10);
                fila.setAlignment(Pos.CENTER_LEFT);
                fila.setPadding(new Insets(6, 10, 6, 10));
                fila.setStyle("-fx-background-color: " + colorParaEntidad(id) + "; -fx-background-radius: 4;");

                Label nombreLbl = new Label(nombre);
                nombreLbl.setStyle("-fx-text-fill: white; -fx-font-weight: bold;");
                Label estadoLbl = new Label((ejercicioAbierto ? "período abierto" : "sin período abierto")
                        + " · " + (cuadra ? "cuadra" : "¡NO CUADRA!") + " · " + pendientes + " pendiente(s)");
                estadoLbl.setStyle("-fx-text-fill: white;");
                Button activar = new Button("Trabajar aquí");
                activar.setOnAction(e -> {
                    // The entity is set before the information dialog, so the title and the header
                    // have already changed while the dialog is shown.
                    Contexto.INSTANCIA.establecerEntidad(id, nombre);
                    Alert confirmacion = new Alert(Alert.AlertType.INFORMATION,
                            "Entidad activa: " + nombre + ". Ábrala desde cualquiera de los módulos de abajo.", ButtonType.OK);
                    confirmacion.setHeaderText(null);
                    confirmacion.showAndWait();
                    // The assistant offer comes after the information dialog is closed, so the two
                    // dialogs never overlap.
                    ofrecerAsistenteSiNoTerminado(id);
                });
                HBox.setHgrow(nombreLbl, Priority.ALWAYS);
                fila.getChildren().addAll(nombreLbl, estadoLbl, activar);
                contenedor.getChildren().add(fila);
            }
            // The check runs after the loop, so for an empty list only the title and this hint are
            // shown.
            if (!entidades.iterator().hasNext()) {
                contenedor.getChildren().add(new Label("Todavía no hay entidades — cree la primera desde Sabal Base."));
            }
        } catch (RuntimeException e) {
            // A failure leaves whatever rows were already added and appends the error text after
            // them.
            contenedor.getChildren().add(new Label("No se pudo cargar el panel consolidado: " + e.getMessage()));
        }
        return contenedor;
    }

    /** Hash determinista del id → color de la paleta. */
    private static String colorParaEntidad(String entidadId) {
        // floorMod keeps the index in 0..7 even when hashCode() is negative; a plain % would give
        // a negative index and throw. The same id always maps to the same color across refreshes,
        // but two ids can share a color.
        int indice = Math.floorMod(entidadId.hashCode(), PALETA_ENTIDADES.length);
        return PALETA_ENTIDADES[indice];
    }

    private record Azulejo(String icono, String titulo, String descripcion,
                           BiFunction<Stage, ApiClient, SubsistemaBaseController> fabrica) {
    }
}
