/*
 * Binds the address form's text fields and country combo box to AddressVM and makes the combo box
 * show and parse countries by name. initialize binds every field first and only then calls
 * initializeData. That order means values pushed by the view model's listener reach controls that
 * are already connected.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

public class AddressView implements FxmlView<AddressVM> {

    @FXML
    private TextField street;
    @FXML
    private TextField streetNumber;
    @FXML
    private TextField additionalInfo;
    @FXML
    private TextField zipCode;
    @FXML
    private TextField city;
    @FXML
    private TextField latitude;
    @FXML
    private TextField longitude;
    @FXML
    private ComboBox<Country> country;
    @InjectViewModel
    private AddressVM viewModel;

    @FXML
    public void initialize() {
        street.textProperty().bindBidirectional(viewModel.streetProperty());
        streetNumber.textProperty().bindBidirectional(viewModel.streetNumberProperty());
        additionalInfo.textProperty().bindBidirectional(viewModel.additionalInfoProperty());
        zipCode.textProperty().bindBidirectional(viewModel.zipCodeProperty());
        city.textProperty().bindBidirectional(viewModel.cityProperty());
        // The coordinates are Double properties, so their text binding goes through a converter
        // between the field's text and the number.
        latitude.textProperty().bindBidirectional(viewModel.latitudeProperty(), new SafeDoubleStringConverter());
        longitude.textProperty().bindBidirectional(viewModel.longitudeProperty(), new SafeDoubleStringConverter());
        country.setConverter(new StringConverter<>() {
            @Override
            public String toString(Country c) {
                return c != null ? c.getCountryName() : null;
            }

            @Override
            public Country fromString(String s) {
                // Typed text matches only a country already in the item list whose name equals the
                // trimmed text; anything else gives null.
                return country.getItems().stream()
                        .filter(item -> item.getCountryName().equals(s.trim()))
                        .findFirst().orElse(null);
            }
        });
        country.setItems(viewModel.getCountryList());
        // With this binding direction, the view model's country starts as the combo box's current
        // value.
        viewModel.selectedCountryProperty().bindBidirectional(country.valueProperty());

        viewModel.initializeData();
    }

    public AddressVM getViewModel() {
        return viewModel;
    }

    /**
     * Clearing the selection first empties selectedCountry through the binding, which the view
     * model's reset leaves alone.
     */
    public void resetForm() {
        country.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }
}
