/*
 * Keeps the form state for countries: code and name text properties bound by the view, and a
 * selection property mirroring its table. Picking a row fills both fields from it.
 * updateAndGetSelectedItem copies the fields back into that same object and returns it. create
 * builds a new Country from the fields, sends it through network() under the PARAMETER tag, and
 * then blanks both fields.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class CountryVM implements ViewModel, DTOListVM<Country>{
    private final StringProperty countryCode;
    private final StringProperty countryName;
    private final ObjectProperty<Country> selectedListItem;

    public CountryVM() {
        countryCode = new SimpleStringProperty();
        countryName = new SimpleStringProperty();
        selectedListItem = new SimpleObjectProperty<>();
    }

    public StringProperty countryCodeProperty() {
        return countryCode;
    }

    public  StringProperty countryNameProperty() {
        return countryName;
    }

    public ObjectProperty<Country> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Skips a null selection, so clearing the table selection leaves the previous values in
        // the fields.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                countryCode.setValue(newValue.getCountryCode());
                countryName.setValue(newValue.getCountryName());
            }
        });
    }

    @Override
    public ObservableList<Country> getDataList() {
        return parameter().getCountryList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COUNTRY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Country getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public Country updateAndGetSelectedItem() {
        // Mutates the selected Country in place, so the shown row reflects the edit before any
        // network call; returns null if no row is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setCountryCode(countryCode.getValue());
            selectedListItem.getValue().setCountryName(countryName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Country> result) {
        Country type = new Country();
        type.setCountryCode(countryCode.getValue());
        type.setCountryName(countryName.getValue());
        network().create(type, getTag(), result);
        // The new Country already holds the field values, so blanking the fields afterwards does
        // not affect the request.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Blank strings read as empty for the view's isEmpty bindings, so Create is disabled until
        // both fields are filled again.
        countryCode.setValue("");
        countryName.setValue("");
    }
}
