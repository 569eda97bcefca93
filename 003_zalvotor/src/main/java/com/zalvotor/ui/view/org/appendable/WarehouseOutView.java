/*
 * Builds the warehouse-out form and table and wires them to WarehouseOutVM. initialize binds each
 * form control to its view-model property in both directions and makes the view model's selected
 * record follow the table selection. It then gates the create, update and delete buttons, sets up
 * the columns and finally starts the view model's data. The table shows the view model's data
 * list. The inventory choices come from the bundle view model and are attached in bindBundleVMMap
 * once that list exists.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.util.converter.InventoryStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class WarehouseOutView extends AppendableView<WarehouseOut> implements FxmlView<WarehouseOutVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField price;
    @FXML
    private TextField measurementUnitValue;
    @FXML
    private TextArea note;
    @FXML
    private ComboBox<Inventory> inventory;
    @FXML
    private ComboBox<WarehouseOut.Reason> reason;
    @FXML
    private TableView<WarehouseOut> appendableTable;
    @InjectViewModel
    private WarehouseOutVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Both text fields are bound through converters, so typed text reaches the view model as a
        // BigDecimal or a Double, and values set by the view model appear as text.
        price.textProperty().bindBidirectional(viewModel.priceProperty(), new BigDecimalFormattedStringConverter());
        measurementUnitValue.textProperty().bindBidirectional(viewModel.measurementUnitValueProperty(), new SafeDoubleStringConverter());
        note.textProperty().bindBidirectional(viewModel.noteProperty());
        // The combo box values are bound both ways, so when the view model's selection listener
        // sets inventory or reason, these combo boxes change with it.
        viewModel.selectedInventoryProperty().bindBidirectional(inventory.valueProperty());
        inventory.setConverter(new InventoryStringConverter());
        viewModel.selectedReasonProperty().bindBidirectional(reason.valueProperty());
        // Reason choices come from the org data's warehouse-out reason list, and
        // EnumStringConverter turns each Reason constant into the combo box's text.
        reason.setItems(viewModel.org().getWarehouseOutReasonList());
        reason.setConverter(new EnumStringConverter<>(WarehouseOut.Reason.class));

        // This is a one-way binding, so the view model's selected record always mirrors the table
        // selection and cannot be set directly while it is bound.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create stays disabled while any of bundle, inventory, reason, measurement unit value or
        // price is missing, and also whenever the reason is SELLING. WarehouseOutVM.create depends
        // on this gate because it reads bundle and inventory without checks.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull().or(viewModel.selectedInventoryProperty().isNull())
                        .or(viewModel.selectedReasonProperty().isNull()).or(viewModel.selectedReasonProperty().isEqualTo(WarehouseOut.Reason.SELLING))
                        .or(viewModel.measurementUnitValueProperty().isNull()).or(viewModel.priceProperty().isNull()));
        // Update and delete both need a selected row.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();

        // Runs after every binding and the table are in place.
        viewModel.initializeData();
    }

    /**
     * Columns are added from col0 to col7 in that order, so discount ends up after ID. Each
     * PropertyValueFactory column reads the record property with the given name.
     */
    private void initTable() {

        String measurementUnitValue = MvvmFX.i18n("WarehouseOutView.measurementUnitValue");
        TableColumn<WarehouseOut, Double> col0 = new TableColumn<>(measurementUnitValue);
        col0.setMinWidth(150);
        col0.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        String price = MvvmFX.i18n("WarehouseOutView.price");
        TableColumn<WarehouseOut, BigDecimal> col1 = new TableColumn<>(price);
        col1.setMinWidth(90);
        col1.setCellValueFactory(new PropertyValueFactory<>("price"));
        col1.setCellFactory(column -> new CurrencyTableCell<>());

        String warehouse = MvvmFX.i18n("WarehouseOutView.warehouse");
        TableColumn<WarehouseOut, String> col2 = new TableColumn<>(warehouse);
        col2.setMinWidth(120);
        // Resolves the warehouse name from the record's warehouse id through the org data. A
        // record without a warehouse id, or an id with no known warehouse, yields null, and the
        // cell stays empty.
        col2.setCellValueFactory((param) -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });

        String reason = MvvmFX.i18n("WarehouseOutView.reason");
        TableColumn<WarehouseOut, WarehouseOut.Reason> col3 = new TableColumn<>(reason);
        col3.setMinWidth(120);
        col3.setCellValueFactory(new PropertyValueFactory<>("reason"));

        String salesOrderNumber = MvvmFX.i18n("WarehouseOutView.salesOrderNumber");
        TableColumn<WarehouseOut, Integer> col4 = new TableColumn<>(salesOrderNumber);
        col4.setMinWidth(120);
        col4.setCellValueFactory(new PropertyValueFactory<>("salesOrderNumber"));

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<WarehouseOut, String> col5 = new TableColumn<>(createdAt);
        col5.setMinWidth(150);
        // Shows createdAt formatted by TimeUtil.dateTime rather than the raw value.
        col5.setCellValueFactory((param) -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
            }
            return null;
        });

        TableColumn<WarehouseOut, String> col6 = new TableColumn<>("ID");
        col6.setMinWidth(90);
        col6.setCellValueFactory(new PropertyValueFactory<>("id"));

        String discount = MvvmFX.i18n("WarehouseOutView.discount");
        TableColumn<WarehouseOut, BigDecimal> col7 = new TableColumn<>(discount);
        col7.setMinWidth(90);
        col7.setCellValueFactory(new PropertyValueFactory<>("discount"));
        col7.setCellFactory(column -> new CurrencyTableCell<>());

        appendableTable.getColumns().add(col0);
        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        appendableTable.getColumns().add(col4);
        appendableTable.getColumns().add(col5);
        appendableTable.getColumns().add(col6);
        appendableTable.getColumns().add(col7);
        // The rows are the view model's data list itself, so changes to that list appear in the
        // table.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<WarehouseOut> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first sets the bound selected record to null, which disables
        // update and delete. The selection listener ignores null, so the form itself is reset only
        // by clearFormData.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void bindBundleVMMap() {
        // The inventory list can still be null when this runs, so a map listener attaches it once
        // an INVENTORY entry with a non-null value is added.
        viewModel.getBundleVM().getAppendableVMMap().addListener((MapChangeListener<Object, Object>) change -> {
            if (change.wasAdded() && change.getValueAdded() != null) {
                if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.INVENTORY) {
                    inventory.setItems(viewModel.getInventoryList());
                }
            }
        });

        // Covers the case where the inventory entry was already in the map before the listener was
        // added. A null list leaves the job to the listener.
        ObservableList<Inventory> list = viewModel.getInventoryList();
        if (list != null) {
            inventory.setItems(list);
        }
    }
}
