/*
 * Drives an auth form with a register/sign-in toggle and two panels, one for entering name and
 * contact data and one for entering a received code. The text fields are bound two-way to AuthVM,
 * and which panel shows follows the auth state in the module's authInfo, both at start and
 * whenever that value changes. sendData commits the form and then either starts auth or validates
 * the code, depending on the visible panel, while goToPreviousView returns to the entry panel.
 */
package com.zalvotor.ui.view.auth;

import com.zalvotor.model.dto.idm.AuthData;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AuthView implements FxmlView<AuthVM>, Initializable {

    @FXML
    private HBox toggleBox;
    @FXML
    private VBox registerBox;
    @FXML
    private VBox verifyBox;
    @FXML
    private Label verifyLabel;
    @FXML
    private Label yourName;
    @FXML
    private TextField lastName;
    @FXML
    private TextField firstName;
    @FXML
    private TextField contactInfo;
    @FXML
    private TextField tmpCode;

    /**
     * Kept as a field because sendData and goToPreviousView check whether sign-in is chosen.
     */
    private ToggleButton signIn;

    @InjectViewModel
    private AuthVM viewModel;

    @Override
	public void initialize(URL location, ResourceBundle resources) {

        // The toggle buttons are created in code, not FXML; sharing one group makes register and
        // sign in mutually exclusive.
        ToggleGroup toggleGroup = new ToggleGroup();
        ToggleButton register = new ToggleButton("Register");
        signIn = new ToggleButton("Sign in");
        register.setToggleGroup(toggleGroup);
        signIn.setToggleGroup(toggleGroup);

        toggleBox.getChildren().add(register);
        toggleBox.getChildren().add(signIn);

        // The name label and name fields show only while register is selected, and managed follows
        // visible so hidden ones free their space.
        yourName.managedProperty().bind(yourName.visibleProperty());
        yourName.visibleProperty().bind(register.selectedProperty());

        firstName.managedProperty().bind(firstName.visibleProperty());
        firstName.visibleProperty().bind(register.selectedProperty());
        
        lastName.managedProperty().bind(lastName.visibleProperty());
        lastName.visibleProperty().bind(register.selectedProperty());

        // Register is selected at start, so the name fields are shown first.
        register.setSelected(true);

        lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());
        firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
        contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
        tmpCode.textProperty().bindBidirectional(viewModel.tmpCodeProperty());
        
        // The verify label mirrors the typed contact info, so text entered on the entry panel
        // appears as is on the code panel.
        verifyLabel.textProperty().bind(contactInfo.textProperty());

        registerBox.managedProperty().bind(registerBox.visibleProperty());
        verifyBox.managedProperty().bind(verifyBox.visibleProperty());

        
        // Sets the initial panel: NO_AUTH shows only the entry panel, and any other state hides it
        // and shows the code panel.
        if (viewModel.auth().authInfoProperty().getValue().getAuthState() == AuthData.State.NO_AUTH) {
            verifyBox.setVisible(false);
        } else {
            registerBox.setVisible(false);
            verifyBox.setVisible(true);
        }

        // Called after the text bindings so the reload pushes model values into fields that are
        // already bound.
        viewModel.bindModel();
        viewModel.auth().authInfoProperty().addListener((observable, old, newVal) -> {
            // A null auth value leaves both panels as they were.
            if (newVal == null) {
                return;
            } else {
                if (newVal.getAuthState() == AuthData.State.NO_AUTH) {
                    verifyBox.setVisible(false);
                    registerBox.setVisible(true);
                } else {
                    registerBox.setVisible(false);
                    verifyBox.setVisible(true);
                }
            }
        });
    }

    public void sendData() {

        // sign in needs no names, so placeholder values are filled in
        if (this.signIn.isSelected()) {
            this.firstName.setText("l");
            this.lastName.setText("l");
        }
        viewModel.save();

        // The visible panel decides the step: the code panel validates the code and the entry
        // panel starts auth.
        if (verifyBox.isVisible()) {
            viewModel.auth().validateCode();
        } else {
            viewModel.auth().startAuth();
        }
    }

    /**
     * Blanks the placeholder names only in sign-in mode, then shows the entry panel again without
     * changing the auth state itself.
     */
    public void goToPreviousView() {

        if (this.signIn.isSelected()) {
            this.firstName.setText("");
            this.lastName.setText("");
        }
        verifyBox.setVisible(false);
        registerBox.setVisible(true);
    }
}
