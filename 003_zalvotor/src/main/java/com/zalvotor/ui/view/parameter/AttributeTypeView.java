/*
 * Connects the attribute type FXML form to AttributeTypeVM and maps toolbar actions onto the
 * shared create, update, reset, refresh and delete handlers. initialize sets button enablement
 * from the view model and lets the table selection drive the view model's selected item. It binds
 * the name field both ways, fills a one-column table from the view model's list, and finally
 * registers the view model's selection listener.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.AttributeType;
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

public class AttributeTypeView extends ToolBarView implements FxmlView<AttributeTypeVM>, DTOListView<AttributeType> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private TableView<AttributeType> parameterTable;

    @InjectViewModel
    private AttributeTypeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Create stays disabled while the name is null or empty, which protects the toLowerCase
        // call in the view model's create.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        // The table selection feeds selectedListItem one way; once bound, that property cannot be
        // set directly.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<AttributeType, String> nameCol = new TableColumn<>("Name");
        nameCol.setMinWidth(180);
        // The string "name" is resolved by reflection to nameProperty() or getName() on
        // AttributeType.
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        parameterTable.getColumns().add(nameCol);
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<AttributeType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection alone would leave the old name in the field, because the view
        // model's listener ignores a null selection.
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
        // Only the shared refresh runs here; the table is not told to rebuild its cells.
        refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
