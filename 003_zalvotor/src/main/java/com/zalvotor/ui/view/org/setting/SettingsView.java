/*
 * Binds the settings form controls to SettingsVM in both directions: the currency combo box, two
 * text fields read as bytes, and three check boxes. initialize makes every binding before it calls
 * initializeData. resetForm clears the combo box selection and then the view model.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.util.converter.ByteStringConverter;

public class SettingsView implements FxmlView<SettingsVM> {

    @FXML
    private ComboBox<Currency> currency;
    @FXML
    private TextField defaultReservationDays;
    @FXML
    private TextField minPriceMarkup;
    @FXML
    private CheckBox adjustPriceOnPOSAllowed;
    @FXML
    private CheckBox adjustPriceOnWHIEnabled;
    @FXML
    private CheckBox outOfStockAllowed;

    @InjectViewModel
    private SettingsVM viewModel;

    @FXML
    public void initialize() {

        // The combo box shows each currency through CurrencyCodeStringConverter and offers the
        // list from parameter().
        viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
        currency.setConverter(new CurrencyCodeStringConverter());
        currency.setItems(viewModel.parameter().getCurrencyList());

        // ByteStringConverter turns empty text into null and accepts only numbers from -128 to
        // 127. For example, "14" becomes 14, while "200" cannot be converted.
        defaultReservationDays.textProperty().bindBidirectional(viewModel.defaultReservationDaysProperty(), new ByteStringConverter());
        minPriceMarkup.textProperty().bindBidirectional(viewModel.minPriceMarkupProperty(), new ByteStringConverter());

        adjustPriceOnPOSAllowed.selectedProperty().bindBidirectional(viewModel.adjustPriceOnPOSAllowedProperty());
        adjustPriceOnWHIEnabled.selectedProperty().bindBidirectional(viewModel.adjustPriceOnWHIEnabledProperty());
        outOfStockAllowed.selectedProperty().bindBidirectional(viewModel.outOfStockAllowedProperty());

        viewModel.initializeData();
    }

    public SettingsVM getViewModel() {
        return viewModel;
    }

    public void resetForm() {
        currency.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

}
