/*
 * Holds the editable fields of an address form as JavaFX properties and keeps them in step with a
 * bound Address object. Once initializeData has registered its listener, setting the address
 * property copies the object's fields into the form. The country is resolved by id through
 * parameter() from ModuleApi. Setting the property to null blanks the text fields and zeroes the
 * coordinates. getAddress goes the other way and writes the form back into that object or a new
 * one.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.parameter.Country;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class AddressVM implements ViewModel, ModuleApi {

    private final StringProperty street = new SimpleStringProperty();
    private final StringProperty streetNumber = new SimpleStringProperty();
    private final StringProperty additionalInfo = new SimpleStringProperty();
    private final StringProperty zipCode = new SimpleStringProperty();
    private final StringProperty city = new SimpleStringProperty();
    private final ObjectProperty<Country> selectedCountry = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> latitude = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> longitude = new SimpleObjectProperty<>();
    /**
     * The object being edited; null means the form describes a new address.
     */
    private final ObjectProperty<Address> address = new SimpleObjectProperty<>();

    /**
     * Must run before address is first set, or that change is not copied into the form; each call
     * adds one more listener.
     */
    public void initializeData() {
        address.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                street.set(newValue.getStreet());
                streetNumber.set(newValue.getStreetNumber());
                additionalInfo.set(newValue.getAdditionalInfo());
                zipCode.set(newValue.getZipCode());
                city.set(newValue.getCity());
                selectedCountry.set(parameter().getCountry(newValue.getCountryId()));
                latitude.set(newValue.getLatitude());
                longitude.set(newValue.getLongitude());
            } else {
                street.set("");
                streetNumber.set("");
                additionalInfo.set("");
                zipCode.set("");
                city.set("");
                latitude.set(0.0);
                longitude.set(0.0);
            }
        });
    }

    /**
     * Edits and returns the bound instance when one is set, so the changes appear in that object
     * at once; with none bound, a fresh Address is filled. A country must be selected, because its
     * id is read.
     */
    public Address getAddress() {
        Address address = this.address.get();
        if (address == null) {
            address = new Address();
        }
        address.setStreet(street.get());
        address.setStreetNumber(streetNumber.get());
        address.setAdditionalInfo(additionalInfo.get());
        address.setZipCode(zipCode.get());
        address.setCity(city.get());
        address.setCountryId(selectedCountry.get().getId());
        address.setLatitude(latitude.get());
        address.setLongitude(longitude.get());
        return address;
    }

    public StringProperty streetProperty() {
        return street;
    }

    public StringProperty streetNumberProperty() {
        return streetNumber;
    }

    public StringProperty additionalInfoProperty() {
        return additionalInfo;
    }

    public StringProperty zipCodeProperty() {
        return zipCode;
    }

    public StringProperty cityProperty() { return city; }

    public ObjectProperty<Country> selectedCountryProperty() {
        return selectedCountry;
    }

    public ObjectProperty<Double> latitudeProperty() {
        return latitude;
    }

    public ObjectProperty<Double> longitudeProperty() {
        return longitude;
    }

    public ObjectProperty<Address> addressProperty() {
        return address;
    }

    ObservableList<Country> getCountryList() {
        return parameter().getCountryList();
    }

    void clearFormData() {
        address.set(null);
    }
}
