/*
 * Holds the state of a supplier detail screen: the supplier's name, two amount properties, the
 * selected supplier and purchase order, and a list of warehouse-in entries. initializeData keeps
 * the name in step with the selected supplier and combines two predicates on the filtered list.
 * Only entries of the selected supplier pass, and only those of the selected order when one is
 * set. The entry list is owned here and reached through getDataList, while
 * getFilterableWarehouseInList gives the filtered view.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class SupplierDetailVM
        implements
        ViewModel,
        DTOListVM<WarehouseIn> {

    private final StringProperty name = new SimpleStringProperty();

    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();

    private final ObjectProperty<BigDecimal> paidAmount = new SimpleObjectProperty<>();

    private final ObjectProperty<Supplier> selectedSupplier = new SimpleObjectProperty<>();

    private final ObjectProperty<PurchaseOrder> selectedPurchaseOrder = new SimpleObjectProperty<>();

    /**
     * Backing list for both getDataList and the filtered view; entries added here appear in
     * filterableWarehouseInList when they pass both predicates.
     */
    private final ObservableList<WarehouseIn> warehouseInList = FXCollections.observableArrayList();

    private final FilteredList<WarehouseIn> filterableWarehouseInList = new FilteredList<>(warehouseInList);

    @Override
    public void initializeData() {
        // Only a non-null supplier updates the name; clearing the selection keeps the previous
        // name.
        selectedSupplier.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
            }
        });

        ObjectProperty<Predicate<WarehouseIn>> orderFilter = new SimpleObjectProperty<>();
        // Order filter: with no selected order every entry passes; otherwise the entry's
        // purchaseOrderId must equal the order's id.
        orderFilter.bind(Bindings.createObjectBinding(
                () -> warehouseIn -> selectedPurchaseOrder
                        .isNull()
                        .get()
                        ||
                        selectedPurchaseOrder
                                .get()
                                .getId()
                                .equals(warehouseIn.getPurchaseOrderId()),
                selectedPurchaseOrder));
        ObjectProperty<Predicate<WarehouseIn>> supplierFilter = new SimpleObjectProperty<>();
        // The supplier filter is stricter: with no selected supplier nothing passes, so the list
        // stays empty until a supplier is chosen.
        supplierFilter.bind(Bindings.createObjectBinding(
                () -> warehouseIn -> selectedSupplier
                        .isNotNull()
                        .get()
                        &&
                        selectedSupplier
                                .get()
                                .getId()
                                .equals(warehouseIn.getSupplierId()),
                selectedSupplier));
        // The combined predicate is rebuilt when either filter changes, and that rebuild
        // re-filters the list. Example: supplier id 3 with no order keeps all entries with
        // supplierId 3. Choosing order 12 then keeps only those entries that also have
        // purchaseOrderId 12.
        filterableWarehouseInList
                .predicateProperty()
                .bind(Bindings.createObjectBinding(
                        () -> orderFilter.get().and(supplierFilter.get()),
                        orderFilter, supplierFilter));
    }

    @Override
    public ObservableList<WarehouseIn> getDataList() {
        return warehouseInList;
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
    public WarehouseIn getSelectedItem() {
        return null;
    }

    @Override
    public WarehouseIn updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<WarehouseIn> callback) {
    }

    @Override
    public void clearFormData() {
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<BigDecimal> totalAmountProperty() {
        return totalAmount;
    }

    public ObjectProperty<BigDecimal> paidAmountProperty() {
        return paidAmount;
    }

    public ObjectProperty<Supplier> selectedSupplierProperty() {
        return selectedSupplier;
    }

    public ObjectProperty<PurchaseOrder> selectedPurchaseOrderProperty() {
        return selectedPurchaseOrder;
    }

    public FilteredList<WarehouseIn> getFilterableWarehouseInList() {
        return filterableWarehouseInList;
    }

}
