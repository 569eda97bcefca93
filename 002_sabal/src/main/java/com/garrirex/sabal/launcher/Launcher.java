package com.garrirex.sabal.launcher;

import com.garrirex.sabal.api.Aplicacion;
import com.garrirex.sabal.api.configuracion.CifradoBaseDeDatosEnReposo;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.VentanaLogin;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Punto de entrada de la aplicacion de escritorio. Modela dos modos:
 *
 * <ul>
 *   <li><b>Aplicacion completa (servidor embebido)</b>: arranca el motor
 *       Spring Boot y la interfaz JavaFX en un mismo proceso, en un puerto
 *       local.</li>
 *   <li><b>Cliente remoto</b>: no levanta el motor; la interfaz JavaFX se
 *       conecta por HTTP al servidor indicado en su configuracion (si no hay
 *       URL guardada, se solicita y se guarda para el proximo arranque).</li>
 * </ul>
 */
public class Launcher extends Application {

    /**
     * Must match the "server.port" value set in init(); the embedded-mode client reaches its own
     * engine through this URL.
     */
    private static final String URL_BASE = "http://localhost:8477";

    /** Ruta donde el cliente remoto guarda la URL del servidor. */
    private static final java.nio.file.Path RUTA_CONFIG_CLIENTE =
            java.nio.file.Path.of(System.getProperty("user.home"), ".contabilidad-mipymes", "cliente.properties");

    /** Contexto del motor embebido (null en modo cliente remoto). */
    private static ConfigurableApplicationContext contextoSpring;

    /** true si la aplicacion trabaja contra un servidor remoto y no tiene motor propio. */
    private boolean modoRemoto;
    /** URL del servidor remoto cuando {@link #modoRemoto} es true. */
    private String urlServidorRemoto;

    public static void main(String[] args) {
        // Registrar toda excepcion no atrapada que escape de un hilo en el
        // archivo de diagnostico. Se instala antes de cualquier otra cosa
        // para cubrir toda la vida del proceso, incluido el motor embebido.
        Thread.setDefaultUncaughtExceptionHandler((hilo, error) ->
                com.garrirex.sabal.desktop.RegistroDiagnostico.registrar(
                        "excepción no atrapada (" + hilo.getName() + ")", error.toString(), error));
        // Cerrar la ventana no termina el hilo de JavaFX: el unico cierre
        // completo es "Salir" en la bandeja.
        Platform.setImplicitExit(false);
        launch(args);
    }

    /**
     * Runs before start() and off the JavaFX thread. A remote client leaves the local database as
     * it is: still encrypted at rest, with any prepared restore still pending. Otherwise the
     * at-rest copy is decrypted before Spring Boot opens the database; the engine applies a
     * pending restore over it as it starts.
     */
    @Override
    public void init() {
        // Si existe el archivo de configuración del cliente, la aplicación es
        // un cliente remoto. De lo contrario, es la versión completa que
        // levanta el servidor de manera local.
        modoRemoto = Files.exists(RUTA_CONFIG_CLIENTE);
        // Remote mode depends only on the client file existing. A file that is unreadable or has
        // no URL still counts as remote, and start() then asks for the address.
        if (modoRemoto) {
            urlServidorRemoto = leerUrlDelArchivoDeConfiguracion();
            // Cliente ligero: no levanta el motor local.
            return;
        }
        // Si existe la copia cifrada en reposo, se reconstruye el archivo
        // real antes de que Spring Boot abra la base de datos.
        descifrarBaseDeDatosSiEstaCifradaEnReposo();
        // Aplicación completa: levantamos el servidor Spring Boot embebido.
        contextoSpring = new SpringApplicationBuilder(Aplicacion.class)
                .properties(java.util.Map.of(
                        "server.port", "8477",
                        // Escucha SOLO en loopback: el motor embebido no debe
                        // aceptar conexiones de la red.
                        "server.address", "127.0.0.1",
                        // Las migraciones de Flyway se desactivan.
                        "spring.flyway.enabled", "false",
                        // Sin banner de arranque.
                        "spring.main.banner-mode", "off"))
                // Spring Boot pondría java.awt.headless=true y sin AWT no hay bandeja (ni "Salir").
                .headless(false)
                .run();
        // Archivo de diagnostico del motor embebido, con rotacion por fecha y
        // tamaño: ROOT queda en WARN y los paquetes com.garrirex.sabal en INFO.
        configurarRegistroDeArchivoDelServidor();
    }

    /**
     * Called after Spring Boot has started, because Spring Boot sets up Logback during startup and
     * would replace an appender added earlier. Each file is capped at 20MB, with %i numbering
     * extra files in the same day, for example servidor-<date>.0.log.gz and then .1. History is
     * kept for 30 days and 200MB in total, whichever limit comes first.
     */
    private static void configurarRegistroDeArchivoDelServidor() {
        String directorioDiagnostico =
                java.nio.file.Path.of(System.getProperty("user.home"), ".contabilidad-mipymes", "logs").toString();
        ch.qos.logback.classic.LoggerContext contexto =
                (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.encoder.PatternLayoutEncoder codificador = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
        codificador.setContext(contexto);
        codificador.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} -- %msg%n");
        // The encoder and the policy must each be started before the appender that uses them.
        codificador.start();

        ch.qos.logback.core.rolling.RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent> apendice =
                new ch.qos.logback.core.rolling.RollingFileAppender<>();
        apendice.setContext(contexto);
        apendice.setName("ARCHIVO_DIAGNOSTICO");
        apendice.setFile(directorioDiagnostico + "/servidor.log");
        apendice.setEncoder(codificador);

        ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy<ch.qos.logback.classic.spi.ILoggingEvent> politica =
                new ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy<>();
        politica.setContext(contexto);
        // The policy needs its parent appender to know the active file it rolls.
        politica.setParent(apendice);
        politica.setFileNamePattern(directorioDiagnostico + "/servidor-%d{yyyy-MM-dd}.%i.log.gz");
        politica.setMaxFileSize(ch.qos.logback.core.util.FileSize.valueOf("20MB"));
        politica.setMaxHistory(30);
        politica.setTotalSizeCap(ch.qos.logback.core.util.FileSize.valueOf("200MB"));
        politica.start();
        apendice.setRollingPolicy(politica);
        apendice.start();

        ch.qos.logback.classic.Logger raiz = contexto.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // WARN applies to every logger; only the com.garrirex.sabal subtree is raised to INFO.
        raiz.setLevel(ch.qos.logback.classic.Level.WARN);
        raiz.addAppender(apendice);
        contexto.getLogger("com.garrirex.sabal").setLevel(ch.qos.logback.classic.Level.INFO);
    }

    @Override
    public void start(Stage stagePrimario) {
        // Verificar si es el cliente ligero pero aún no sabe a qué servidor conectarse
        if (modoRemoto && (urlServidorRemoto == null || urlServidorRemoto.isBlank())) {
            mostrarConfiguracionServidor(stagePrimario, url -> continuarArranque(stagePrimario, url));
            return;
        }
        // En la aplicación completa de servidor embebido se usa la URL localhost.
        String urlBase = modoRemoto ? urlServidorRemoto : URL_BASE;
        continuarArranque(stagePrimario, urlBase);
    }

    private void continuarArranque(Stage stagePrimario, String urlBase) {
        ApiClient api = new ApiClient(urlBase);

        // Esperamos a que el backend local o remoto esté disponible.
        if (!esperarBackendListo(api)) {
            // The wording depends on the mode, because only a remote address is something the user
            // can correct.
            Alert alerta = new Alert(Alert.AlertType.ERROR, modoRemoto
                    ? "No se pudo conectar con el servidor Sabal en " + urlBase + ". Verifique la dirección e inténtelo de nuevo."
                    : "El servicio local no respondió a tiempo. Cierre la aplicación e inténtelo de nuevo.",
                    ButtonType.OK);
            alerta.showAndWait();
            // Implicit exit is off, so closing the alert would not end the process. Exiting has to
            // be explicit.
            Platform.exit();
            return;
        }

        // Bandeja del sistema: desde aqui se puede reabrir la ventana de
        // acceso y salir de verdad.
        instalarBandejaDelSistema(api);
        boolean usuariosExisten = usuariosExisten(api);
        
        // Abre la ventana de acceso, tras el login o directamente si no hay usuarios.
        Runnable abrirVentanaAcceso = () -> {
            VentanaAcceso ventanaAcceso = new VentanaAcceso(api);
            ventanaAcceso.mostrarEn(stagePrimario, "Ventana de acceso");
        };
        
        if (usuariosExisten) {
            // Si ya hay usuarios configurados, se muestra primero la ventana de login.
            new VentanaLogin(api).mostrarEn(stagePrimario, abrirVentanaAcceso);
        } else {
            // Si no existen usuarios todavía, se abre directamente la ventana de acceso.
            abrirVentanaAcceso.run();
        }

        // The handler is empty on purpose. With a tray, implicit exit is off, so the window only
        // hides and the process stays alive for the tray menu.
        stagePrimario.setOnCloseRequest(e -> {
            // Cerrar la ventana no apaga la aplicacion; sigue en la bandeja.
        });
    }

    /**
     * Muestra una ventana sencilla pidiendo al usuario la URL del servidor remoto
     * cuando la aplicación fue iniciada en modo cliente ligero y no posee configuración previa.
     */
    private void mostrarConfiguracionServidor(Stage stage, java.util.function.Consumer<String> alConfirmar) {
        // Se crea un campo de texto con un valor predeterminado para facilitar el formato correcto.
        TextField campoUrl = new TextField("https://"); 
        Label estado = new Label();
        estado.setWrapText(true);
        estado.setStyle("-fx-text-fill: #c0392b;");

        Button conectar = new Button("Conectar");
        Runnable intentar = () -> {
            String url = campoUrl.getText().strip();
            // La dirección debe empezar con el esquema HTTP o HTTPS.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                estado.setText("La dirección debe empezar con http:// o https://");
                return;
            }
            // This runs after the scheme check and rejects the prefilled value when nothing
            // follows the scheme.
            if (url.equals("http://") || url.equals("https://")) {
                estado.setText("Escriba la dirección del servidor.");
                return;
            }
            try {
                new ApiClient(url).get("/api/auth/estado");
            } catch (RuntimeException ex) {
                estado.setText("No se pudo conectar con el servidor en esa dirección.");
                return;
            }
            try {
                // Se guarda la URL en el directorio home del usuario.
                guardarUrlServidor(url);
            } catch (IOException ex) {
                estado.setText("No se pudo guardar la configuración: " + ex.getMessage());
                return;
            }
            // Set before the callback so this instance also holds the URL that was just saved.
            urlServidorRemoto = url;
            // Continuamos el arranque con la nueva URL.
            alConfirmar.accept(url);
        };

        conectar.setOnAction(e -> intentar.run());
        campoUrl.setOnAction(e -> intentar.run());

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(24));
        grid.setHgap(10);
        grid.setVgap(12);
        
        // Construimos la disposición visual simple para preguntar la dirección del backend.
        int fila = 0;
        grid.addRow(fila++, new Label("Sabal — Cliente remoto"));
        grid.addRow(fila++, new javafx.scene.control.Label(
                "Dirección del servidor Sabal (ej. https://sabal.miempresa.cu:8443):"));
        grid.addRow(fila++, campoUrl);
        grid.addRow(fila++, conectar);
        grid.addRow(fila, estado);

        Scene escena = new Scene(grid, 420, 220);
        var css = getClass().getResource("/tema/tema.css");
        if (css != null) {
            escena.getStylesheets().add(css.toExternalForm());
        }
        stage.setScene(escena);
        stage.setTitle("Sabal — Configurar servidor");
        stage.show();
        
        // Se permite escribir directamente sobre el texto ya precargado colocando el foco al final.
        campoUrl.requestFocus();
        campoUrl.selectEnd();
    }

    /** Lee la URL del servidor remoto desde la configuración guardada. */
    private String leerUrlDelArchivoDeConfiguracion() {
        Properties propiedades = new Properties();
        try (InputStream entrada = Files.newInputStream(RUTA_CONFIG_CLIENTE)) {
            propiedades.load(entrada);
        } catch (IOException e) {
            // Sin URL legible se pedirá la dirección al usuario.
            return null;
        }
        String url = propiedades.getProperty("servidor.url");
        // A missing or blank value returns null, which makes start() show the address prompt.
        return url == null || url.isBlank() ? null : url.strip();
    }

    /** Persiste la URL del servidor remoto para proximos arranques. */
    private void guardarUrlServidor(String url) throws IOException {
        // Se asegura que la jerarquía de directorios exista antes de guardar las propiedades.
        Files.createDirectories(RUTA_CONFIG_CLIENTE.getParent());
        // Overwrites the whole file with a single key, the one that
        // leerUrlDelArchivoDeConfiguracion() reads back.
        Files.writeString(RUTA_CONFIG_CLIENTE, "servidor.url=" + url + System.lineSeparator());
    }

    /** Descifra la copia en reposo de la base de datos, si existe. */
    private void descifrarBaseDeDatosSiEstaCifradaEnReposo() {
        com.garrirex.sabal.api.configuracion.CifradoBaseDeDatosEnReposo.descifrarSiExiste(
                java.nio.file.Path.of(System.getProperty("user.home"), ".contabilidad-mipymes"));
    }

    /** Cifrado en reposo al cerrar. En cliente remoto no hay base local. */
    private void cifrarBaseDeDatosEnReposo() {
        // A remote client never decrypted the local database, so there is nothing to encrypt.
        if (modoRemoto) return;
        java.nio.file.Path datos = java.nio.file.Path.of(System.getProperty("user.home"),
                ".contabilidad-mipymes");
        CifradoBaseDeDatosEnReposo.cifrarSiExiste(datos);
    }

    /** Motor arrancado: se espera a que el backend responda antes de pintar la interfaz. */
    private boolean esperarBackendListo(ApiClient api) {
        // 40 attempts with 250 ms pauses give at least 10 seconds. The real wait is longer,
        // because the time each failed request takes is added on top.
        int intento = 0;
        // Reintentar durante 10 segundos en pasos de 250 ms antes de abortar.
        while (intento < 40) {
            try {
                api.get("/api/auth/estado");
                return true;
            } catch (RuntimeException e) {
                try {
                    Thread.sleep(250);
                    intento++;
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up immediately instead of continuing
                    // to wait.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // All 40 attempts failed. The caller shows the error and exits.
        return false;
    }

    /**
     * Any failure while querying the state counts as "users exist", so the login window is shown
     * first.
     */
    private static boolean usuariosExisten(ApiClient api) {
        try {
            return api.get("/api/auth/estado").get("usuariosExisten").asBoolean();
        } catch (RuntimeException e) {
            // Si falla la consulta se trata como si ya hubiera usuarios.
            return true;
        }
    }

    /** Icono en el area de notificacion con menu Abrir / Salir. */
    private void instalarBandejaDelSistema(ApiClient api) {
        // Without tray support no icon is installed, so closing the last window exits instead.
        if (!SystemTray.isSupported()) {
            Platform.setImplicitExit(true);
            return;
        }
        try {
            SystemTray bandeja = SystemTray.getSystemTray();
            // Cargamos el icono png de la bandeja; si no existe, se usa una imagen vacia.
            URL iconoUrl = getClass().getResource("/icono/icono-bandeja.png");
            Image imagen = iconoUrl != null
                    ? Toolkit.getDefaultToolkit().getImage(iconoUrl)
                    : Toolkit.getDefaultToolkit().createImage(new byte[0]); // fallback: imagen vacia
            PopupMenu menu = new PopupMenu();
            MenuItem abrir = new MenuItem("Abrir ventana de acceso");
            // AWT menu actions run on the AWT event thread, so any JavaFX work must be handed to
            // the JavaFX thread.
            abrir.addActionListener(e -> Platform.runLater(() -> {
                // Uses a new Stage so it does not depend on the state of the primary window, which
                // may be hidden.
                Stage stageBandeja = new Stage();
                Runnable abrirAcceso = () -> new VentanaAcceso(api).mostrarEn(stageBandeja, "Ventana de acceso");
                if (usuariosExisten(api) && !api.tieneSesion()) {
                    new VentanaLogin(api).mostrarEn(stageBandeja, abrirAcceso);
                } else {
                    abrirAcceso.run();
                }
            }));
            MenuItem salir = new MenuItem("Salir");
            // Salir is the only path that closes Spring and encrypts the database before ending
            // the process.
            salir.addActionListener(e -> Platform.runLater(this::salirDeLaAplicacion));
            menu.add(abrir);
            menu.addSeparator();
            menu.add(salir);
            TrayIcon iconoBandeja = new TrayIcon(imagen, "Sabal", menu);
            iconoBandeja.setImageAutoSize(true);
            bandeja.add(iconoBandeja);
        } catch (AWTException e) {
            // Sin bandeja la aplicacion sigue funcionando.
            Platform.setImplicitExit(true);
        }
    }

    /** "Salir de Sabal" (Platform.exit) cierra igual que "Salir" de la bandeja: motor, cifrado y proceso. */
    @Override
    public void stop() {
        salirDeLaAplicacion();
    }

    /**
     * The order is fixed: close Spring so it releases data.db, then encrypt the file, and only
     * then end the process.
     */
    private void salirDeLaAplicacion() {
        // Apagamos Spring Boot para que libere la base de datos local.
        if (contextoSpring != null) {
            contextoSpring.close();
        }
        // Con el motor ya apagado, se actualiza la copia cifrada en reposo.
        try {
            cifrarBaseDeDatosEnReposo();
        } catch (IllegalStateException e) {
            // The process still ends; data.db stays in clear and is encrypted at the next exit.
            new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK).showAndWait();
        }
        Platform.exit();
        // Needed because the AWT tray thread and the implicit-exit setting would keep the JVM
        // alive after Platform.exit().
        System.exit(0);
    }
}
