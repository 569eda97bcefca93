/*
 * Central object handed to every module. The constructor loads the configuration, and initialize
 * builds the modules and brings them up in a fixed order. The getters hand out the shared actor
 * system, scheduler, modules and scene. The module fields are null until initialize has run, so
 * the module getters and the user and token calls work only after it. shutdown stops only the
 * scheduler, not the actor system.
 */
package com.zalvotor.core;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.core.module.auth.AuthModule;
import com.zalvotor.core.module.network.NetworkModule;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.module.user.UserModule;
import com.zalvotor.network.AppContext;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds the application's modules, its configuration (config.properties on the class path), a
 * shared scheduler and the main scene. The signed-in user and token are those of the auth module.
 */
public class ApplicationContext implements AppContext {

    private final ActorSystem actorSystem;
    private final Properties configuration = new Properties();
    /**
     * One daemon thread, so scheduled tasks run one at a time and never keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "context-executor");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A JavaFX property, so code can watch sceneProperty for scene changes instead of polling
     * getScene.
     */
    private final ObjectProperty<Scene> scene = new SimpleObjectProperty<>();

    private StorageModule storageModule;
    private AuthModule authModule;
    private ParameterModule parameterModule;
    private OrgModule orgModule;
    private NetworkModule networkModule;
    private UIModule uiModule;
    private UserModule userModule;

    public ApplicationContext(ActorSystem actorSystem) {
        this.actorSystem = actorSystem;
        try (InputStream in = ApplicationContext.class.getResourceAsStream("/config.properties")) {
            // Any read failure becomes UncheckedIOException, so construction fails.
            configuration.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Storage comes first, since auth reads the stored sign-in record, and auth before network,
     * which registers with the user and token that auth holds.
     */
    public void initialize() {
        // All modules are built before any is initialized, so each module's initialize can already
        // reach every other module through this context's getters.
        storageModule = new StorageModule(this);
        authModule = new AuthModule(this);
        parameterModule = new ParameterModule(this);
        orgModule = new OrgModule(this);
        networkModule = new NetworkModule(this);
        uiModule = new UIModule(this);
        userModule = new UserModule(this);
        storageModule.initialize();
        authModule.initialize();
        parameterModule.initialize();
        orgModule.initialize();
        networkModule.initialize();
        uiModule.initialize();
        userModule.initialize();
    }

    public void shutdown() {
        // shutdownNow interrupts the running task and drops the queued ones.
        executor.shutdownNow();
    }

    @Override
    public long getUserId() {
        // Needs the auth module to hold auth info. The value is read anew on each call, not cached
        // here.
        return authModule.authInfoProperty().get().getUserId();
    }

    @Override
    public String getToken() {
        // Same precondition as getUserId.
        return authModule.authInfoProperty().get().getToken();
    }

    @Override
    public Properties getConfiguration() {
        // Returns the live Properties object, not a copy, so changes made through it are seen by
        // every reader.
        return configuration;
    }

    public ActorSystem getActorSystem() {
        return actorSystem;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public StorageModule getStorageModule() {
        return storageModule;
    }

    public AuthModule getAuthModule() {
        return authModule;
    }

    public ParameterModule getParameterModule() {
        return parameterModule;
    }

    public OrgModule getOrgModule() {
        return orgModule;
    }

    public NetworkModule getNetworkModule() {
        return networkModule;
    }

    public UIModule getUiModule() {
        return uiModule;
    }

    public UserModule getUserModule() {
        return userModule;
    }

    public Scene getScene() {
        return scene.get();
    }

    public void setScene(Scene scene) {
        this.scene.set(scene);
    }

    public ObjectProperty<Scene> sceneProperty() {
        return scene;
    }
}
