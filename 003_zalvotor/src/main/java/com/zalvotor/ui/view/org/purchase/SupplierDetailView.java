/*
 * Shows one supplier's detail screen: its name, total and paid amounts with their difference, its
 * purchase orders, its payments, and a sortable table of its warehouse-in records. initialize
 * loads a PurchaseOrderView and a PaymentView into the layout and binds both owners to the view
 * model's selected supplier. The purchase order chosen in the embedded order view flows back into
 * this view model. Each time a non-null supplier is selected, refresh fetches newer warehouse-in
 * records for it and refreshes both embedded views, so reset and refresh reach all three parts
 * together.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.core.util.CalculationUtil;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;
import com.zalvotor.ui.view.org.cashflow.PaymentView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.Comparator;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SupplierDetailView extends ToolBarView implements FxmlView<SupplierDetailVM>, DTOListView<WarehouseIn> {
    @FXML
    private ToolBar toolBar;
    @FXML
    private Label name;
    @FXML
    private Label totalAmount;
    @FXML
    private Label paidAmount;
    @FXML
    private Label difference;
    @FXML
    private HBox orderBox;
    @FXML
    private VBox detailBox;
    @FXML
    private TableView<WarehouseIn> itemTable;

    /**
     * Code-behinds of the embedded views, set in initialize and used later so that reset and
     * refresh can be forwarded to them.
     */
    private PurchaseOrderView purchaseOrderView;
    private PaymentView paymentView;

    @InjectViewModel
    private SupplierDetailVM viewModel;

    @FXML
    public void initialize() {
        // The order view goes in at index 0, ahead of any children orderBox already holds from its
        // FXML.
        var orderTuple = FluentViewLoader.fxmlView(PurchaseOrderView.class).load();
        purchaseOrderView = orderTuple.getCodeBehind();
        orderBox.getChildren().add(0, orderTuple.getView());
        // The embedded order list is put into read-only mode and is scoped to the selected
        // supplier.
        orderTuple.getViewModel().readOnlyProperty().set(true);
        orderTuple.getViewModel().ownerSupplierProperty().bind(viewModel.selectedSupplierProperty());
        // This view model's selected purchase order is bound to the embedded view's, so it follows
        // that view's selection and can no longer be set directly, because JavaFX rejects set on a
        // bound property.
        viewModel.selectedPurchaseOrderProperty().bind(orderTuple.getViewModel().selectedPurchaseOrderProperty());

        var paymentTuple = FluentViewLoader.fxmlView(PaymentView.class).load();
        paymentView = paymentTuple.getCodeBehind();
        detailBox.getChildren().add(paymentTuple.getView());
        // Payments are scoped to the same selected supplier, reached here through the
        // code-behind's view model rather than the loader tuple.
        paymentView.getViewModel().ownerProperty().bind(viewModel.selectedSupplierProperty());

        initToolBar(toolBar);

        // Binding managed to visible lets the hidden create, update and delete buttons take no
        // toolbar space, leaving the back button as the visible action.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        backButton().setVisible(true);

        name.textProperty().bind(viewModel.nameProperty());
        // The amounts pass through BigDecimalFormattedStringConverter. A Label gives the user no
        // way to edit them, so in practice changes flow from the view model to the text.
        totalAmount.textProperty().bindBidirectional(viewModel.totalAmountProperty(), new BigDecimalFormattedStringConverter());
        paidAmount.textProperty().bindBidirectional(viewModel.paidAmountProperty(), new BigDecimalFormattedStringConverter());

        // Difference is paid minus total and is recomputed when either amount changes. For
        // example, total 150.00 and paid 100.00 gives CurrencyUtil.format(-50.00). If either
        // amount is null, it shows "0.00".
        difference.textProperty().bind(Bindings.createStringBinding(() -> {
            if (!viewModel.totalAmountProperty().isNull().get() && !viewModel.paidAmountProperty().isNull().get()) {
                return CurrencyUtil.format(viewModel.paidAmountProperty().get().subtract(viewModel.totalAmountProperty().get()));
            } else {
                return "0.00";
            }
        }, viewModel.paidAmountProperty(), viewModel.totalAmountProperty()));

        // The listener is registered before initializeData, so any non-null supplier set from then
        // on triggers refresh. Setting the supplier to null does not reload anything.
        viewModel.selectedSupplierProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                refresh();
            }
        });
        viewModel.initializeData();

        initTables();
    }

    /**
     * Builds the nine item columns. Names, units and warehouses are looked up by id through org()
     * and parameter() on every cell evaluation. A factory that returns null, for a missing row or
     * an unresolved reference, leaves the cell empty.
     */
    private void initTables() {
        String bundleName = MvvmFX.i18n("SupplierDetailView.bundleName");
        TableColumn<WarehouseIn, String> colBundleName = new TableColumn<>(bundleName);
        colBundleName.setMinWidth(180);
        colBundleName.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Bundle bundle = viewModel.org().getBundle(param.getValue().getBundleId());
                if (bundle != null) {
                    return new ReadOnlyObjectWrapper<>(bundle.name());
                }
            }
            return null;
        });

        String measurementUnitValue = MvvmFX.i18n("WarehouseInView.table.column.measurementUnitValue");
        TableColumn<WarehouseIn, String> colUnitVal = new TableColumn<>(measurementUnitValue);
        colUnitVal.setMinWidth(150);
        colUnitVal.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMeasurementUnitValue() != null) {
                // The stock quantity is labelled with the bundle's own measurement unit, so an
                // unknown bundle blanks this cell too.
                Bundle b = viewModel.org().getBundle(param.getValue().getBundleId());
                if (b == null) return null;
                MeasurementUnit u = viewModel.parameter().getMeasurementUnit(b.getMeasurementUnitId());
                // For example, a quantity of 2.5 shows as "2.500" followed by the unit's string
                // form, using the default locale's decimal separator.
                return new ReadOnlyObjectWrapper<>(String.format("%.3f %s", param.getValue().getMeasurementUnitValue(), u));
            } else {
                return null;
            }
        });
        String purchaseMeasurementValue = MvvmFX.i18n("WarehouseInView.table.column.purchaseMeasurementValue");
        TableColumn<WarehouseIn, String> colPUnitVal = new TableColumn<>(purchaseMeasurementValue);
        colPUnitVal.setMinWidth(150);
        colPUnitVal.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getPurchaseMeasurementUnitValue() != null) {
                // Unlike the column above, the purchase unit comes from the record's own purchase
                // unit id, not from the bundle.
                MeasurementUnit u = viewModel.parameter().getMeasurementUnit(param.getValue().getPurchaseMeasurementUnitId());
                return new ReadOnlyObjectWrapper<>(String.format("%.3f %s", param.getValue().getPurchaseMeasurementUnitValue(), u));
            } else {
                return null;
            }
        });
        String cost = MvvmFX.i18n("WarehouseInView.cost");
        TableColumn<WarehouseIn, BigDecimal> colCost = new TableColumn<>(cost);
        colCost.setMinWidth(90);
        // PropertyValueFactory looks for a costProperty() method on WarehouseIn and otherwise
        // falls back to getCost(). In that fallback case the cell does not update when the value
        // changes.
        colCost.setCellValueFactory(new PropertyValueFactory<>("cost"));
        colCost.setCellFactory(column -> new CurrencyTableCell<>());

        String additionalCost = MvvmFX.i18n("WarehouseInView.additionalCost");
        TableColumn<WarehouseIn, BigDecimal> colAdditionalCost = new TableColumn<>(additionalCost);
        colAdditionalCost.setMinWidth(120);
        colAdditionalCost.setCellValueFactory(new PropertyValueFactory<>("additionalCost"));
        colAdditionalCost.setCellFactory(column -> new CurrencyTableCell<>());

        String costPerUnit = MvvmFX.i18n("WarehouseInView.table.column.costPerUnit");
        TableColumn<WarehouseIn, BigDecimal> colCostPerUnit = new TableColumn<>(costPerUnit);
        colCostPerUnit.setMinWidth(120);
        colCostPerUnit.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // Per-unit cost is derived from cost and the stock quantity only. additionalCost
                // is not passed to CalculationUtil.calcCostPerUnit.
                var decimal = CalculationUtil.calcCostPerUnit(param.getValue().getCost(), param.getValue().getMeasurementUnitValue());
                return new ReadOnlyObjectWrapper<>(decimal);
            } else {
                return null;
            }
        });
        colCostPerUnit.setCellFactory(column -> new CurrencyTableCell<>());

        String costPerPurchaseUnit = MvvmFX.i18n("WarehouseInView.table.column.costPerPurchaseUnit");
        TableColumn<WarehouseIn, BigDecimal> colCostPerPurchaseUnit = new TableColumn<>(costPerPurchaseUnit);
        colCostPerPurchaseUnit.setMinWidth(120);
        colCostPerPurchaseUnit.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // Same derivation as the column above, but divided against the purchase quantity
                // instead.
                var decimal = CalculationUtil.calcCostPerUnit(param.getValue().getCost(), param.getValue().getPurchaseMeasurementUnitValue());
                return new ReadOnlyObjectWrapper<>(decimal);
            } else {
                return null;
            }
        });
        colCostPerPurchaseUnit.setCellFactory(column -> new CurrencyTableCell<>());

        String warehouse = MvvmFX.i18n("WarehouseInView.table.column.warehouse");
        TableColumn<WarehouseIn, String> colWarehouse = new TableColumn<>(warehouse);
        colWarehouse.setMinWidth(120);
        colWarehouse.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<WarehouseIn, String> colCreatedAt = new TableColumn<>(createdAt);
        colCreatedAt.setMinWidth(150);
        colCreatedAt.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
            } else {
                return null;
            }
        });
        itemTable.getColumns().add(colBundleName);
        itemTable.getColumns().add(colUnitVal);
        itemTable.getColumns().add(colPUnitVal);
        itemTable.getColumns().add(colCost);
        itemTable.getColumns().add(colAdditionalCost);
        itemTable.getColumns().add(colCostPerUnit);
        itemTable.getColumns().add(colCostPerPurchaseUnit);
        itemTable.getColumns().add(colWarehouse);
        itemTable.getColumns().add(colCreatedAt);
        // The SortedList wraps the view model's list, and its comparator follows the table's.
        // Clicking a header re-sorts the wrapper while the underlying list keeps its order.
        var sortedList = new SortedList<>(viewModel.getFilterableWarehouseInList());
        itemTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(itemTable.comparatorProperty());
    }

    @Override
    public DTOListVM<WarehouseIn> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clears only the table selection. The embedded views are reset separately in
        // onActionReset.
        itemTable.getSelectionModel().clearSelection();
    }

    @Override
    public void onActionCreate() {
        // The create, update and delete buttons are hidden in initialize, but these handlers still
        // forward to the DTOListView operations.
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        // Reset cascades to both embedded views, so the whole screen returns to an unselected
        // state.
        resetForm();
        purchaseOrderView.resetForm();
        paymentView.resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    /**
     * Refresh is incremental. The largest updatedAt among loaded records is sent as the starting
     * timestamp, together with the query limit and the supplier's id and type. For example,
     * records updated at 1000 and 2500 give 2500; an empty list gives 0. Nothing happens while no
     * supplier is selected.
     */
    @Override
    public void refresh() {
        if (viewModel.selectedSupplierProperty().isNotNull().get()) {
            Supplier supplier = viewModel.selectedSupplierProperty().get();
            WarehouseIn dto = getViewModel().getDataList().stream()
                    .max(Comparator.comparingLong(DTOWithId::getUpdatedAt))
                    .orElse(null);
            long ts = (dto != null) ? dto.getUpdatedAt() : 0;
            get(new GetRequest(ts, getQueryLimit(), supplier.getId(), supplier.getType()));
            // The embedded views are refreshed on every call, whether or not any warehouse-in
            // records came back.
            purchaseOrderView.refresh();
            paymentView.refresh();
        }
    }
}
