/*
 * Connects the warehouse FXML form to WarehouseVM and routes toolbar actions to the shared create,
 * update, refresh and delete handlers. initialize binds the text fields both ways to the view
 * model and makes the view model's selection follow the table. It ties button enablement to form
 * and selection state, builds the columns over the view model's list, and only then registers the
 * view model's selection listener.
 */
package com.zalvotor.ui.view.org.warehouse;

import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class WarehouseView extends ToolBarView implements FxmlView<WarehouseVM>, DTOListView<Warehouse> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private TextField description;

    @FXML
    private TableView<Warehouse> itemTable;

    @InjectViewModel
    private WarehouseVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        // One-way binding: the table selection drives selectedListItem, and setting that property
        // directly afterwards would throw because it is bound.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        // Create is enabled only when both fields hold text; JavaFX isEmpty counts null and ""
        // alike as empty.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty().or(viewModel.descriptionProperty().isEmpty()));
        // Update and delete both need a selected row; with none, selectedListItem is null and
        // these buttons stay disabled.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        String name = MvvmFX.i18n("WarehouseView.name");
        TableColumn<Warehouse, String> col1 = new TableColumn<>(name);
        col1.setMinWidth(210);
        // PropertyValueFactory finds the cell value by reflection, through nameProperty() or
        // getName() on each Warehouse, so the string must match the DTO's accessor.
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        String description = MvvmFX.i18n("WarehouseView.description");
        TableColumn<Warehouse, String> col2 = new TableColumn<>(description);
        col2.setMinWidth(210);
        col2.setCellValueFactory(new PropertyValueFactory<>("description"));

        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        // The table shows the view model's observable list itself, so items added to or removed
        // from that list appear without further calls.
        itemTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Warehouse> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection sets selectedListItem to null, which the view model's listener
        // ignores, so the fields are cleared separately next.
        itemTable.getSelectionModel().clearSelection();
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
        // Makes the table rebuild its cells, so values changed in place on existing rows, as
        // updateAndGetSelectedItem does, are shown.
        itemTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
