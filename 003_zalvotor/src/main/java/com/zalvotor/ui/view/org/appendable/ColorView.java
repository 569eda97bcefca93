/*
 * Form and table for a bundle's color, which is limited to one entry per bundle. Three text fields
 * are bound to ColorVM, the table selection drives the selected item, and the toolbar buttons are
 * enabled from those properties.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Color;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class ColorView extends AppendableView<Color> implements FxmlView<ColorVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private TextField description;

    @FXML
    private TextField colorCode;

    @FXML
    private TableView<Color> appendableTable;

    @InjectViewModel
    private ColorVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        colorCode.textProperty().bindBidirectional(viewModel.colorCodeProperty());
        // One-way: the selected item follows the table and is null with no selection.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a selected bundle, an empty list and all three fields filled; e.g. once the
        // bundle already has one color, create stays disabled.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(canCreateItem().not())
                .or(viewModel.nameProperty().isEmpty())
                .or(viewModel.descriptionProperty().isEmpty())
                .or(viewModel.colorCodeProperty().isEmpty())
        );
        // Update and delete need a selected row.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        // Runs after all bindings exist, so loaded colors reach the table.
        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<Color, String> col1 = new TableColumn<>("Color name");
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Color, String> col2 = new TableColumn<>("Description");
        col2.setMinWidth(90);
        col2.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<Color, String> col3 = new TableColumn<>("RGB code");
        col3.setMinWidth(90);
        // Reflection reads each Color's colorCode property or getter.
        col3.setCellValueFactory(new PropertyValueFactory<>("colorCode"));

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);

        // The table shows the view model's shared list, so its changes appear directly.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Color> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection does not reset the fields, so the form is cleared explicitly.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    /**
     * Marks colors as single-value, so canCreateItem turns false as soon as the list holds one
     * item.
     */
    @Override
    public boolean singleValueView() {
        return true;
    }
}
