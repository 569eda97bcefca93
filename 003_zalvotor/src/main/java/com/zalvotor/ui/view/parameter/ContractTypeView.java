/*
 * Connects the contract type FXML form to ContractTypeVM and forwards toolbar actions to the
 * shared create, update, reset, refresh and delete handlers. initialize binds both text fields two
 * ways to the view model and gates the buttons on form and selection state. It then binds the view
 * model's selection to the table, builds two columns over the view model's list, and registers the
 * view model's selection listener last.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.ContractType;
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

public class ContractTypeView extends ToolBarView implements FxmlView<ContractTypeVM>, DTOListView<ContractType> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField contractCode;

    @FXML
    private TextField contractName;

    @FXML
    private TableView<ContractType> parameterTable;

    @InjectViewModel
    private ContractTypeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        contractCode.textProperty().bindBidirectional(viewModel.contractCodeProperty());
        contractName.textProperty().bindBidirectional(viewModel.contractNameProperty());
        // Create needs both a code and a name; either one null or empty keeps the button disabled.
        createButton().disableProperty().bind(viewModel.contractCodeProperty().isEmpty().or(viewModel.contractNameProperty().isEmpty()));
        // Update and delete act on the selected row, so they stay disabled while nothing is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        // One-way binding from the table selection; selectedListItem cannot be set directly
        // afterwards.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<ContractType, String> contractCodeCol = new TableColumn<>("Contract code");
        contractCodeCol.setMinWidth(180);
        // The strings "contractCode" and "contractName" must match ContractType's accessors,
        // because PropertyValueFactory looks them up by reflection.
        contractCodeCol.setCellValueFactory(new PropertyValueFactory<>("contractCode"));
        TableColumn<ContractType, String> contractNameCol = new TableColumn<>("Contract name");
        contractNameCol.setMinWidth(120);
        contractNameCol.setCellValueFactory(new PropertyValueFactory<>("contractName"));
        parameterTable.getColumns().add(contractCodeCol);
        parameterTable.getColumns().add(contractNameCol);
        // The table shows the view model's observable list directly, so changes to that list show
        // up in the table.
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<ContractType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection makes selectedListItem null, which the view model's listener
        // skips, so the fields are blanked explicitly.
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
