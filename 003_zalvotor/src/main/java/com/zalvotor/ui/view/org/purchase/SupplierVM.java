/*
 * Holds the editable form state for a supplier and serves the org supplier list as a DTOListVM.
 * initializeData registers a listener that copies each newly selected supplier into the form
 * properties. updateAndGetSelectedItem writes those properties back onto the selected object.
 * create builds a new Supplier from them and sends it through network(), and clearFormData empties
 * them. Selection is mirrored into the form only after initializeData has run.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class SupplierVM implements ViewModel, DTOListVM<Supplier> {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty contactInfo = new SimpleStringProperty();
    private final BooleanProperty active = new SimpleBooleanProperty();
    /**
     * A nullable Long lets null mean "no supplier organization", which a primitive LongProperty,
     * defaulting to 0, could not express.
     */
    private final ObjectProperty<Long> supplierOrganizationId = new SimpleObjectProperty<>();

    private final ObjectProperty<Supplier> selectedListItem = new SimpleObjectProperty<>();

    /**
     * Keyed by String. In this class it is only cleared, by clearFormData, and callers reach it
     * through getPaymentStatusMap.
     */
    private final Map<String, PaymentStatus> paymentStatusMap = new HashMap<>();
    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, old, newValue) -> {
            // Selecting null leaves the form values as they were rather than clearing them.
            if (newValue != null) {
                name.set(newValue.getName());
                contactInfo.set(newValue.getContactInfo());
                active.set(newValue.isActive());
                supplierOrganizationId.set(newValue.getSupplierOrganizationId());
            }
        });
    }

    @Override
    public ObservableList<Supplier> getDataList() {
        return org().getSupplierList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SUPPLIER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Supplier getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public Supplier updateAndGetSelectedItem() {
        // Mutates the selected supplier in place without any network call, and returns null when
        // nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setContactInfo(contactInfo.get());
            selectedListItem.get().setActive(active.get());
            // The organization id is written only when one is set and the supplier is not already
            // linked, so an existing link is never replaced and a null id never erases one.
            if (supplierOrganizationId.isNotNull().get() && !selectedListItem.get().isLinked()) {
                selectedListItem.get().setSupplierOrganizationId(supplierOrganizationId.get());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Supplier> callback) {
        var supplier = new Supplier();
        supplier.setName(name.get());
        supplier.setContactInfo(contactInfo.get());
        supplier.setActive(active.get());
        if (supplierOrganizationId.isNotNull().get()) {
            supplier.setSupplierOrganizationId(supplierOrganizationId.get());
        }
        // The form is not cleared here. The callback receives the network result.
        network().create(supplier, getTag(), callback);
    }

    @Override
    public void clearFormData() {
        name.set(null);
        contactInfo.set(null);
        // The form is reset to empty text, inactive, and no organization link.
        active.set(false);
        supplierOrganizationId.set(null);
        paymentStatusMap.clear();
    }

    /**
     * Package-private helper. The caller builds the GetRequest, and the result is requested as
     * DTOType.PAYMENT_STATUS under the ORG tag.
     */
    void getPaymentStatus(Callback<PaymentStatus> callback, GetRequest request) {
        network().get(DTOType.PAYMENT_STATUS, getTag(), request, callback);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty contactInfoProperty() {
        return contactInfo;
    }

    public BooleanProperty activeProperty() {
        return active;
    }

    public ObjectProperty<Long> supplierOrganizationIdProperty() {
        return supplierOrganizationId;
    }

    public ObjectProperty<Supplier> selectedListItemProperty() {
        return selectedListItem;
    }

    public Map<String, PaymentStatus> getPaymentStatusMap() {
        return paymentStatusMap;
    }

}
