/*
 * Lays out the packaging editor: two text fields and a unit combo box bound to PackageVM, a table
 * of existing Packaging rows, and toolbar buttons whose enabled state follows the view model. Row
 * selection flows from the table into selectedListItem, which fills the form. Typed values flow
 * back through the bidirectional bindings. All wiring is done before initializeData runs, because
 * the view model adds its selection listener there.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;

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

public class PackageView extends AppendableView<Packaging> implements FxmlView<PackageVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField packageUnitValue;
    @FXML
    private TextField bundleUnitsInPackageUnit;
    @FXML
    private ComboBox<MeasurementUnit> measurementUnit;
    @FXML
    private TableView<Packaging> appendableTable;
    @InjectViewModel
    private PackageVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Text is converted to and from the Double properties. The create binding below only
        // checks those properties for null, so a null value keeps creation disabled.
        packageUnitValue.textProperty().bindBidirectional(viewModel.packageUnitValueProperty(), new SafeDoubleStringConverter());
        bundleUnitsInPackageUnit.textProperty().bindBidirectional(viewModel.bundleUnitsInPackageUnitProperty(), new SafeDoubleStringConverter());

        // bindBidirectional first copies the combo box's current value into the view model
        // property, then keeps the two in step.
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // This is a one-way bind, so only the table selection drives selectedListItem. Setting
        // that property directly while it is bound would throw.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a bundle, canCreateItem being true, a unit and both numbers.
        // PackageVM.create relies on the bundle and the unit being non-null.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(canCreateItem().not())
                .or(viewModel.selectedMeasurementUnitProperty().isNull())
                .or(viewModel.bundleUnitsInPackageUnitProperty().isNull())
                .or(viewModel.packageUnitValueProperty().isNull())
        );
        // Update and delete act on the selected row, so they stay disabled while nothing is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable(){
        String measurementUnit = MvvmFX.i18n("PackageView.measurementUnit");
        TableColumn<Packaging, String> col2 = new TableColumn<>(measurementUnit);
        col2.setMinWidth(150);
        col2.setCellValueFactory(
                param -> {
                    // Rows with no unit id, or whose id has no match from getMeasurementUnit,
                    // return null and show an empty cell.
                    if(param.getValue() != null && param.getValue().getMeasurementUnitId() != null) {
                        MeasurementUnit m = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                        if(m != null) {
                            return new ReadOnlyObjectWrapper<>(m.getName());
                        }
                    }
                    return null;
                }
        );

        String packageUnitValue = MvvmFX.i18n("PackageView.packageUnitValue");
        TableColumn<Packaging, Double> col3 = new TableColumn<>(packageUnitValue);
        col3.setMinWidth(150);
        // PropertyValueFactory finds the value by reflection, through a packageUnitValueProperty
        // or getPackageUnitValue method on each Packaging. Column col4 works the same way.
        col3.setCellValueFactory(
                new PropertyValueFactory<>("packageUnitValue")
        );

        String bundleUnitsInPackageUnit = MvvmFX.i18n("PackageView.bundleUnitsInPackageUnit");
        TableColumn<Packaging, Double> col4 = new TableColumn<>(bundleUnitsInPackageUnit);
        col4.setMinWidth(180);
        col4.setCellValueFactory(
                new PropertyValueFactory<>("bundleUnitsInPackageUnit")
        );

        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        appendableTable.getColumns().add(col4);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public PackageVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection alone leaves the fields filled, because the view model's listener
        // skips null. The form is therefore cleared explicitly afterwards.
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
