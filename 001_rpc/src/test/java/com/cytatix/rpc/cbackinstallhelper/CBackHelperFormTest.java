/*
 * Drives the install helper's JavaFX form as a user would. Every read or change of the UI goes
 * through onFx, which runs it on the FX thread and waits for the result. The test first fills only
 * the two passwords and expects a refusal with no config written. It then adds the admin's email
 * and names and expects the install to finish, writing the encrypted config, the database folder
 * and setenv.bat. Finally it marks the install done, so RpcInstall.ensureServed won't redo it.
 */
package com.cytatix.rpc.cbackinstallhelper;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rpc.RpcInstall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * The install helper's form as a user fills it, in RPC_HOME/bin with the host stand-ins. It runs
 * first, so the server tests run on the database and admin it made.
 */
@Order(1)
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class CBackHelperFormTest {

    /**
     * The CompletableFuture carries either the value or the exception back from the FX thread; get
     * waits at most three minutes and then throws TimeoutException.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(3, TimeUnit.MINUTES);
    }

    @Test
    void formRefusesAnEmptyFieldThenInstalls() throws Exception {
        RpcInstall.clean();
        // The toolkit must be started before a Stage is made; implicit exit is turned off so
        // closing the window doesn't stop the FX platform.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        Stage stage = onFx(() -> {
            Stage window = new Stage();
            new CBackHelperApplication().start(window);
            return window;
        });
        Scene scene = stage.getScene();
        Label message = (Label) scene.lookup("#welcomeText");
        Button proceed = (Button) scene.lookup("#continueButton");
        Path config = RpcInstall.home().resolve("config/rpc-central.properties");

        // With the admin email still empty, Continue must refuse and leave no config file behind.
        String refused = onFx(() -> {
            ((TextInputControl) scene.lookup("#dbPasswordField")).setText(RpcInstall.DB_PASSWORD);
            ((TextInputControl) scene.lookup("#rpcPasswordField")).setText(RpcInstall.ADMIN_PASSWORD);
            proceed.fire();
            return message.getText();
        });
        assertThat(refused).isEqualTo("Please enter an admin email address");
        assertThat(config).doesNotExist();

        String done = onFx(() -> {
            ((TextInputControl) scene.lookup("#adminUserField")).setText(RpcInstall.ADMIN_EMAIL);
            ((TextInputControl) scene.lookup("#firstNameField")).setText("Ada");
            ((TextInputControl) scene.lookup("#lastNameField")).setText("Admin");
            proceed.fire();
            return message.getText();
        });
        assertThat(done).isEqualTo("Installation Successful");
        assertThat(proceed.isDisabled()).isTrue();
        // The config must hold the database password in its encrypted ENC(...) form, never as
        // plain text.
        assertThat(Files.readString(config)).startsWith("spring.datasource.password=ENC(");
        assertThat(RpcInstall.home().resolve("db/rpccentral")).isDirectory();
        assertThat(Files.readString(RpcInstall.home().resolve("bin/setenv.bat")))
                .contains("set RPC_HOME=" + RpcInstall.home().toRealPath());
        // Without this, the server tests would clean RPC_HOME and reinstall over the database this
        // form made.
        RpcInstall.setInstalled();
        onFx(() -> {
            stage.close();
            return null;
        });
    }
}
