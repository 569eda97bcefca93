/*
 * Binds the exchange-rate form and table to ExchangeRateVM. initialize wires the rate text field
 * and both currency combo boxes to the view model and sets when each toolbar button is enabled. It
 * then binds the view model's selection to the table's selection, builds the table columns, and
 * only then calls initializeData. Toolbar actions go to create, update, refresh and delete, which
 * reach the view model through getViewModel. resetForm clears the table selection and then the
 * form.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class ExchangeRateView extends ToolBarView implements FxmlView<ExchangeRateVM>, DTOListView<ExchangeRate> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private ComboBox<Currency> fromCurrency;
    @FXML
    private ComboBox<Currency> toCurrency;
    @FXML
    private TextField rate;
    @FXML
    private TableView<ExchangeRate> parameterTable;

    @InjectViewModel
    private ExchangeRateVM viewModel;

    @SuppressWarnings("Duplicates")
    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // The converter turns the rate between BigDecimal and text in both directions; it gets the
        // same 9 that the rate column's CurrencyTableCell receives.
        rate.textProperty().bindBidirectional(viewModel.rateProperty(), new BigDecimalFormattedStringConverter(9));

        // In a bidirectional bind the calling property first takes the argument's current value,
        // so the view model's currency starts as the combo box's value.
        viewModel.fromCurrencyProperty().bindBidirectional(fromCurrency.valueProperty());
        fromCurrency.setItems(viewModel.parameter().getCurrencyList());
        fromCurrency.setConverter(new CurrencyCodeStringConverter());

        viewModel.toCurrencyProperty().bindBidirectional(toCurrency.valueProperty());
        toCurrency.setItems(viewModel.parameter().getCurrencyList());
        toCurrency.setConverter(new CurrencyCodeStringConverter());

        // Create stays disabled until a rate and both currencies are set, which the view model's
        // create depends on.
        createButton().disableProperty().bind(viewModel.rateProperty().isNull()
                .or(viewModel.fromCurrencyProperty().isNull())
                .or(viewModel.toCurrencyProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // This is a one-way bind, so the view model's selection follows the table and cannot be
        // set on its own; resetForm clears it by clearing the table selection.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        initTable();

        // Called last, so the listener is added after the selection binding exists. The table
        // starts with no selection, so no change is missed.
        viewModel.initializeData();
    }

    @SuppressWarnings("unchecked")
    private void initTable() {
        String fromCurrency = MvvmFX.i18n("ExchangeRateView.fromCurrency");
        TableColumn<ExchangeRate, String> col1 = new TableColumn<>(fromCurrency);
        col1.setMinWidth(150);
        col1.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // Each row holds only currency ids, so the cell looks up the currency. If the
                // lookup gives null, the cell value is null and the cell stays blank.
                Currency currency = viewModel.parameter().getCurrency(param.getValue().getFromCurrencyId());
                if (currency != null) {
                    return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                }
            }
            return null;
        });
        String toCurrency = MvvmFX.i18n("ExchangeRateView.toCurrency");
        TableColumn<ExchangeRate, String> col2 = new TableColumn<>(toCurrency);
        col2.setMinWidth(150);
        col2.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Currency currency = viewModel.parameter().getCurrency(param.getValue().getToCurrencyId());
                if (currency != null) {
                    return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                }
            }
            return null;
        });
        String rate = MvvmFX.i18n("ExchangeRateView.rate");
        TableColumn<ExchangeRate, BigDecimal> col3 = new TableColumn<>(rate);
        col3.setMinWidth(150);
        // PropertyValueFactory reads the rate by reflection, through a rateProperty or getRate
        // method on ExchangeRate.
        col3.setCellValueFactory(new PropertyValueFactory<>("rate"));
        col3.setCellFactory(column -> new CurrencyTableCell<>(9));

        parameterTable.getColumns().add(col1);
        parameterTable.getColumns().add(col2);
        parameterTable.getColumns().add(col3);
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<ExchangeRate> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection sets the view model's selection to null, which its listener
        // ignores; clearFormData is what then resets the rate.
        parameterTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
        // The currency codes are looked up when cell values are computed and are not observed
        // afterwards, so the table is refreshed to compute them again.
        parameterTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
