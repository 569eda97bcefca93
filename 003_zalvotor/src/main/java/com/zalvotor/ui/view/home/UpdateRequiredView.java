/*
 * Builds a static notice telling the user that an update is required. It shows a title, a
 * description, and the current and minimum versions passed to the constructor. All texts come from
 * MvvmFX.i18n keys, and nothing on the screen reacts to input.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.ui.util.MvvmFX;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class UpdateRequiredView extends StackPane {
	private final UpdateRequiredVM viewModel = new UpdateRequiredVM();

	public UpdateRequiredView(String currentVersion, String minRequiredVersion) {
		Label titleLabel = new Label(MvvmFX.i18n("UpdateRequiredView.title"));
		titleLabel.setWrapText(true);
		titleLabel.setFont(Font.font(24));

		// The two %n add platform line breaks after the description, which leaves blank space
		// inside the label.
		Label descriptionLabel = new Label(
				String.format("%s%n%n", MvvmFX.i18n("UpdateRequiredView.description")));
		descriptionLabel.setWrapText(true);
		descriptionLabel.setFont(Font.font(18));
		descriptionLabel.setMaxWidth(450);
		descriptionLabel.setTextAlignment(TextAlignment.CENTER);

		Label minVersion = new Label(
				String.format("%s %s", MvvmFX.i18n("UpdateRequiredView.minVersion"), minRequiredVersion));
		Label yourVersion = new Label(
				String.format("%s %s", MvvmFX.i18n("UpdateRequiredView.currentVersion"), currentVersion));

		// The current version is always listed above the minimum version, whatever order the
		// constructor takes them in.
		VBox contentBox = new VBox(24, titleLabel, descriptionLabel, yourVersion, minVersion);
		contentBox.setAlignment(Pos.CENTER);
		contentBox.setPadding(new Insets(45, 24, 45, 24));
		contentBox.setStyle("-fx-background-color: #eef2f7;");

		getChildren().add(contentBox);
	}

	public UpdateRequiredVM getViewModel() {
		return viewModel;
	}

}
