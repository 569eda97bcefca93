/*
 * Backs the customer list screen with form fields for name, user id, category, contact info and
 * assigned agent, plus the customer selected in the table. Selecting a customer copies its values
 * into the form. Create builds a new Customer from the form and sends it over the network, and
 * updateAndGetSelectedItem writes the form back into the selected object. A map of payment
 * statuses is kept here and filled by CustomerView from network responses. After remote updates or
 * deletions the full customer list is saved to local storage.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.model.CustomerEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class CustomerVM implements ViewModel, DTOListVM<Customer> {
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty contactInfo = new SimpleStringProperty();
    private final ObjectProperty<Long> userId = new SimpleObjectProperty<>();
    private final ObjectProperty<Byte> category = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> ccAgent = new SimpleObjectProperty<>();
    /**
     * CustomerView binds this to the table selection, so it changes only through that selection;
     * calling set on it while bound throws.
     */
    private final ObjectProperty<Customer> selectedListItem = new SimpleObjectProperty<>();

    /**
     * Keyed by the status owner id, which CustomerView matches against Customer.getId(); read by
     * the amount columns and when opening the detail page.
     */
    private final Map<String, PaymentStatus> paymentStatusMap = new HashMap<>();

    @Override
    public void initializeData() {
        // A null selection, such as after clearSelection, leaves the form values as they were, and
        // clearFormData blanks them separately. The agent is resolved from its id through
        // org().getFilteredMember.
        selectedListItem.addListener((observable, old, newVal) -> {
            if(newVal != null) {
                name.set(newVal.getName());
                userId.set(newVal.getUserId());
                category.set(newVal.getCategory());
                if(newVal.getCcAgentId() != null) {
                    Member member = org().getFilteredMember(newVal.getCcAgentId());
                    ccAgent.set(member);
                } else {
                    ccAgent.set(null);
                }
                contactInfo.set(newVal.getContactInfo());
            }
        });
    }

    @Override
    public ObservableList<Customer> getDataList() {
        return org().getCustomerList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.CUSTOMER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Customer getSelectedItem() {
        return selectedListItem.get();
    }

    /**
     * Edits the selected object in place and returns that same instance, or null when nothing is
     * selected. The user id is not copied back, and with no agent chosen the object keeps its
     * previous agent id.
     */
    @Override
    public Customer updateAndGetSelectedItem() {
        if(selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setContactInfo(contactInfo.get());
            selectedListItem.get().setCategory(category.get());
            if(ccAgent.isNotNull().get()) {
                selectedListItem.get().setCcAgentId(ccAgent.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Customer> callback) {
        // The agent id is set only when an agent is picked; the other fields are copied as they
        // stand, nulls included.
        Customer type = new Customer();
        type.setName(name.get());
        type.setUserId(userId.get());
        type.setCategory(category.get());
        type.setContactInfo(contactInfo.get());
        if(ccAgent.isNotNull().get()) {
            type.setCcAgentId(ccAgent.get().getId());
        }
        network().create(type, getTag(), callback);
    }

    @Override
    public void clearFormData() {
        name.set(null);
        contactInfo.set(null);
        userId.set(null);
        category.set(null);
        ccAgent.set(null);
        // Clearing the status map blanks the amount columns until the next payment status request
        // refills it.
        paymentStatusMap.clear();
    }

    @Override
    public void onItemUpdated(Customer dto, PeerMessage message) {
        // Ignores the single dto and rewrites the whole current list as CustomerEntity rows, on
        // the JavaFX thread where the list is also shown in the table.
        Platform.runLater(() -> {
            storage().getCustomerDAO().saveAll(getDataList().stream().map(CustomerEntity::new).toList());
        });
    }

    @Override
    public void onItemDeleted(Customer dto, PeerMessage message) {
        Platform.runLater(() -> {
            storage().getCustomerDAO().saveAll(getDataList().stream().map(CustomerEntity::new).toList());
        });
    }

    /**
     * Results arrive through the callback, not as a return value; CustomerView supplies the
     * callback that handles the streamed replies.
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

    public ObjectProperty<Long> userIdProperty() {
        return userId;
    }

    public ObjectProperty<Byte> categoryProperty() {
        return category;
    }

    public ObjectProperty<Member> ccAgentProperty() {
        return ccAgent;
    }

    public ObjectProperty<Customer> selectedListItemProperty() {
        return selectedListItem;
    }

    public Map<String, PaymentStatus> getPaymentStatusMap() {
        return paymentStatusMap;
    }
}
