/*
 * Backs the form for costs attached to the selected bundle by tying its text fields, currency
 * combo box and table selection to CostVM, so edits flow into the view model and the selected row
 * flows back. The create, update and delete buttons stay disabled until the view model holds the
 * values each action needs. The table columns are built before the view model is initialized, and
 * the rows come from the view model's filterable cost list. Refreshing loads costs for the
 * selected warehouse-in entry when there is one. An optional listener is told after every create,
 * update or delete.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.view.ViewListener;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class CostView extends AppendableView<Cost> implements FxmlView<CostVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField cost;
    @FXML
    private TextField description;
    @FXML
    private ComboBox<Currency> currency;

    @FXML
    private TableView<Cost> appendableTable;

    /**
     * Optional listener notified after each item change. It stays null until setViewListener is
     * called, and every handler checks for null before using it.
     */
    private ViewListener viewListener;

    @InjectViewModel
    private CostVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // The converter turns the typed text into the BigDecimal held by the view model and turns
        // that value back into text. The binding works both ways, so clearing the view model's
        // value also empties the field.
        cost.textProperty().bindBidirectional(viewModel.costProperty(), new BigDecimalFormattedStringConverter());

        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // The view model's property is the one bound here, but the binding is two-way, so choosing
        // a currency in the combo box and setting it in the view model both stay in step.
        viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
        currency.setItems(viewModel.getCurrencyList());
        currency.setConverter(new CurrencyCodeStringConverter());

        // This binding is one-way, so the view model's selected item always follows the table.
        // Calling set on it from the view model would throw, because JavaFX forbids setting a
        // bound property.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create stays disabled while the bundle, currency or cost is missing. A VARIABLE cost
        // also needs a selected warehouse-in entry. For example, a FIXED cost with all three set
        // is enabled even with no warehouse entry, while a VARIABLE cost with no entry is
        // disabled.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull().or(viewModel.selectedCurrencyProperty().isNull())
                .or(viewModel.costProperty().isNull())
                .or(viewModel.costTypeProperty().isEqualTo(Cost.CostType.VARIABLE).and(viewModel.selectedWarehouseInProperty().isNull())));

        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        // Runs last, so the view model starts with every binding and the table's items already
        // attached.
        viewModel.initializeData();
    }

    /**
     * Builds four columns: cost type, cost, currency code and description. Only the currency
     * column reads through the view model; the others read bean properties by name.
     */
    private void initTable() {
        String costType = MvvmFX.i18n("CostView.costType");
        TableColumn<Cost, Cost.CostType> col0 = new TableColumn<>(costType);
        col0.setMinWidth(90);
        col0.setCellValueFactory(new PropertyValueFactory<>("costType"));

        String cost = MvvmFX.i18n("CostView.cost");
        TableColumn<Cost, BigDecimal> col1 = new TableColumn<>(cost);
        col1.setMinWidth(90);
        col1.setCellValueFactory(new PropertyValueFactory<>("cost"));

        String currency = MvvmFX.i18n("CostView.currency");
        TableColumn<Cost, String> col2 = new TableColumn<>(currency);
        col2.setMinWidth(90);
        // Looks up the row's currency by its id through the view model and shows that currency's
        // code. A null row, a null id or an id the view model can't resolve leaves the cell empty.
        col2.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getCurrencyId() == null) {
                return null;
            }

            Currency c = viewModel.getCurrency(param.getValue().getCurrencyId());
            if (c != null) {
                return new ReadOnlyObjectWrapper<>(c.getCurrencyCode());
            }
            return null;
        });

        String description = MvvmFX.i18n("CostView.description");
        TableColumn<Cost, String> col3 = new TableColumn<>(description);
        col3.setMinWidth(120);
        col3.setCellValueFactory(new PropertyValueFactory<>("description"));

        appendableTable.getColumns().add(col0);
        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);

        // Unlike the other appendable views, this table shows the filterable cost list rather than
        // the plain data list.
        appendableTable.setItems(viewModel.getFilterableCostList());
    }

    @Override
    public CostVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first makes the bound selected item null, and only then are the
        // form fields cleared.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(final ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void refresh() {
        // With no bundle selected, refresh does nothing.
        if (viewModel.selectedBundleProperty().isNotNull().get()) {
            // with a warehouse entry selected, load the costs belonging to that entry
            if (viewModel.selectedWarehouseInProperty().isNotNull().get()) {
                String rid = viewModel.selectedWarehouseInProperty().get().getId();
                get(new GetRequest(0, getQueryLimit(), rid, DTOType.WAREHOUSE_IN));
            }
            else {
                // With no warehouse entry selected, loading falls back to the superclass, which
                // loads by the usual scope.
                super.refresh();
            }
        }
    }

    @Override
    public void onItemCreated(final Cost item) {
        // The superclass handles the item first, and the listener is told afterwards. Update and
        // delete follow the same order.
        super.onItemCreated(item);

        if (viewListener != null) {
            viewListener.onEvent();
        }
    }

    @Override
    public void onItemUpdated(final Cost item) {
        super.onItemUpdated(item);

        if (viewListener != null) {
            viewListener.onEvent();
        }
    }

    @Override
    public void onItemDeleted(final Cost item) {
        super.onItemDeleted(item);

        if (viewListener != null) {
            viewListener.onEvent();
        }
    }

    /**
     * Passing null removes the listener.
     */
    public void setViewListener(final ViewListener viewListener) {
        this.viewListener = viewListener;
    }

}
