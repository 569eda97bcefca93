/*
 * Backs the purchase order screen by exposing the form fields (status, supplier, invoice number),
 * the selected order and a read-only flag as JavaFX properties that the view binds to. The orders
 * come from org() and are wrapped in a filtered list, which narrows to one supplier's orders when
 * ownerSupplier is set. Selecting an order copies its fields into the form, and
 * updateAndGetSelectedItem writes them back into that order. create builds a new draft order and
 * sends it through network().
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class PurchaseOrderVM
        implements
        ViewModel,
        DTOListVM<PurchaseOrder> {

    private final ObjectProperty<PurchaseOrder.OrderStatus> selectedStatus = new SimpleObjectProperty<>();

    /**
     * Supplier chosen in the form; create reads its id, so it has to be non-null before create
     * runs.
     */
    private final ObjectProperty<Supplier> selectedSupplier = new SimpleObjectProperty<>(
            null);

    /**
     * When set, limits the filtered list to this supplier's orders; null shows every order.
     */
    private final ObjectProperty<Supplier> ownerSupplier = new SimpleObjectProperty<>(
            null);

    private final ObjectProperty<PurchaseOrder> selectedPurchaseOrder = new SimpleObjectProperty<>();

    private final StringProperty invoiceNumber = new SimpleStringProperty();

    private final ObservableList<PurchaseOrder.OrderStatus> orderStatusList = FXCollections.observableArrayList();

    /**
     * Built over getDataList() at construction, so it is a live view of the org purchase order
     * list and follows its additions and removals.
     */
    private final FilteredList<PurchaseOrder> filterablePurchaseOrderList = new FilteredList<>(getDataList());

    /**
     * When true, the view hides its toolbar and detail form.
     */
    private final BooleanProperty readOnly = new SimpleBooleanProperty(
            false);

    @Override
    public void initializeData() {
        // Each call appends every status again and registers another listener, so this runs once;
        // the view calls it from initialize.
        orderStatusList.addAll(PurchaseOrder.OrderStatus.values());
        // Copies the selected order into the form. A null selection is ignored, so clearing the
        // selection leaves the last values in the fields.
        selectedPurchaseOrder.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                selectedStatus.set(newVal.getStatus());
                selectedSupplier.set(org().getSupplier(newVal.getSupplierId()));
                invoiceNumber.set(newVal.getInvoiceNumber());
            }
        });
        ObjectProperty<Predicate<PurchaseOrder>> orderFilter = new SimpleObjectProperty<>();
        // A new predicate is produced whenever ownerSupplier changes, and setting a new predicate
        // is what makes the FilteredList re-filter. Example: an owner with id 5 keeps only orders
        // whose supplierId equals 5.
        orderFilter.bind(Bindings.createObjectBinding(
                () -> order -> ownerSupplier
                        .isNull()
                        .get()
                        ||
                        ownerSupplier
                                .get()
                                .getId()
                                .equals(order.getSupplierId()),
                ownerSupplier));
        filterablePurchaseOrderList.predicateProperty().bind(orderFilter);
    }

    @Override
    public ObservableList<PurchaseOrder> getDataList() {
        return org().getPurchaseOrderList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PURCHASE_ORDER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public PurchaseOrder getSelectedItem() {
        return selectedPurchaseOrder.get();
    }

    @Override
    public PurchaseOrder updateAndGetSelectedItem() {
        // Writes the form back into the selected order in place and returns it, or returns null
        // when nothing is selected. The status changes only when one is chosen and the order is
        // not fulfilled. The invoice number is always copied, even when it is null.
        if (selectedPurchaseOrder
                .isNotNull()
                .get()) {
            if (selectedStatus
                    .isNotNull()
                    .get() &&
                    !selectedPurchaseOrder.get().isFulfilled()) {
                selectedPurchaseOrder.get().setStatus(selectedStatus.get());
            }
            selectedPurchaseOrder.get().setInvoiceNumber(invoiceNumber.get());
        }
        return selectedPurchaseOrder.get();
    }

    @Override
    public void create(Callback<PurchaseOrder> callback) {
        // New orders always start as DRAFT, whatever status is chosen in the form. The supplier
        // comes from selectedSupplier, and network().create delivers the result to callback.
        PurchaseOrder purchaseOrder = new PurchaseOrder();
        purchaseOrder.setStatus(PurchaseOrder.OrderStatus.DRAFT);
        purchaseOrder.setSupplierId(selectedSupplier.get().getId());
        purchaseOrder.setInvoiceNumber(invoiceNumber.get());
        network()
                .create(
                        purchaseOrder,
                        getTag(),
                        callback);
    }

    @Override
    public void clearFormData() {
        // Only the invoice number is cleared; status and supplier keep their values.
        invoiceNumber.set(null);
    }

    public ObjectProperty<PurchaseOrder.OrderStatus> selectedStatusProperty() {
        return selectedStatus;
    }

    public ObjectProperty<Supplier> selectedSupplierProperty() {
        return selectedSupplier;
    }

    public ObjectProperty<Supplier> ownerSupplierProperty() {
        return ownerSupplier;
    }

    public ObjectProperty<PurchaseOrder> selectedPurchaseOrderProperty() {
        return selectedPurchaseOrder;
    }

    public StringProperty invoiceNumberProperty() {
        return invoiceNumber;
    }

    public ObservableList<PurchaseOrder.OrderStatus> getOrderStatusList() {
        return orderStatusList;
    }

    public FilteredList<PurchaseOrder> getFilterablePurchaseOrderList() {
        return filterablePurchaseOrderList;
    }

    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }

}
