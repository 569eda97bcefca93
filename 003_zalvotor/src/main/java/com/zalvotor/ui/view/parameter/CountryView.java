/*
 * Connects the country FXML form to CountryVM and routes toolbar actions to the shared create,
 * update, reset, refresh and delete handlers. initialize binds code and name fields both ways to
 * the view model and sets button enablement from the field and selection state. It then lets the
 * table selection drive the view model and builds two columns over the view model's list. The view
 * model's selection listener is registered last.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Country;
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

public class CountryView extends ToolBarView implements FxmlView<CountryVM>, DTOListView<Country> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField countryCode;

    @FXML
    private TextField countryName;

    @FXML
    private TableView<Country> parameterTable;

    @InjectViewModel
    private CountryVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        countryCode.textProperty().bindBidirectional(viewModel.countryCodeProperty());
        countryName.textProperty().bindBidirectional(viewModel.countryNameProperty());
        // Create needs both a code and a name; null or "" in either keeps it disabled.
        createButton().disableProperty().bind(viewModel.countryCodeProperty().isEmpty().or(viewModel.countryNameProperty().isEmpty()));
        // Update and delete act on the selected row, so they stay disabled while nothing is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        // After this one-way binding, selectedListItem follows the table and rejects direct set
        // calls.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<Country, String> codeCol = new TableColumn<>("Country code");
        codeCol.setMinWidth(180);
        // PropertyValueFactory resolves "countryCode" and "countryName" by reflection on Country,
        // so they must match its accessors.
        codeCol.setCellValueFactory(new PropertyValueFactory<>("countryCode"));
        TableColumn<Country, String> nameCol = new TableColumn<>("Country name");
        nameCol.setMinWidth(120);
        nameCol.setCellValueFactory(new PropertyValueFactory<>("countryName"));
        parameterTable.getColumns().add(codeCol);
        parameterTable.getColumns().add(nameCol);
        // The view model's observable list is used as the table's items, so changes to that list
        // appear in the table.
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Country> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The view model's listener ignores the null selection this produces, so clearFormData is
        // needed to blank the fields.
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
