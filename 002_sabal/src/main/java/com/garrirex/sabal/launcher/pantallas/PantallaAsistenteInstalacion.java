/*
 * Runs an eight-step setup wizard whose current step is kept on the server. The constructor builds
 * a fixed frame (title, step area, message line, navigation buttons), then cargarEstado reads the
 * state from /api/asistente/estado and shows that step. mostrarPaso rebuilds the step's nodes on
 * every visit, so the profile and verification steps query the server again each time. "Continuar"
 * and "Saltar" post the current step and jump to the step the server returns. "Paso anterior" and
 * the verification "Ir al paso" buttons change pasoActual locally without telling the server.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Asistente de instalación en ocho pasos. El estado del asistente (paso actual,
 * pasos completados y saltados) lo lleva el servidor a través de la API; esta
 * clase muestra una pantalla por paso y los botones compartidos.
 */
public final class PantallaAsistenteInstalacion extends SubsistemaBaseController {

    /**
     * The step number minus one indexes this array, so steps must stay within 1..8. For example,
     * step 3 reads index 2, "Clasificador de cuentas".
     */
    private static final String[] TITULOS = {
        "Datos de la entidad",
        "Perfil de negocio",
        "Clasificador de cuentas",
        "Ejercicio y período de inicio",
        "Balance de apertura",
        "Usuarios",
        "Respaldo",
        "Verificación"
    };

    /**
     * contenidoPaso is refilled on each step change. mensaje is a single shared line that
     * mostrarPaso clears and the step actions overwrite.
     */
    private final VBox contenidoPaso = new VBox(12);
    private final Label tituloPaso = new Label();
    private final Label mensaje = new Label();
    /**
     * pasoActual is one-based. It follows the server after cargarEstado and registrarPaso, and it
     * also changes locally through the back and "Ir" buttons.
     */
    private int pasoActual = 1;
    private Set<Integer> completados = new LinkedHashSet<>();
    private Set<Integer> saltados = new LinkedHashSet<>();

    public PantallaAsistenteInstalacion(final ApiClient api) {
        super(api);
        establecerContenido(construirContenido());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(), "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
        // This runs after establecerContenido, so the first step is drawn into a frame that is
        // already in place.
        cargarEstado();
    }

    private VBox construirContenido() {
        mensaje.setWrapText(true);
        mensaje.setStyle("-fx-text-fill: #1f5c4a;");
        tituloPaso.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        final Button anterior = new Button("◀ Paso anterior");
        // The guard keeps the step at 1 or more. The pre-decrement shows the new value, so from
        // step 3 it shows step 2, and nothing is sent to the server.
        anterior.setOnAction(e -> { if (pasoActual > 1) { mostrarPaso(--pasoActual); } });
        final Button saltar = new Button("Saltar este paso");
        saltar.setOnAction(e -> registrarPaso(false));
        final Button continuar = new Button("Continuar");
        // As the default button, "Continuar" is also triggered by Enter.
        continuar.setDefaultButton(true);
        continuar.setOnAction(e -> registrarPaso(true));

        final HBox botones = new HBox(10, anterior, saltar, continuar);
        final VBox raiz = new VBox(16, tituloPaso, contenidoPaso, mensaje, botones);
        raiz.setPadding(new Insets(20));
        return raiz;
    }

    private void cargarEstado() {
        try {
            final String entidadId = Contexto.INSTANCIA.entidadIdProperty().get();
            final JsonNode resp = api().get("/api/asistente/estado?entidadId=" + entidadId);
            // Any failure (request error, or a missing field that makes get return null) falls
            // back to step 1. The sets keep whatever was loaded before the failure.
            pasoActual = resp.get("pasoActual").asInt();
            completados.clear();
            resp.get("completados").forEach(n -> completados.add(n.asInt()));
            saltados.clear();
            resp.get("saltados").forEach(n -> saltados.add(n.asInt()));
        } catch (final RuntimeException ignorado) {
            pasoActual = 1;
        }
        // This is outside the try, so a step is shown even when the server cannot be reached.
        mostrarPaso(pasoActual);
    }

    private void mostrarPaso(final int paso) {
        // Step 4, for example, gives the title "Paso 4 de 8 — Ejercicio y período de inicio".
        tituloPaso.setText("Paso " + paso + " de 8 — " + TITULOS[paso - 1]);
        mensaje.setText("");
        // The text is cleared before the step is built, so a message written while building (such
        // as a profile-loading error) stays visible.
        contenidoPaso.getChildren().setAll(construirPaso(paso));
    }

    /** Cada paso lleva su acción (p. ej. "usar recomendado") o, cuando corresponde,
     *  solo la información de qué hacer desde otra pantalla. */
    private List<Node> construirPaso(final int paso) {
        final String entidadId = Contexto.INSTANCIA.entidadIdProperty().get();
        return switch (paso) {
            case 1 -> List.of(new Label("Entidad ya creada: "
                + Contexto.INSTANCIA.entidadNombreProperty().get()
                + ". (Este paso se resolvió al crear la entidad.)"));
            case 2 -> construirPasoPerfil(entidadId);
            case 3 -> construirPasoClasificador(entidadId);
            case 4 -> List.of(new Label("Ejercicio y períodos ya abiertos al crear la entidad."));
            case 5 -> List.of(new Label("Capture el balance de apertura desde Sabal Libros "
                + "(comprobante de apertura) o impórtelo desde Sabal Puente (Excel), con "
                + "validación de cuadre automática."));
            // El paso 6 crea un usuario y le asigna su rol en la entidad.
            case 6 -> construirPasoUsuario(entidadId);
            case 7 -> List.of(new Label("Configure el respaldo automático y su destino desde "
                + "Sabal Base > Respaldos."));
            case 8 -> construirPasoVerificacion(entidadId);
            default -> List.of();
        };
    }

    /**
     * The user is created first and the role is assigned afterwards, because the role URL needs
     * the id returned by the create call.
     */
    private List<Node> construirPasoUsuario(final String entidadId) {
        final TextField nombreUsuario = new TextField();
        final TextField nombreCompleto = new TextField();
        final PasswordField contrasena = new PasswordField();
        final ComboBox<String> rolUsuario = new ComboBox<>();
        rolUsuario.getItems().addAll("propietario", "contador", "dependiente",
                "consultor", "administrador_sistema");
        rolUsuario.setValue("propietario");
        final CheckBox requiereCambio = new CheckBox("Exigir cambio de contraseña al iniciar sesión");
        final Label resultadoUsuario = new Label();
        resultadoUsuario.setWrapText(true);
        final Button crear = new Button("Crear usuario");
        crear.setOnAction(e -> {
            try {
                final Map<String, Object> body = Map.of(
                    "nombreUsuario", nombreUsuario.getText(),
                    "nombreCompleto", nombreCompleto.getText(),
                    "contrasena", contrasena.getText(),
                    "requiereCambioClave", requiereCambio.isSelected());
                // ¿Es el primer usuario del sistema? Entonces todavía no hay sesión que lo
                // autorice; hay que iniciar sesión para poder registrar el rol después.
                final boolean primerUsuarioDelSistema = !api().tieneSesion();
                // The id from this response names the user in the role request below.
                final JsonNode resp = api().post("/api/usuarios", body);
                final String usuarioId = resp.get("id").asText();
                if (primerUsuarioDelSistema) {
                    // The login uses the same credentials plus this host's name.
                    // InetAddress.getLocalHost can throw UnknownHostException, which is caught
                    // alongside RuntimeException.
                    final JsonNode login = api().post("/api/auth/login", Map.of(
                        "nombreUsuario", nombreUsuario.getText(),
                        "contrasena", contrasena.getText(),
                        "maquina", InetAddress.getLocalHost().getHostName()));
                    // With the token set, the role request that follows is sent inside the new
                    // session. The stored usuarioId is what the profile step later sends.
                    api().establecerToken(login.get("token").asText());
                    Contexto.INSTANCIA.usuarioIdProperty().set(usuarioId);
                }
                // The role request is sent for every user created. If it fails, the user created
                // above stays and only the error text appears.
                api().post("/api/usuarios/" + usuarioId + "/roles",
                    Map.of("entidadId", entidadId, "rol", rolUsuario.getValue()));
                resultadoUsuario.setText("Usuario creado con rol '" + rolUsuario.getValue() + "'.");
            } catch (final RuntimeException | UnknownHostException ex) {
                resultadoUsuario.setText("No se pudo crear el usuario: " + ex.getMessage());
            }
        });
        final GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("Nombre de usuario:"), nombreUsuario);
        grid.addRow(1, new Label("Nombre completo:"), nombreCompleto);
        grid.addRow(2, new Label("Contraseña:"), contrasena);
        grid.addRow(3, new Label("Rol en esta entidad:"), rolUsuario);
        grid.addRow(4, requiereCambio);
        grid.addRow(5, crear, resultadoUsuario);
        return List.of(new Label("Cree al menos al propietario (opcionalmente, también al contador):"), grid);
    }

    private List<Node> construirPasoPerfil(final String entidadId) {
        // Items have the form "id — etiqueta", and the apply handler splits the id back out of
        // that text.
        final ComboBox<String> combo = new ComboBox<>();
        try {
            final JsonNode perfiles = api().get("/api/asistente/perfiles");
            perfiles.forEach(p -> combo.getItems().add(
                p.get("id").asText() + " — " + p.get("etiqueta").asText()));
        } catch (final RuntimeException e) {
            // This message survives on screen because mostrarPaso clears mensaje before calling
            // this builder.
            mensaje.setText("No se pudo cargar la lista de perfiles: " + e.getMessage());
        }
        final Button aplicar = new Button("Aplicar perfil");
        aplicar.setOnAction(e -> {
            final String seleccion = combo.getValue();
            if (seleccion == null) {
                return;
            }
            // Everything before the first " — " is taken as the id, so "X — Y" yields "X". A combo
            // value always contains the separator, because it comes from the list built above.
            final String id = seleccion.substring(0, seleccion.indexOf(" — "));
            try {
                // A null usuarioId in the context makes Map.of throw NullPointerException. It is
                // caught below and shown in mensaje.
                api().post("/api/asistente/perfiles/aplicar", Map.of(
                    "entidadId", entidadId,
                    "perfil", id,
                    "usuarioId", Contexto.INSTANCIA.usuarioIdProperty().get()));
                mensaje.setText("Perfil aplicado — módulos activados.");
            } catch (final RuntimeException ex) {
                mensaje.setText("No se pudo aplicar el perfil: " + ex.getMessage());
            }
        });
        return List.of(new Label("Elija el perfil que más se parece a su negocio:"), combo, aplicar);
    }

    private List<Node> construirPasoClasificador(final String entidadId) {
        // El clasificador completo ya está cargado; este paso solo deja activas las
        // cuentas recomendadas para el giro.
        final Button usarRecomendado = new Button("Usar recomendado para mi giro");
        usarRecomendado.setOnAction(e -> {
            try {
                // The entity type is fixed as "mipyme". The response must carry cuentasActivadas,
                // which is reported as the count left active.
                final JsonNode resp = api().post(
                    "/api/asistente/clasificador-recomendado/aplicar",
                    Map.of("entidadId", entidadId, "tipoEntidad", "mipyme"));
                mensaje.setText("Quedaron activas " + resp.get("cuentasActivadas").asInt()
                    + " cuentas.");
            } catch (final RuntimeException ex) {
                mensaje.setText("No se pudo aplicar el clasificador recomendado: "
                    + ex.getMessage());
            }
        });
        return List.of(new Label("El clasificador completo de la 494/2016 ya está cargado. "
            + "Puede desactivar a mano lo que no use desde Sabal Base, o dejar solo lo "
            + "recomendado para su giro:"), usarRecomendado);
    }

    /**
     * Each visit makes one verification request. The third argument of each row is the step that
     * fixes it, and 0 means there is no step to go to.
     */
    private List<Node> construirPasoVerificacion(final String entidadId) {
        final VBox lista = new VBox(6);
        try {
            final JsonNode resp = api().get("/api/asistente/verificacion?entidadId=" + entidadId);
            lista.getChildren().addAll(
                filaVerificacion("Entidad configurada (NIT presente)", resp.get("entidadConfigurada").asBoolean(), 0),
                filaVerificacion("Perfil de negocio aplicado", resp.get("perfilAplicado").asBoolean(), 2),
                filaVerificacion("Clasificador con cuentas activas", resp.get("tieneCuentasActivas").asBoolean(), 3),
                filaVerificacion("Ejercicio abierto", resp.get("tieneEjercicioAbierto").asBoolean(), 0),
                filaVerificacion("Al menos un usuario con rol", resp.get("tieneUsuarios").asBoolean(), 6));
            if (resp.get("todoListo").asBoolean()) {
                mensaje.setText("Todo listo — el sistema está en condiciones de operar.");
            } else {
                mensaje.setText("Aún faltan pasos por completar — use \"Ir\" junto a cada ✗ para resolverlo.");
            }
        } catch (final RuntimeException e) {
            lista.getChildren().add(new Label("No se pudo verificar: " + e.getMessage()));
        }
        return List.of(lista);
    }

    /** Una fila de la lista de verificación final; si la comprobación falla y hay un
     *  paso destino (distinto de 0), ofrece un botón para ir a ese paso. */
    private HBox filaVerificacion(final String texto, final boolean ok, final int pasoDestino) {
        final Label etiqueta = new Label((ok ? "✓ " : "✗ ") + texto);
        etiqueta.setStyle(ok ? "-fx-text-fill: #1f5c4a;" : "-fx-text-fill: #c0392b;");
        // A passing check, or one with no target step, gets only its label.
        if (ok || pasoDestino == 0) {
            return new HBox(8, etiqueta);
        }
        final Button ir = new Button("Ir al paso " + pasoDestino);
        ir.setOnAction(e -> {
            // pasoActual is updated before the step is shown, so a later "Continuar" registers
            // that step.
            pasoActual = pasoDestino;
            mostrarPaso(pasoDestino);
        });
        return new HBox(8, etiqueta, ir);
    }

    /**
     * The current step is posted to avanzar (completo true) or saltar (false), and the wizard
     * moves to whatever step the server returns. On failure pasoActual stays put and only the
     * message changes.
     */
    private void registrarPaso(final boolean completo) {
        final String entidadId = Contexto.INSTANCIA.entidadIdProperty().get();
        try {
            final JsonNode resp = completo
                ? api().post("/api/asistente/avanzar", Map.of("entidadId", entidadId, "paso", pasoActual))
                : api().post("/api/asistente/saltar", Map.of("entidadId", entidadId, "paso", pasoActual));
            pasoActual = resp.get("pasoActual").asInt();
            mostrarPaso(pasoActual);
        } catch (final RuntimeException e) {
            mensaje.setText("No se pudo continuar: " + e.getMessage());
        }
    }
}
