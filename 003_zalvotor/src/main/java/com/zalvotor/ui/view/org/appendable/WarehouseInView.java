/*
 * Drives a JavaFX screen that records warehouse receipts, each tied to a bundle, a purchase order,
 * an inventory and a measured quantity with its cost, and embeds a cost sub-view for the extra
 * costs charged to the selected receipt. initialize loads and links the cost view, binds the form
 * controls two-way to the view model, gates the create, update and delete buttons and builds the
 * receipt table. bindBundleVMMap then supplies the inventory choices and calls bindLabels, which
 * derives the additional-cost total, the purchase-unit visibility and the unit conversion and
 * per-unit cost texts from view-model properties. bindLabels reads costView, so it depends on
 * initialize having run first.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.CalculationUtil;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.InventoryStringConverter;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.PurchaseOrderStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.text.Text;

public class WarehouseInView extends AppendableView<WarehouseIn> implements FxmlView<WarehouseInVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private ComboBox<PurchaseOrder> purchaseOrder;

    @FXML
    private ComboBox<Inventory> inventory;

    @FXML
    private ComboBox<MeasurementUnit> purchaseMeasurementUnit;

    @FXML
    private TextField cost;

    @FXML
    private TextField costPerUnit;

    @FXML
    private TextField costPerPurchaseUnit;

    @FXML
    private TextField measurementUnitValue;

    @FXML
    private TextField purchaseMeasurementValue;

    @FXML
    private TextField taxRate;

    @FXML
    private Label tax;

    @FXML
    private Label purchaseOrderLabel;

    @FXML
    private Label additionalCost;

    @FXML
    private Label purchaseMeasurementValueLabel;

    @FXML
    private Label measurementUnitValueLabel;

    @FXML
    private Label costPerPurchaseUnitLabel;

    @FXML
    private Label costPerUnitLabel;

    @FXML
    private Text purchaseUnitInUnitText;

    @FXML
    private Text unitInPurchaseUnitText;

    @FXML
    private Text totalCostPerPurchaseUnitText;

    @FXML
    private Text totalCostPerUnitText;

    @FXML
    private TextArea note;

    @FXML
    private TableView<WarehouseIn> appendableTable;

    @FXML
    private TabPane tabPane;

    @FXML
    private Tab additionalCostTab;

    /**
     * Code-behind of the embedded cost screen; set in initialize and read by bindLabels to total
     * the selected receipt's costs.
     */
    private CostView costView;

    @InjectViewModel
    private WarehouseInVM viewModel;

    @FXML
    public void initialize() {
        // Loads the cost screen, places it in the additional-cost tab and fixes its cost type to
        // VARIABLE for this screen.
        ViewTuple<CostView, CostVM> costViewTuple = FluentViewLoader.fxmlView(CostView.class).load();
        costView = costViewTuple.getCodeBehind();
        additionalCostTab.setContent(costViewTuple.getView());
        costViewTuple.getViewModel().costTypeProperty().set(Cost.CostType.VARIABLE);
        // These one-way bindings make the cost list follow whichever bundle and receipt are
        // selected here.
        costViewTuple.getViewModel().selectedBundleProperty().bind(viewModel.selectedBundleProperty());
        costViewTuple.getViewModel().selectedWarehouseInProperty().bind(viewModel.selectedListItemProperty());
        // When the cost screen reports a change, the inherited update() runs only while a receipt
        // is selected; with no selection the change is ignored.
        costView.setViewListener(() -> {
            if (viewModel.selectedListItemProperty().isNotNull().get()) {
                update();
            }
        });

        initToolBar(toolBar);

        // Per-unit fields pass 9 to their converter, just as the cost-per-unit text passes 9 to
        // CurrencyUtil.format; the total cost and the tax use the converter's default.
        cost.textProperty().bindBidirectional(viewModel.costProperty(), new BigDecimalFormattedStringConverter());
        costPerUnit.textProperty().bindBidirectional(viewModel.costPerUnitProperty(),
                new BigDecimalFormattedStringConverter(9));
        costPerPurchaseUnit.textProperty().bindBidirectional(viewModel.costPerPurchaseUnitProperty(),
                new BigDecimalFormattedStringConverter(9));
        tax.textProperty().bindBidirectional(viewModel.taxProperty(), new BigDecimalFormattedStringConverter());
        taxRate.textProperty().bindBidirectional(viewModel.taxRateProperty(), new SafeDoubleStringConverter());
        measurementUnitValue.textProperty().bindBidirectional(viewModel.measurementUnitValueProperty(),
                new SafeDoubleStringConverter());
        purchaseMeasurementValue.textProperty().bindBidirectional(viewModel.purchaseMeasurementUnitValueProperty(),
                new SafeDoubleStringConverter());
        note.textProperty().bindBidirectional(viewModel.noteProperty());

        viewModel.purchaseMeasurementUnitProperty().bindBidirectional(purchaseMeasurementUnit.valueProperty());
        purchaseMeasurementUnit.setItems(viewModel.getUnitList());
        purchaseMeasurementUnit.setConverter(new MeasurementUnitStringConverter());

        // Shows the order number as text and an empty string when no order is chosen, so the
        // binding never dereferences a null order.
        purchaseOrderLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (viewModel.purchaseOrderProperty().isNull().get()) {
                return "";
            }
            return viewModel.purchaseOrderProperty().get().getOrderNumber().toString();
        }, viewModel.purchaseOrderProperty()));
        // Binding managed to visible means the hidden label takes no layout space.
        purchaseOrderLabel.managedProperty().bind(purchaseOrderLabel.visibleProperty());
        // The label is shown only for a fulfilled order; the combo box below is bound to the
        // inverse, so exactly one of the two is visible at any time and a fulfilled order cannot
        // be swapped through the combo.
        purchaseOrderLabel.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> viewModel.purchaseOrderProperty()
                                .isNotNull().get() && viewModel.purchaseOrderProperty()
                                .get().isFulfilled(), viewModel.purchaseOrderProperty()));

        viewModel.purchaseOrderProperty().bindBidirectional(purchaseOrder.valueProperty());
        purchaseOrder.setItems(viewModel.getFilterablePurchaseOrderList());
        purchaseOrder.setConverter(new PurchaseOrderStringConverter());
        purchaseOrder.managedProperty().bind(purchaseOrder.visibleProperty());
        purchaseOrder.visibleProperty().bind(purchaseOrderLabel.visibleProperty().not());

        viewModel.selectedInventoryProperty().bindBidirectional(inventory.valueProperty());
        inventory.setConverter(new InventoryStringConverter());

        // The view model's selected item is bound one-way to the table selection, so a receipt is
        // chosen only by selecting a table row.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());
        // Create stays disabled until a bundle, an order, an inventory, a purchase unit and a tax
        // rate are all set and both the quantity and the cost are above zero.
        createButton().disableProperty()
                .bind(viewModel.selectedBundleProperty().isNull()
                        .or(viewModel.purchaseOrderProperty().isNull())
                        .or(viewModel.selectedInventoryProperty().isNull())
                        .or(viewModel.purchaseMeasurementUnitProperty().isNull())
                        .or(viewModel.taxRateProperty().isNull())
                        .or(Bindings.createBooleanBinding(() -> {
                            Double unit = viewModel.measurementUnitValueProperty().get();
                            BigDecimal cost = viewModel.costProperty().get();
                            // compareTo(...) < 1 means "not greater than zero": a quantity of 0.0
                            // gives 0 and keeps create disabled, while quantity 2.5 with cost 5.00
                            // gives 1 for both and lets it enable.
                            return unit == null || cost == null
                                    || unit.compareTo(0.0) < 1
                                    || cost.compareTo(BigDecimal.ZERO) < 1;
                        }, viewModel.measurementUnitValueProperty(), viewModel.costProperty())));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // A new selection reloads the cost screen for that receipt; clearing the selection
        // triggers no refresh.
        viewModel.selectedListItemProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                costView.refresh();
            }
        });

        // The table columns and items are set before initializeData runs.
        initTable();
        viewModel.initializeData();
    }

    /**
     * Wires the derived labels and texts; it needs costView from initialize and the bundle view
     * model, and it runs only from bindBundleVMMap.
     */
    private void bindLabels() {
        additionalCost.textProperty().bindBidirectional(viewModel.additionalCostProperty(),
                new BigDecimalFormattedStringConverter());
        // Sums the cost of every entry whose whiId equals the selected receipt's id, recomputing
        // when the cost list or the selection changes; with no selection the filter rejects all
        // entries and the sum is BigDecimal.ZERO, and costs of 2.50 and 1.25 for the selected id
        // give 3.75.
        viewModel.additionalCostProperty().bind(Bindings.createObjectBinding(() -> costView.getViewModel()
                .getFilterableCostList().stream()
                .filter(cost -> viewModel.selectedListItemProperty().isNotNull().get()
                        && viewModel.selectedListItemProperty().get().getId().equals(cost.getWhiId()))
                .map(Cost::getCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add),
                costView.getViewModel().getFilterableCostList(), viewModel.selectedListItemProperty()));

        // Purchase unit fields are only shown when the purchase unit differs from the bundle's unit
        BooleanBinding purchaseDataVisible = viewModel.selectedBundleProperty().isNotNull()
                .and(viewModel.purchaseMeasurementUnitProperty().isNotNull())
                .and(viewModel.purchaseMeasurementUnitProperty()
                        .isNotEqualTo(viewModel.getBundleVM().selectedMeasurementUnitProperty()));
        // All seven purchase-unit nodes share one binding, so they appear and disappear together.
        bindVisibility(purchaseMeasurementValueLabel, purchaseDataVisible);
        bindVisibility(purchaseMeasurementValue, purchaseDataVisible);
        bindVisibility(purchaseUnitInUnitText, purchaseDataVisible);
        bindVisibility(unitInPurchaseUnitText, purchaseDataVisible);
        bindVisibility(costPerPurchaseUnitLabel, purchaseDataVisible);
        bindVisibility(costPerPurchaseUnit, purchaseDataVisible);
        bindVisibility(totalCostPerPurchaseUnitText, purchaseDataVisible);

        // Label texts are rewritten only while the purchase-quantity field is visible, so hidden
        // labels keep their last text; the layout request lets the tab resize when the shown
        // fields change.
        viewModel.purchaseMeasurementUnitProperty().addListener((observable, old, unit) -> {
            if (unit != null && purchaseMeasurementValue.visibleProperty().get()) {
                purchaseMeasurementValueLabel.textProperty()
                        .set(String.format(MvvmFX.i18n("WarehouseInView.purchaseMeasurementValue"), unit));
                costPerPurchaseUnitLabel.textProperty()
                        .set(String.format(MvvmFX.i18n("WarehouseInView.costPerPurchaseUnit"), unit));
            }
            tabPane.requestLayout();
        });
        // The quantity and cost-per-unit labels name the bundle's unit whenever it changes to a
        // non-null value.
        viewModel.getBundleVM().selectedMeasurementUnitProperty().addListener((observable, old, unit) -> {
            if (unit != null) {
                measurementUnitValueLabel.textProperty()
                        .set(String.format(MvvmFX.i18n("WarehouseInView.measurementUnitValue"), unit));
                costPerUnitLabel.textProperty()
                        .set(String.format(MvvmFX.i18n("WarehouseInView.costPerUnit"), unit));
            }
        });
        // Gives how many bundle units one purchase unit holds as purchase value divided by bundle
        // value; for 2 and 10 it yields 0.2, and a null value or a zero bundle value returns
        // "0.00" before dividing.
        purchaseUnitInUnitText.textProperty().bind(Bindings.createStringBinding(() -> {
            MeasurementUnit unit = viewModel.getBundleVM().selectedMeasurementUnitProperty().get();
            MeasurementUnit purchaseUnit = viewModel.purchaseMeasurementUnitProperty().get();
            Double unitValue = viewModel.measurementUnitValueProperty().get();
            Double purchaseUnitValue = viewModel.purchaseMeasurementUnitValueProperty().get();
            if (purchaseUnitValue == null || unitValue == null || unitValue == 0d) {
                return "0.00";
            }
            Double value = purchaseUnitValue / unitValue;
            // The value is recomputed when either quantity or the purchase unit changes, since
            // those three properties are the binding's dependencies.
            return String.format(MvvmFX.i18n("WarehouseInView.purchaseUnitInUnit"), purchaseUnit, unit, value);
        }, viewModel.purchaseMeasurementUnitValueProperty(), viewModel.measurementUnitValueProperty(),
                viewModel.purchaseMeasurementUnitProperty()));

        // The inverse ratio, bundle value divided by purchase value; for 10 and 2 it yields 5, and
        // a null value or a zero purchase value returns "0.00".
        unitInPurchaseUnitText.textProperty().bind(Bindings.createStringBinding(() -> {
            MeasurementUnit unit = viewModel.getBundleVM().selectedMeasurementUnitProperty().get();
            MeasurementUnit purchaseUnit = viewModel.purchaseMeasurementUnitProperty().get();
            Double unitValue = viewModel.measurementUnitValueProperty().get();
            Double purchaseUnitValue = viewModel.purchaseMeasurementUnitValueProperty().get();
            if (unitValue == null || purchaseUnitValue == null || purchaseUnitValue == 0d) {
                return "0.00";
            }
            Double value = unitValue / purchaseUnitValue;
            return String.format(MvvmFX.i18n("WarehouseInView.unitInPurchaseUnit"), unit, purchaseUnit, value);
        }, viewModel.purchaseMeasurementUnitValueProperty(), viewModel.measurementUnitValueProperty(),
                viewModel.purchaseMeasurementUnitProperty()));

        // The same cost calculation feeds both texts, one divided by the purchase quantity and one
        // by the bundle quantity.
        totalCostPerPurchaseUnitText.textProperty().bind(createCostPerUnitBinding("WarehouseInView.totalCostPerPurchaseUnit",
                viewModel.purchaseMeasurementUnitProperty(), viewModel.purchaseMeasurementUnitValueProperty()));
        totalCostPerUnitText.textProperty().bind(createCostPerUnitBinding("WarehouseInView.totalCostPerUnit",
                viewModel.getBundleVM().selectedMeasurementUnitProperty(), viewModel.measurementUnitValueProperty()));
        // A longer or shorter cost text can change the tab's size, so each change asks the tab
        // pane to lay out again.
        totalCostPerUnitText.textProperty().addListener((observable, old, val) -> tabPane.requestLayout());
    }

    /**
     * Managed is tied to visible so a hidden node leaves no gap in its container.
     */
    private void bindVisibility(Node node, ObservableBooleanValue visibleBinding) {
        node.managedProperty().bind(node.visibleProperty());
        node.visibleProperty().bind(visibleBinding);
    }

    /**
     * Builds a text giving total cost per unit: cost plus additional cost, divided by the given
     * quantity.
     */
    private StringBinding createCostPerUnitBinding(String i18nKey, ObjectProperty<MeasurementUnit> unitProperty,
                                                   ObjectProperty<Double> unitValueProperty) {
        return Bindings.createStringBinding(() -> {
            Double unitValue = unitValueProperty.get();
            // Returns an empty string when the cost is null or the quantity is null or zero, which
            // also guards the division below.
            if (!viewModel.costProperty().isNotNull().get() || unitValue == null || unitValue == 0d) {
                return "";
            }
            BigDecimal totalCost = viewModel.costProperty().get().add(viewModel.additionalCostProperty().get());
            // Division keeps 16 decimal places with HALF_UP rounding and the text shows 9, so cost
            // 10.00 plus additional 2.00 over quantity 3 gives 4.0000000000000000, printed to 9
            // places.
            BigDecimal costPerUnit = totalCost.divide(BigDecimal.valueOf(unitValue), 16, RoundingMode.HALF_UP);
            MeasurementUnit unit = unitProperty.get();
            return String.format(MvvmFX.i18n(i18nKey), unit, CurrencyUtil.format(costPerUnit, 9));
        }, viewModel.costProperty(), viewModel.additionalCostProperty(), unitValueProperty);
    }

    /**
     * Builds the receipt columns; most cells resolve stored ids through the org and parameter
     * lookups and show an empty cell when the row or its lookup yields null.
     */
    private void initTable() {
        String shortCode = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<WarehouseIn, String> colBundleShortCode = new TableColumn<>(shortCode);
        colBundleShortCode.setMinWidth(120);
        colBundleShortCode.setCellValueFactory(param -> {
            if (param.getValue() == null) {
                return null;
            }
            // Every row shows the short code of the bundle currently selected in the view model,
            // not one looked up from the row's bundle id.
            return new ReadOnlyObjectWrapper<>(viewModel.selectedBundleProperty().get().getShortCode());
        });

        String orderNumber = MvvmFX.i18n("WarehouseInView.orderNumber");
        TableColumn<WarehouseIn, Integer> colOrderNumber = new TableColumn<>(orderNumber);
        colOrderNumber.setMinWidth(90);
        colOrderNumber.setCellValueFactory(param -> {
            if (param.getValue() == null) {
                return null;
            }
            // The order number comes from the purchase order looked up by the row's order id; an
            // unknown id leaves the cell empty.
            PurchaseOrder order = viewModel.org().getPurchaseOrder(param.getValue().getPurchaseOrderId());
            if (order != null) {
                return new ReadOnlyObjectWrapper<>(order.getOrderNumber());
            }
            return null;
        });

        String measurementUnitValue = MvvmFX.i18n("WarehouseInView.table.column.measurementUnitValue");
        TableColumn<WarehouseIn, String> colUnitVal = new TableColumn<>(measurementUnitValue);
        colUnitVal.setMinWidth(150);
        colUnitVal.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getMeasurementUnitValue() == null) {
                return null;
            }
            // The unit shown is found through the row's bundle, so a row whose bundle lookup fails
            // shows nothing even if it has a quantity.
            Bundle bundle = viewModel.org().getBundle(param.getValue().getBundleId());
            if (bundle != null) {
                MeasurementUnit u = viewModel.parameter().getMeasurementUnit(bundle.getMeasurementUnitId());
                // Formats the quantity to three decimals followed by the unit's string form, so
                // 12.5 prints as 12.500 and then the unit.
                return new ReadOnlyObjectWrapper<>(String.format("%.3f %s",
                        param.getValue().getMeasurementUnitValue(), u));
            }

            return null;
        });

        String purchaseMeasurementValue = MvvmFX.i18n("WarehouseInView.table.column.purchaseMeasurementValue");
        TableColumn<WarehouseIn, String> colPUnitVal = new TableColumn<>(purchaseMeasurementValue);
        colPUnitVal.setMinWidth(150);
        colPUnitVal.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getPurchaseMeasurementUnitValue() == null) {
                return null;
            }
            // The purchase unit is looked up directly from the row's own purchase-unit id rather
            // than through the bundle.
            MeasurementUnit u = viewModel.parameter().getMeasurementUnit(param.getValue().getPurchaseMeasurementUnitId());
            return new ReadOnlyObjectWrapper<>(String.format("%.3f %s",
                    param.getValue().getPurchaseMeasurementUnitValue(), u));
        });

        String cost = MvvmFX.i18n("WarehouseInView.cost");
        TableColumn<WarehouseIn, BigDecimal> colCost = new TableColumn<>(cost);
        colCost.setMinWidth(90);
        // PropertyValueFactory reads the row's cost by property name, and CurrencyTableCell
        // renders the BigDecimal.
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
        // Unlike the form's cost-per-unit text, this cell passes only the row's cost and its
        // bundle quantity to calcCostPerUnit, without the additional cost.
        colCostPerUnit.setCellValueFactory(param -> {
            if (param.getValue() == null) {
                return null;
            }
            BigDecimal decimal = CalculationUtil.calcCostPerUnit(param.getValue().getCost(),
                    param.getValue().getMeasurementUnitValue());
            return new ReadOnlyObjectWrapper<>(decimal);
        });
        colCostPerUnit.setCellFactory(column -> new CurrencyTableCell<>());

        String costPerPurchaseUnit = MvvmFX.i18n("WarehouseInView.table.column.costPerPurchaseUnit");
        TableColumn<WarehouseIn, BigDecimal> colCostPerPurchaseUnit = new TableColumn<>(costPerPurchaseUnit);
        colCostPerPurchaseUnit.setMinWidth(120);
        // Same calculation as the column above, but using the purchase quantity as the divisor.
        colCostPerPurchaseUnit.setCellValueFactory(param -> {
            if (param.getValue() == null) {
                return null;
            }
            BigDecimal decimal = CalculationUtil.calcCostPerUnit(param.getValue().getCost(),
                    param.getValue().getPurchaseMeasurementUnitValue());
            return new ReadOnlyObjectWrapper<>(decimal);
        });
        colCostPerPurchaseUnit.setCellFactory(column -> new CurrencyTableCell<>());

        String warehouse = MvvmFX.i18n("WarehouseInView.table.column.warehouse");
        TableColumn<WarehouseIn, String> col2 = new TableColumn<>(warehouse);
        col2.setMinWidth(120);
        // Shows the warehouse name for the row's warehouse id, and an empty cell when the id is
        // null or not found.
        col2.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getWarehouseId() == null) {
                return null;
            }
            Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
            if (w != null) {
                return new ReadOnlyObjectWrapper<>(w.getName());
            }

            return null;
        });

        String supplier = MvvmFX.i18n("WarehouseInView.supplier");
        TableColumn<WarehouseIn, String> col3 = new TableColumn<>(supplier);
        col3.setMinWidth(120);
        // Shows the supplier name for the row's supplier id, and an empty cell when the id is null
        // or not found.
        col3.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getSupplierId() == null) {
                return null;
            }
            Supplier s = viewModel.org().getSupplier(param.getValue().getSupplierId());
            if (s != null) {
                return new ReadOnlyObjectWrapper<>(s.getName());
            }

            return null;
        });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<WarehouseIn, String> col4 = new TableColumn<>(createdAt);
        col4.setMinWidth(150);
        col4.setCellValueFactory(param -> {
            if (param.getValue() == null) {
                return null;
            }
            // The creation time is formatted for display by TimeUtil.dateTime.
            return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
        });

        // Columns are added in this order, which fixes their left-to-right order in the table.
        appendableTable.getColumns().add(colBundleShortCode);
        appendableTable.getColumns().add(colOrderNumber);
        appendableTable.getColumns().add(colUnitVal);
        appendableTable.getColumns().add(colPUnitVal);
        appendableTable.getColumns().add(colCost);
        appendableTable.getColumns().add(colAdditionalCost);
        appendableTable.getColumns().add(colCostPerUnit);
        appendableTable.getColumns().add(colCostPerPurchaseUnit);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        appendableTable.getColumns().add(col4);
        // The table shows the view model's data list directly, so changes to that list appear in
        // the table.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<WarehouseIn> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
        tabPane.requestLayout();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void bindBundleVMMap() {
        viewModel.getBundleVM().getAppendableVMMap().addListener((MapChangeListener<Object, Object>) change -> {
            if (change.wasAdded() && change.getValueAdded() != null
                    && change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.INVENTORY) {
                inventory.setItems(viewModel.getInventoryList());
            }
        });

        // The list may already exist when this runs, so it is applied at once as well; a null list
        // leaves the combo box items unchanged.
        ObservableList<Inventory> list = viewModel.getInventoryList();
        if (list != null) {
            inventory.setItems(list);
        }
        bindLabels();
    }

    @Override
    public void onItemCreated(WarehouseIn item) {
        super.onItemCreated(item);
        resetForm();
    }
}
