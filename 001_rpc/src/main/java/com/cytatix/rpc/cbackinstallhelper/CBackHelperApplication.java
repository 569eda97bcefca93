/*
 * Starts the JavaFX installer window. It loads the form layout from an FXML resource and shows it
 * in a titled scene sized 440 by 420.
 */
package com.cytatix.rpc.cbackinstallhelper;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CBackHelperApplication extends Application {
	
	Logger logger = LoggerFactory.getLogger(CBackHelperApplication.class);
	
	@Override
	public void start(Stage stage) throws IOException {
		logger.info("CBackHelperApplication start");
		// The resource name is resolved relative to this class's package, so the FXML file must
		// sit at the same package path on the classpath.
		FXMLLoader fxmlLoader = new FXMLLoader(CBackHelperApplication.class.getResource("CBackHelper-view.fxml"));
		Scene scene = new Scene((Parent) fxmlLoader.load(), 440, 420);
		stage.setTitle("RapidID Central Install Helper");
		stage.setScene(scene);
		stage.show();
	}

	public static void main(String[] args) {
		launch();
	}
}
