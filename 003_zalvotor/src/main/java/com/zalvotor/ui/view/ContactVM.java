/*
 * Form state for a contact's info text, email address and phone number, mirrored from a bound
 * Contact. After initializeData, setting the contact copies its fields into the properties, and
 * setting null clears them to empty strings. getContact writes the properties back into the bound
 * object, or into a new Contact when none is set.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.Contact;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ContactVM implements ViewModel {

    private final StringProperty additionalInfo = new SimpleStringProperty();
    private final StringProperty emailAddress = new SimpleStringProperty();
    private final StringProperty phoneNumber = new SimpleStringProperty();
    private final ObjectProperty<Contact> contact = new SimpleObjectProperty<>();

    public void initializeData() {
        contact.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                additionalInfo.set(newValue.getAdditionalInfo());
                emailAddress.set(newValue.getEmailAddress());
                phoneNumber.set(newValue.getPhoneNumber());
            } else {
                additionalInfo.set("");
                emailAddress.set("");
                phoneNumber.set("");
            }
        });
    }

    /**
     * Returns the bound instance itself, edited in place, so callers holding it see the form
     * values at once.
     */
    public Contact getContact() {
        Contact contact = this.contact.get();
        if (contact == null) {
            contact = new Contact();
        }
        contact.setAdditionalInfo(additionalInfo.get());
        contact.setEmailAddress(emailAddress.get());
        contact.setPhoneNumber(phoneNumber.get());
        return contact;
    }

    public StringProperty additionalInfoProperty() { return additionalInfo; }

    public StringProperty emailAddressProperty() { return emailAddress; }

    public StringProperty phoneNumberProperty() { return phoneNumber; }

    public ObjectProperty<Contact> contactProperty() {
        return contact;
    }

    /**
     * Clears the fields through the listener, so it has effect only after initializeData.
     */
    void clearFormData() {
        contact.set(null);
    }
}
