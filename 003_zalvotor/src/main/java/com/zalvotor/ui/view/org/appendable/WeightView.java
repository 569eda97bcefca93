/*
 * Builds the weight form and its two-column table and binds them to WeightVM. The weight field and
 * the unit combo box are bound both ways to the view model, and the table selection drives the
 * view model's selected record. The create, update and delete buttons are enabled from those
 * properties.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Weight;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class WeightView extends AppendableView<Weight> implements FxmlView<WeightVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField weight;
    @FXML
    private ComboBox<MeasurementUnit> measurementUnit;
    @FXML
    private TableView<Weight> appendableTable;
    @InjectViewModel
    private WeightVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        weight.textProperty().bindBidirectional(viewModel.weightProperty(), new SafeDoubleStringConverter());
        // The combo value is bound both ways, so selecting a row also selects that row's unit in
        // the combo box.
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // The selected record follows the table selection one way only.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Beyond a bundle, a unit and a weight, create also needs canCreateItem() to hold.
        // WeightVM.create reads bundle and unit without checks, so it depends on this gate.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull().or(canCreateItem().not())
                        .or(viewModel.selectedMeasurementUnitProperty().isNull())
                        .or(viewModel.weightProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();

        viewModel.initializeData();
    }

    private void initTable() {

        String weight = MvvmFX.i18n("WeightView.weight");
        TableColumn<Weight, Double> col1 = new TableColumn<>(weight);
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("weight"));

        String measurementUnit = MvvmFX.i18n("WeightView.measurementUnit");
        TableColumn<Weight, String> col2 = new TableColumn<>(measurementUnit);
        col2.setMinWidth(90);
        // Shows the unit name by resolving the record's unit id. An unset id or an unknown unit
        // yields null, and the cell stays empty.
        col2.setCellValueFactory((param) -> {
            if (param.getValue() != null && param.getValue().getMeasurementUnitId() != null) {
                MeasurementUnit m = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (m != null) {
                    return new ReadOnlyObjectWrapper<>(m.getName());
                }
            }
            return null;
        });

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        // The rows are the view model's data list, so changes to that list show in the table.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Weight> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection nulls the bound selected record, which disables update and
        // delete, and clearFormData then empties the weight.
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
