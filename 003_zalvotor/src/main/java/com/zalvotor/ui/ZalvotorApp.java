/*
 * JavaFX application that loads the window icons, starts the actor system and builds the shared
 * context, then shows the home view or an auth window depending on the stored auth state. Two
 * property listeners then switch windows: auth-state changes move between the auth stage and the
 * home view, and organization selection moves between the main and home views. Every view is shown
 * in one Scene, built on the first show, whose root is swapped on later switches. stop shuts down
 * the context and then the actor system.
 */
package com.zalvotor.ui;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.actor.runtime.ActorRuntime;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.ui.event.ShortcutMapper;
import com.zalvotor.ui.view.HomeVM;
import com.zalvotor.ui.view.HomeView;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.auth.AuthVM;
import com.zalvotor.ui.view.auth.AuthView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ZalvotorApp extends Application {
    /**
     * Static so that code with no reference to this Application instance can reach the context
     * through context().
     */
    private static ApplicationContext context;

    private ActorSystem actorSystem;
    private ViewTuple<HomeView, HomeVM> homeView;
    private ViewTuple<MainView, MainVM> mainView;

    private Stage authStage;
    private Scene scene;

    private Image icon32, icon64, icon128, icon256;

    /**
     * True while the auth stage is showing; the auth listener reads it to decide whether to close
     * that stage or open it.
     */
    private final AtomicBoolean authVisible = new AtomicBoolean(false);

    @Override
    public void start(Stage stage) throws Exception {
        // Application Icons.
        icon32 = new Image(Objects.requireNonNull(ZalvotorApp.class.getResourceAsStream("img/icon32.png")));
        icon64 = new Image(Objects.requireNonNull(ZalvotorApp.class.getResourceAsStream("img/icon64.png")));
        icon128 = new Image(Objects.requireNonNull(ZalvotorApp.class.getResourceAsStream("img/icon128.png")));
        icon256 = new Image(Objects.requireNonNull(ZalvotorApp.class.getResourceAsStream("img/icon256.png")));

        stage.setTitle("Zalvotor");
        stage.getIcons().addAll(icon32, icon64, icon128, icon256);

        // Initialize ActorSystem.
        actorSystem = ActorRuntime.create();
        actorSystem.start();

        // Initialize Application Context
        context = new ApplicationContext(actorSystem);
        context().initialize();

        // Set Default Resource Bundle
        ResourceBundle resourceBundle = ResourceBundle.getBundle("LangBundle", new Locale("uz"));
        MvvmFX.setGlobalResourceBundle(resourceBundle);

        // When already registered, the home view is shown right away and no auth stage is built.
        // Otherwise the primary stage stays hidden until a listener below calls show.
        if (context().getAuthModule().authInfoProperty().get().getAuthState() == AuthData.State.REGISTERED) {
            // Load Home View.
            homeView = FluentViewLoader.fxmlView(HomeView.class).load();

            // Show Application Window.
            show(stage, homeView.getView());
            homeView.getCodeBehind().reloadData();
        }
        else {
            // Show Auth Window.
            showAuthStage();
        }

        // Auth state listener
        context().getAuthModule().authInfoProperty()
                .addListener((observable, old, newVal) -> {
                    // Acts only while the auth stage is showing, so a later REGISTERED value does
                    // not reshow anything. The home view is loaded only once and then reused.
                    if (authVisible.get() && newVal != null && newVal.getAuthState() == AuthData.State.REGISTERED) {
                        // Close Auth Stage
                        authStage.hide();
                        authVisible.set(false);

                        if (homeView == null) {
                            homeView = FluentViewLoader.fxmlView(HomeView.class).load();
                        }

                        // Show Application Stage
                        show(stage, homeView.getView());
                        homeView.getCodeBehind().reloadData();
                    }
                    else if (!authVisible.get() && newVal != null && newVal.getAuthState() == AuthData.State.NO_AUTH) {
                        // Close Stage.
                        stage.hide();

                        // Show Auth Stage.
                        showAuthStage();
                    }
                });

        // Organization Listener
        context().getOrgModule().selectedOrganizationProperty()
                .addListener((observable, old, newVal) -> {
                    // A selected organization loads the main view on first use; a cleared
                    // selection puts the home view back in the same scene.
                    if (newVal != null) {
                        if (mainView == null) {
                            mainView = FluentViewLoader.fxmlView(MainView.class).load();
                        }

                        // Show Application Stage
                        show(stage, mainView.getView());
                        mainView.getCodeBehind().reloadData();
                    }
                    else {
                        // Needs homeView to have been loaded by one of the REGISTERED paths above.
                        show(stage, homeView.getView());
                        homeView.getCodeBehind().reloadData();
                    }
                });
    }

    /**
     * Each call loads a fresh auth view and builds a new Stage, replacing the earlier authStage
     * reference. The flag is set only after the stage is shown.
     */
    private void showAuthStage() {
        ViewTuple<AuthView, AuthVM> authTuple = FluentViewLoader.fxmlView(AuthView.class).load();
        authStage = new Stage();
        authStage.setTitle("Auth");
        authStage.getIcons().addAll(icon32, icon64, icon128, icon256);
        authStage.setScene(new Scene(authTuple.getView()));
        authStage.show();

        authVisible.set(true);
    }

    /**
     * The first call creates the single Scene, attaches it to the stage, hands it to the context
     * and installs shortcuts on it. Later calls only swap the root, so the shortcuts and the
     * context's scene stay on that same Scene.
     */
    private void show(Stage stage, Parent root) {
        if (scene == null) {
            scene = new Scene(root);
            stage.setScene(scene);

            context.setScene(scene);

            // Install Shortcuts Here
            ShortcutMapper.install(scene);
        }
        else {
            scene.setRoot(root);
        }

        stage.show();
    }

    /**
     * The context is shut down before the actor system it was built on.
     */
    @Override
    public void stop() throws Exception {
        context().shutdown();
        actorSystem.shutdownWithActors(true);

        super.stop();
    }

    //#############################################################################################
    // Application Context
    //#############################################################################################
    public static ApplicationContext context() {
        // Null until start has assigned it.
        return context;
    }
}
