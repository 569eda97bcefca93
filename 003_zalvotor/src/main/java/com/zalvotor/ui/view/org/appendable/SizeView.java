/*
 * Drives an FXML form for size entries from its view model: the name and description fields are
 * bound both ways to view-model properties, the table's selection feeds the view model's selected
 * item, and the toolbar buttons are enabled from those bindings. initialize sets up all bindings
 * and the table before it calls initializeData on the view model.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Size;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class SizeView extends AppendableView<Size> implements FxmlView<SizeVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField name;
    @FXML
    private TextField description;
    @FXML
    private TableView<Size> appendableTable;
    @InjectViewModel
    private SizeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // This binding is one-way, so while it holds the view model's selected item changes only
        // through the table selection.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a selected bundle, canCreateItem true and both text fields non-empty; for
        // example, name "XL" with an empty description keeps the button disabled.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull().or(canCreateItem().not())
                        .or(viewModel.nameProperty().isEmpty())
                        .or(viewModel.descriptionProperty().isEmpty()));

        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();

        viewModel.initializeData();
    }

    /**
     * PropertyValueFactory looks up a property or getter named "name" or "description" on each
     * Size; column headers come from i18n keys.
     */
    private void initTable() {
        String name = MvvmFX.i18n("SizeView.name");
        TableColumn<Size, String> col1 = new TableColumn<>(name);
        col1.setMinWidth(120);
        col1.setCellValueFactory(
                new PropertyValueFactory<>("name")
        );
        String description = MvvmFX.i18n("SizeView.description");
        TableColumn<Size, String> col2 = new TableColumn<>(description);
        col2.setMinWidth(90);
        col2.setCellValueFactory(
                new PropertyValueFactory<>("description")
        );

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Size> getViewModel() {
        return viewModel;
    }

    /**
     * Clearing the table selection first also sets the bound selected item to null, and then the
     * form fields are cleared.
     */
    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public boolean singleValueView() {
        return true;
    }
}
