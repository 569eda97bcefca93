/*
 * Shows currency parameters in a table beside a small form, and passes toolbar actions on to the
 * inherited create, update, refresh and delete handling. The three text fields are bound both ways
 * to the view model, so typing updates it and clearing it empties the fields. The table's
 * selection feeds the view model's selected item one way, and that item enables update and delete.
 * The table displays the view model's data list itself, so changes to that list show up without
 * further calls.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class CurrencyView extends ToolBarView implements FxmlView<CurrencyVM>, DTOListView<Currency> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField currencyCode;

    @FXML
    private TextField currencyName;

    @FXML
    private TextField currencyISOCode;

    @FXML
    private TableView<Currency> parameterTable;

    @InjectViewModel
    private CurrencyVM viewModel;


    @FXML
    public void initialize() {
        initToolBar(toolBar);
        currencyCode.textProperty().bindBidirectional(viewModel.currencyCodeProperty());
        currencyISOCode.textProperty().bindBidirectional(viewModel.currencyISOCodeProperty());
        currencyName.textProperty().bindBidirectional(viewModel.currencyNameProperty());

        // Create needs a code and an ISO code, but the name may stay blank. isEmpty treats a null
        // value as empty, so the button starts disabled.
        createButton().disableProperty()
                .bind(viewModel.currencyCodeProperty().isEmpty().or(viewModel.currencyISOCodeProperty().isEmpty()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // This bind is one way. The view model's selection only follows the table, and setting
        // that property directly would throw because it is bound.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        initTable();

        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<Currency, String> codeCol = new TableColumn<>("Currency code");
        codeCol.setMinWidth(180);
        // PropertyValueFactory looks for currencyCodeProperty() or getCurrencyCode() on Currency
        // by reflection. If neither exists, the cells stay empty.
        codeCol.setCellValueFactory(new PropertyValueFactory<>("currencyCode"));

        TableColumn<Currency, String> isoCodeCol = new TableColumn<>("Currency ISO code");
        isoCodeCol.setMinWidth(270);
        isoCodeCol.setCellValueFactory(new PropertyValueFactory<>("currencyISOCode"));

        TableColumn<Currency, String> nameCol = new TableColumn<>("Currency name");
        nameCol.setMinWidth(120);
        nameCol.setCellValueFactory(new PropertyValueFactory<>("currencyName"));

        parameterTable.getColumns().add(codeCol);
        parameterTable.getColumns().add(isoCodeCol);
        parameterTable.getColumns().add(nameCol);
        parameterTable.setItems(viewModel.getDataList());


    }
    
    @Override
    public DTOListVM<Currency> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first nulls the bound selected item, which disables update and
        // delete before the fields are emptied.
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
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
