package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.DeliveryInfo;
import com.zalvotor.model.dto.org.appendable.Description;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.org.BundleVM;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * AppendableVM.java serves as the ViewModel for managing the types associated with columns in the 'bundle-appendables' relation within the Bundle domain.
 * Each AppendableVM is linked to a specified implementation of 'Appendable', where the type is defined as T extends Appendable.
 *
 * @param <T> the type of Appendable associated with this ViewModel, defining the specific type information in the relation.
 */
public abstract class AppendableVM<T extends Appendable> implements DTOListVM<T> {

    protected final ObjectProperty<Bundle> selectedBundle = new SimpleObjectProperty<>();

    /**
     * Observable list of the appendable DTO contained in {@link Bundle}.
     */
    protected final ObservableList<T> appendableList = FXCollections.observableArrayList();

    protected final ObjectProperty<T> selectedListItem = new SimpleObjectProperty<>();

    protected BundleVM bundleVM;

    @Override
    public void initializeData() {
        // The list is emptied only when another bundle is chosen; clearing the selection keeps the
        // old rows on screen.
        selectedBundle.addListener((observable, old, newValue) -> {
            if (newValue != null) {
                appendableList.clear();
            }
        });
    }

    public ObjectProperty<Bundle> selectedBundleProperty() {
        return selectedBundle;
    }

    public ObjectProperty<T> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public ObservableList<T> getDataList() {
        return appendableList;
    }

    @Override
    public T getSelectedItem() {
        return selectedListItem.get();
    }

    public BundleVM getBundleVM() {
        return bundleVM;
    }

    public void setBundleVM(BundleVM bundleVM) {
        this.bundleVM = bundleVM;
    }

    /**
     * Goes through org().getFilteredMember, so the result depends on that lookup's filtering.
     */
    protected Member getMember(String memberId) {
        return org().getFilteredMember(memberId);
    }

    /**
     * Retrieves the list of DeliveryInfo items.
     *
     * @return ObservableList of DeliveryInfo items
     */
    protected ObservableList<DeliveryInfo> getDeliveryInfoList() {
        // The lookups below need setBundleVM to have been called first; otherwise getBundleVM()
        // returns null and the call fails.
        DeliveryInfoVM vm = (DeliveryInfoVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.DELIVERY_INFO);
        // Returns the sibling's live list, not a copy, so changes made through it show in that
        // sibling's table; null when no such view model is registered.
        return vm != null ? vm.appendableList : null;
    }

    /**
     * Retrieves the list of Description items.
     *
     * @return ObservableList of Description items
     */
    protected ObservableList<Description> getDescriptionList() {
        DescriptionVM vm = (DescriptionVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.DESCRIPTION);
        return vm != null ? vm.appendableList : null;
    }

    /**
     * Retrieves an Inventory item by its ID.
     *
     * @param id the ID of the Inventory item
     * @return the Inventory item, or null if not found
     */
    protected Inventory getInventory(String id) {
        // A null id returns null at once, before the map is read.
        if (id == null) {
            return null;
        }
        InventoryVM inventoryVM = (InventoryVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.INVENTORY);
        if (inventoryVM == null) {
            return null;
        }
        // Linear search by id; every item in the list must have a non-null id, or equals throws.
        return inventoryVM.appendableList.stream().filter(inventory -> inventory.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Retrieves the list of Inventory items.
     *
     * @return ObservableList of Inventory items
     */
    protected ObservableList<Inventory> getInventoryList() {
        InventoryVM inventoryVM = (InventoryVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.INVENTORY);
        return inventoryVM != null ? inventoryVM.appendableList : null;
    }

    /**
     * Retrieves the list of Price items.
     *
     * @return ObservableList of Price items
     */
    protected ObservableList<Price> getPriceList() {
        PriceVM vm = (PriceVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.PRICE);
        return vm != null ? vm.appendableList : null;
    }

    /**
     * Retrieves the list of Tax items.
     *
     * @return ObservableList of Tax items
     */
    protected ObservableList<Tax> getTaxList() {
        TaxVM vm = (TaxVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.TAX);
        return vm != null ? vm.appendableList : null;
    }

    /**
     * Retrieves a WarehouseOut item by its ID.
     *
     * @param id the ID of the WarehouseOut item
     * @return the WarehouseOut item, or null if not found
     */
    protected WarehouseOut getWarehouseOut(String id) {
        if (id == null) {
            return null;
        }
        WarehouseOutVM warehouseOutVM = (WarehouseOutVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.WAREHOUSE_OUT);
        if (warehouseOutVM == null) {
            return null;
        }
        // Same linear search as for inventory; every warehouse-out item must have a non-null id.
        return warehouseOutVM.appendableList.stream().filter(warehouseOut -> warehouseOut.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Retrieves the list of WarehouseOut items.
     *
     * @return ObservableList of WarehouseOut items
     */
    protected ObservableList<WarehouseOut> getWarehouseOutList() {
        WarehouseOutVM warehouseOutVM = (WarehouseOutVM) getBundleVM().getAppendableVMMap().get(Appendable.Type.WAREHOUSE_OUT);
        return warehouseOutVM != null ? warehouseOutVM.appendableList : null;
    }

    public Bundle getBundle(String id) {
        return org().getBundle(id);
    }

    public Currency getCurrency(String id) {
        return parameter().getCurrency(id);
    }

    public ObservableList<Currency> getCurrencyList() {
        return parameter().getCurrencyList();
    }

    public MeasurementUnit getMeasurementUnit(String id) {
        // A null id returns null without calling the parameter registry.
        if (id == null) {
            return null;
        }
        return parameter().getMeasurementUnit(id);
    }

    public ObservableList<MeasurementUnit> getUnitList() {
        return parameter().getUnitList();
    }
}
