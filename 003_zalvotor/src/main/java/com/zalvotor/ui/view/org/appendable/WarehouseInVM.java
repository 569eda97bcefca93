/*
 * Keeps the form state for recording goods received into a warehouse and turns it into a
 * WarehouseIn record. Picking a list item copies that record's values into the properties.
 * Listeners in setupCalc keep cost, cost per unit and cost per purchase unit in step as any one of
 * them or a unit quantity changes, and tax is bound to cost and taxRate. updateAndGetSelectedItem
 * writes the properties back into the selected record, while create builds a new record, sends it
 * through network() and resets the form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.CalculationUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;

/**
 * Contains properties and auxiliary structures for warehouse-in operations.
 */
public class WarehouseInVM extends AppendableVM<WarehouseIn> implements ViewModel {

    private final ObjectProperty<BigDecimal> cost = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> additionalCost = new SimpleObjectProperty<>();
    /**
     * Cost per base measurement unit; editing it rewrites cost through updateCostFromCostPerUnit.
     */
    private final ObjectProperty<BigDecimal> costPerUnit = new SimpleObjectProperty<>();
    /**
     * Cost per purchase measurement unit; editing it rewrites cost through
     * updateCostFromCostPerPurchaseUnit.
     */
    private final ObjectProperty<BigDecimal> costPerPurchaseUnit = new SimpleObjectProperty<>();
    /**
     * Read-only in practice: bound in initializeData, so it is derived from taxRate and cost and
     * cannot be set directly.
     */
    private final ObjectProperty<BigDecimal> tax = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> taxRate = new SimpleObjectProperty<>(0.0);
    /**
     * Quantity in the bundle's base unit, used as the factor between cost and costPerUnit.
     */
    private final ObjectProperty<Double> measurementUnitValue = new SimpleObjectProperty<>();
    /**
     * Quantity in the purchase unit, used as the factor between cost and costPerPurchaseUnit.
     */
    private final ObjectProperty<Double> purchaseMeasurementUnitValue = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit> purchaseMeasurementUnit = new SimpleObjectProperty<>();

    private final ObjectProperty<PurchaseOrder> purchaseOrder = new SimpleObjectProperty<>();
    private final ObjectProperty<Inventory> selectedInventory = new SimpleObjectProperty<>();
    private final StringProperty note = new SimpleStringProperty();

    /**
     * Live view over the organisation's purchase orders; its predicate is bound in initializeData,
     * so it refilters whenever selectedBundle changes.
     */
    private final FilteredList<PurchaseOrder> filterablePurchaseOrderList = new FilteredList<>(org().getPurchaseOrderList());

    /**
     * Each flag is true only while its listener is pushing derived values, so the other listeners
     * can tell a user edit from a recalculation.
     */
    private boolean updatingCost = false;
    private boolean updatingCostPerUnit = false;
    private boolean updatingCostPerPurchaseUnit = false;

    @Override
    public void initializeData() {
        super.initializeData();
        // A null selection leaves the form holding the previous record's values.
        selectedListItem.addListener((observable, oldVal, newVal) -> {
            if (newVal != null) {
                measurementUnitValue.set(newVal.getMeasurementUnitValue());
                purchaseMeasurementUnitValue.set(newVal.getPurchaseMeasurementUnitValue());
                purchaseMeasurementUnit.set(getMeasurementUnit(newVal.getPurchaseMeasurementUnitId()));
                purchaseOrder.set(org().getPurchaseOrder(newVal.getPurchaseOrderId()));
                // Cost is set after both unit quantities. Setting a quantity may first rewrite
                // cost from the old costPerUnit, but this set then replaces it, and its listener
                // recomputes both per-unit costs from the loaded cost and quantities.
                cost.set(newVal.getCost());
                taxRate.set(newVal.getTaxRate());
                note.set(newVal.getNote());
                selectedInventory.set(getInventory(newVal.getInventoryId()));
            }
        });
        ObjectProperty<Predicate<PurchaseOrder>> orderFilter = new SimpleObjectProperty<>();
        // The predicate does not look at which bundle an order belongs to: while any bundle is
        // selected it keeps only unfulfilled orders, and with no bundle it hides all of them.
        orderFilter.bind(Bindings.createObjectBinding(() ->
                        order -> selectedBundle.isNotNull().get() && !order.isFulfilled(),
                selectedBundle));
        filterablePurchaseOrderList.predicateProperty().bind(orderFilter);
        tax.bind(Bindings.createObjectBinding(() -> {
                    // A missing rate or cost gives a tax of zero rather than null, so the value
                    // saved with a record is never null.
                    if (taxRate.isNull().get() || cost.isNull().get()) {
                        return BigDecimal.ZERO;
                    }
                    return PriceCalculator.calculateTax(taxRate.get(), cost.get());
                },
                taxRate, cost));
        // Runs after the selection listener is registered; the calculation listeners only react to
        // later changes.
        setupCalc();
    }

    /**
     * Add listeners
     *  cost, costPerUnit, costPerPurchaseUnit - automatic recalculation based on each one's data
     *  measurementUnitValue, purchaseMeasurementUnitValue - Automatic recalculation of the cost per unit and cost per purchase unit based on the cost and vice versa
     */
    private void setupCalc() {
        // Add cost change listener
        cost.addListener((observable, oldVal, newVal) -> {
            if (!updatingCostPerUnit || !updatingCostPerPurchaseUnit) {
                if (newVal != null) {
                    updatingCost = true;
                    updateCostPerUnit();
                    updateCostPerPurchaseUnit();
                    updatingCost = false;
                }
            }
        });
        // Add cost per unit change listener
        costPerUnit.addListener((observable, oldVal, newVal) -> {
            if (!updatingCost || !updatingCostPerPurchaseUnit) {
                if (newVal != null) {
                    updatingCostPerUnit = true;
                    updateCostFromCostPerUnit();
                    updatingCostPerUnit = false;
                }
            }
        });
        // Add cost per purchase unit change listener
        costPerPurchaseUnit.addListener((observable, oldVal, newVal) -> {
            if (!updatingCost || !updatingCostPerUnit) {
                if (newVal != null) {
                    updatingCostPerPurchaseUnit = true;
                    updateCostFromCostPerPurchaseUnit();
                    updatingCostPerPurchaseUnit = false;
                }
            }
        });
        // Add measurementUnitValue and purchaseMeasurementUnitValue change listener to update cost from costPerUnit or costPerPurchaseUnit
        ChangeListener<Double> unitValueListener = (observable, oldVal, newVal) -> {
            // Unlike the other three listeners, this one does nothing while any recalculation flag
            // is set.
            if (!updatingCost && !updatingCostPerUnit && !updatingCostPerPurchaseUnit) {
                if (newVal != null) {
                    // Keeps the per-unit price fixed and recomputes cost. For example, costPerUnit
                    // 25 with a new quantity of 4 gives cost 100. Only when both per-unit values
                    // are null is the direction reversed.
                    if (costPerUnit.get() != null) { // priority for costPerUnit
                        updateCostFromCostPerUnit();
                    } else if (costPerPurchaseUnit.get() != null) { // then costPerPurchaseUnit
                        updateCostFromCostPerPurchaseUnit();
                    } else if (cost.get() != null) {
                        updateCostPerUnit();
                        updateCostPerPurchaseUnit();
                    }
                }
            }
        };
        measurementUnitValue.addListener(unitValueListener);
        purchaseMeasurementUnitValue.addListener(unitValueListener);
    }

    /***
     * Update costPerUnit based on current cost and measurementUnitValue
     */
    private void updateCostPerUnit() {
        // A zero or missing quantity leaves costPerUnit unchanged instead of dividing by zero.
        if (cost.get() != null && measurementUnitValue.get() != null && measurementUnitValue.get() != 0) {
            costPerUnit.set(CalculationUtil.calcCostPerUnit(cost.get(), measurementUnitValue.get()));
        }
    }

    /***
     * Update costPerPurchaseUnit based on current cost and purchaseMeasurementUnitValue
     */
    private void updateCostPerPurchaseUnit() {
        if (cost.get() != null && purchaseMeasurementUnitValue.get() != null && purchaseMeasurementUnitValue.get() != 0) {
            costPerPurchaseUnit.set(CalculationUtil.calcCostPerUnit(cost.get(), purchaseMeasurementUnitValue.get()));
        }
    }

    /***
     * Update cost based on current costPerUnit and measurementUnitValue
     */
    private void updateCostFromCostPerUnit() {
        if (costPerUnit.get() != null && measurementUnitValue.get() != null) {
            // The Double quantity goes through BigDecimal.valueOf, so 2.5 multiplies as exactly
            // 2.5. The result keeps the product's scale and is not rounded.
            cost.set(costPerUnit.get().multiply(BigDecimal.valueOf(measurementUnitValue.get())));
        }
    }

    /***
     * Update cost based on current costPerPurchaseUnit and purchaseMeasurementUnitValue
     */
    private void updateCostFromCostPerPurchaseUnit() {
        if (costPerPurchaseUnit.get() != null && purchaseMeasurementUnitValue.get() != null) {
            cost.set(costPerPurchaseUnit.get().multiply(BigDecimal.valueOf(purchaseMeasurementUnitValue.get())));
        }
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WAREHOUSE_IN;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public WarehouseIn updateAndGetSelectedItem() {
        // With no selected item nothing is written and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setCost(cost.get());
            selectedListItem.get().setAdditionalCost(additionalCost.get());
            selectedListItem.get().setTax(tax.get());
            selectedListItem.get().setTaxRate(taxRate.get());
            selectedListItem.get().setMeasurementUnitValue(measurementUnitValue.get());
            selectedListItem.get().setNote(note.get());
            if (purchaseMeasurementUnit.isNotNull().get()) {
                selectedListItem.get().setPurchaseMeasurementUnitId(purchaseMeasurementUnit.get().getId());
                // The purchase quantity is stored only when the purchase unit differs from the
                // bundle's own unit. When they match, the record keeps its earlier value. This
                // assumes a bundle is selected.
                if (!selectedBundle.get().getMeasurementUnitId().equals(purchaseMeasurementUnit.get().getId())) {
                    selectedListItem.get().setPurchaseMeasurementUnitValue(purchaseMeasurementUnitValue.get());
                }
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<WarehouseIn> callback) {
        // Expects selectedBundle, selectedInventory and purchaseOrder to be set, since each is
        // dereferenced without a check.
        final WarehouseIn type = new WarehouseIn();
        type.setBundleId(selectedBundle.get().getId());
        type.setCost(cost.get());
        type.setAdditionalCost(additionalCost.get());
        type.setTax(tax.get());
        type.setTaxRate(taxRate.get());
        type.setMeasurementUnitValue(measurementUnitValue.get());
        if (purchaseMeasurementUnit.isNotNull().get()) {
            type.setPurchaseMeasurementUnitId(purchaseMeasurementUnit.get().getId());
            if (!selectedBundle.get().getMeasurementUnitId().equals(purchaseMeasurementUnit.get().getId())) {
                type.setPurchaseMeasurementUnitValue(purchaseMeasurementUnitValue.get());
            }
        }
        // The bundle name prefixes the note: bundle "Flour" with note "late" gives "Flour: late",
        // and a null note gives "Flour: ".
        type.setNote(String.join(": ",
                selectedBundle.get().name(),
                note.isNull().get() ? "" : note.get()));
        // Warehouse and inventory both come from the chosen inventory entry, and supplier and
        // order from the chosen purchase order.
        type.setWarehouseId(selectedInventory.get().getWarehouseId());
        type.setInventoryId(selectedInventory.get().getId());
        type.setSupplierId(purchaseOrder.get().getSupplierId());
        type.setPurchaseOrderId(purchaseOrder.get().getId());

        // The form is cleared right after the request is handed over, without waiting for the
        // callback's outcome.
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Each set fires the setupCalc listeners, so intermediate recalculations can run while the
        // form resets. taxRate, additionalCost, purchaseMeasurementUnit and selectedInventory keep
        // their values.
        cost.set(BigDecimal.ZERO);
        costPerUnit.set(BigDecimal.ZERO);
        costPerPurchaseUnit.set(BigDecimal.ZERO);
        measurementUnitValue.set(0.0);
        purchaseMeasurementUnitValue.set(0.0);
        purchaseOrder.set(null);
        note.set(null);
    }

    public ObjectProperty<BigDecimal> costProperty() {
        return cost;
    }

    public ObjectProperty<BigDecimal> additionalCostProperty() {
        return additionalCost;
    }

    public ObjectProperty<BigDecimal> costPerUnitProperty() {
        return costPerUnit;
    }

    public ObjectProperty<BigDecimal> costPerPurchaseUnitProperty() {
        return costPerPurchaseUnit;
    }

    public ObjectProperty<BigDecimal> taxProperty() {
        return tax;
    }

    public ObjectProperty<Double> taxRateProperty() {
        return taxRate;
    }

    public ObjectProperty<Double> measurementUnitValueProperty() {
        return measurementUnitValue;
    }

    public ObjectProperty<Double> purchaseMeasurementUnitValueProperty() {
        return purchaseMeasurementUnitValue;
    }

    public ObjectProperty<MeasurementUnit> purchaseMeasurementUnitProperty() {
        return purchaseMeasurementUnit;
    }

    public ObjectProperty<PurchaseOrder> purchaseOrderProperty() {
        return purchaseOrder;
    }

    public ObjectProperty<Inventory> selectedInventoryProperty() {
        return selectedInventory;
    }

    public StringProperty noteProperty() {
        return note;
    }

    /**
     * Filtered by the predicate bound in initializeData, so views bound to it see only unfulfilled
     * orders while a bundle is selected.
     */
    public FilteredList<PurchaseOrder> getFilterablePurchaseOrderList() {
        return filterablePurchaseOrderList;
    }
}
