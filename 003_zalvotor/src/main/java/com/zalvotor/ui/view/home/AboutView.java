package com.zalvotor.ui.view.home;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Fills the about labels when FXML loads; the version comes from the view model.
 */
public class AboutView implements FxmlView<AboutVM> {

	@FXML
	private Label appName;
	@FXML
	private Label version;
	@FXML
	private Label copyright;

	@InjectViewModel
	private AboutVM viewModel;

	@FXML
	public void initialize() {
		appName.setText("Zalvotor");				
		version.setText("Version: " + viewModel.getVersion());
		copyright.setText("© 2026 Zalvotor");
	}
}
