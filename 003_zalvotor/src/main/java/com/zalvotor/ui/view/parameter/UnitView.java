/*
 * Wires the measurement unit form and table to UnitVM. initialize gates the toolbar buttons on the
 * view model's form and selection state, feeds the table selection into the view model, binds the
 * combo box and text fields, and fills the table from the shared unit list. Last, it lets the view
 * model load the unit types and install its selection listener. Toolbar actions forward to
 * inherited create, update, refresh and delete operations, and reset clears selection and form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class UnitView extends ToolBarView implements FxmlView<UnitVM>, DTOListView<MeasurementUnit> {

    @FXML private ToolBar toolBar;

    @FXML private ComboBox<MeasurementUnit.UnitType> unitType;
    @FXML private TextField name;
    @FXML private TextField description;

    @FXML private TableView<MeasurementUnit> parameterTable;

    @InjectViewModel
    private UnitVM viewModel;

    @FXML
    public void initialize(){
        initToolBar(toolBar);

        // Create requires a unit type, a name and a description; the button becomes enabled as
        // soon as all three are set.
        createButton().disableProperty().bind(viewModel.unitTypeProperty().isNull()
                .or(viewModel.nameProperty().isEmpty())
                .or(viewModel.descriptionProperty().isEmpty()));
        // Update and delete act on the selected row, so both stay disabled without one.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // One-way: only the table's selection drives the view model, and nothing else may set that
        // property while it is bound.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // Bound in the opposite direction to the text fields, so at binding time the view model
        // takes the combo box's current value rather than the combo box taking the view model's.
        this.viewModel.unitTypeProperty().bindBidirectional(unitType.valueProperty());
        // The list is still empty here; initializeData fills it later, and the combo box sees the
        // additions because it holds the same observable list.
        this.unitType.setItems(viewModel.getUnitTypeList());
        // Presents each UnitType constant as text through EnumStringConverter.
        this.unitType.setConverter(new EnumStringConverter<>(MeasurementUnit.UnitType.class));
        this.name.textProperty().bindBidirectional(viewModel.nameProperty());
        this.description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        initTable();

        viewModel.initializeData();
    }

    private void initTable(){
        final TableColumn<MeasurementUnit, MeasurementUnit.UnitType> typeCol = new TableColumn<>("Unit type");
        typeCol.setMinWidth(180);
        // PropertyValueFactory resolves these names by reflection to getUnitType, getName and
        // getDescription on MeasurementUnit.
        typeCol.setCellValueFactory(new PropertyValueFactory<>("unitType"));

        final TableColumn<MeasurementUnit, String> unitCodeCol = new TableColumn<>("Unit name");
        unitCodeCol.setMinWidth(180);
        unitCodeCol.setCellValueFactory(new PropertyValueFactory<>("name"));

        final TableColumn<MeasurementUnit, String> nameCodeCol = new TableColumn<>("Unit description");
        nameCodeCol.setMinWidth(120);
        nameCodeCol.setCellValueFactory(new PropertyValueFactory<>("description"));

        this.parameterTable.getColumns().add(typeCol);
        this.parameterTable.getColumns().add(unitCodeCol);
        this.parameterTable.getColumns().add(nameCodeCol);
        // The table shows the view model's live list, so changes to that list update the rows
        // without setting the items again.
        this.parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<MeasurementUnit> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection alone leaves the fields filled, since the view model ignores a
        // null selection; clearFormData blanks them.
        parameterTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        // Each toolbar handler forwards to the matching inherited operation or to resetForm.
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
