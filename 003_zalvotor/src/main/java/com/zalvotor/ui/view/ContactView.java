/*
 * Connects the contact form's controls to ContactVM in both directions and then starts the view
 * model's listener.
 */
package com.zalvotor.ui.view;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class ContactView implements FxmlView<ContactVM> {

    @FXML
    private Label infoLabel;
    @FXML
    private TextArea additionalInfo;
    @FXML
    private TextField emailAddress;
    @FXML
    private TextField phoneNumber;
    @InjectViewModel
    private ContactVM viewModel;

    @FXML
    public void initialize() {
        // The label and text area leave the layout when hidden, and the label's visibility follows
        // the text area. Hiding the text area through getAdditionalInfo therefore hides both and
        // frees their space.
        infoLabel.managedProperty().bind(infoLabel.visibleProperty());
        infoLabel.visibleProperty().bind(additionalInfo.visibleProperty());
        additionalInfo.managedProperty().bind(additionalInfo.visibleProperty());
        additionalInfo.textProperty().bindBidirectional(viewModel.additionalInfoProperty());
        emailAddress.textProperty().bindBidirectional(viewModel.emailAddressProperty());
        phoneNumber.textProperty().bindBidirectional(viewModel.phoneNumberProperty());

        viewModel.initializeData();
    }

    public TextArea getAdditionalInfo() {
        return additionalInfo;
    }

    public ContactVM getViewModel() {
        return viewModel;
    }

    /**
     * Only the view model is reset; the bound fields empty through its listener.
     */
    public void resetForm() {
        viewModel.clearFormData();
    }
}
