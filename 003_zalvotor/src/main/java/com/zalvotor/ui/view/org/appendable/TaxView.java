/*
 * Runs an FXML form for tax entries: the tax text field is bound to the view model's Double
 * property through a converter, the table's selection feeds the view model's selected item, and
 * the buttons are enabled from those properties. The table has a single tax column backed by the
 * view model's data list, and initialize builds it before calling initializeData.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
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

public class TaxView extends AppendableView<Tax> implements FxmlView<TaxVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField tax;
    @FXML
    private TableView<Tax> appendableTable;
    @InjectViewModel
    private TaxVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Text and the Double property are kept in step through SafeDoubleStringConverter in both
        // directions.
        tax.textProperty().bindBidirectional(viewModel.taxProperty(), new SafeDoubleStringConverter());

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a selected bundle, canCreateItem true and a non-null tax value.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull().or(canCreateItem().not())
                        .or(viewModel.taxProperty().isNull()));

        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();

        viewModel.initializeData();
    }

    private void initTable() {
        String tax = MvvmFX.i18n("TaxView.tax");
        TableColumn<Tax, Double> col1 = new TableColumn<>(tax);
        col1.setMinWidth(120);
        // PropertyValueFactory reads the "tax" property or getter of each Tax.
        col1.setCellValueFactory(
                new PropertyValueFactory<>("tax")
        );

        appendableTable.getColumns().add(col1);
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Tax> getViewModel() {
        return viewModel;
    }

    /**
     * Clearing the selection first also nulls the bound selected item; clearFormData then sets the
     * tax value to null.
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
