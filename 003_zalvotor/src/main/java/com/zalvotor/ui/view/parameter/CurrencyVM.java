/*
 * Keeps the form state for currencies: three text properties for code, ISO code and name, plus a
 * selection property that the currency view can bind to its table. Selecting a row copies all
 * three values into the properties. updateAndGetSelectedItem writes them back into that same row
 * object. create sends a new Currency through network() under the PARAMETER tag, then resets all
 * three to empty strings. Currency here is the application's own DTO from the parameter package,
 * not java.util.Currency.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class CurrencyVM implements ViewModel, DTOListVM<Currency>{
    private final StringProperty currencyCode;
    /**
     * Kept apart from currencyCode; the two codes are read and written independently through
     * separate accessors on Currency.
     */
    private final StringProperty currencyISOCode;
    private final StringProperty currencyName;
    private final ObjectProperty<Currency> selectedListItem;

    public CurrencyVM() {
        currencyCode = new SimpleStringProperty();
        currencyISOCode = new SimpleStringProperty();
        currencyName = new SimpleStringProperty();
        selectedListItem = new SimpleObjectProperty<>();
    }

    public StringProperty currencyCodeProperty() {
        return currencyCode;
    }

    public StringProperty currencyISOCodeProperty() {
        return currencyISOCode;
    }

    public  StringProperty currencyNameProperty() {
        return currencyName;
    }

    public ObjectProperty<Currency> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Only a non-null selection fills the fields, so clearing the selection leaves the last
        // values in place.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                currencyCode.setValue(newValue.getCurrencyCode());
                currencyISOCode.setValue(newValue.getCurrencyISOCode());
                currencyName.setValue(newValue.getCurrencyName());
            }
        });
    }

    @Override
    public ObservableList<Currency> getDataList() {
        return parameter().getCurrencyList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.CURRENCY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Currency getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public Currency updateAndGetSelectedItem() {
        // Copies all three fields into the selected object in place, so the list entry changes
        // immediately; with no selection it returns null and changes nothing.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setCurrencyCode(currencyCode.getValue());
            selectedListItem.getValue().setCurrencyISOCode(currencyISOCode.getValue());
            selectedListItem.getValue().setCurrencyName(currencyName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Currency> result) {
        Currency type = new Currency();
        type.setCurrencyCode(currencyCode.getValue());
        type.setCurrencyISOCode(currencyISOCode.getValue());
        type.setCurrencyName(currencyName.getValue());
        // The request carries a new object, so later edits to the form do not reach it.
        network().create(type, getTag(), result);
        // Runs after the values are copied into the new Currency, so clearing cannot change what
        // was sent.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Empty strings rather than null, which isEmpty checks also treat as empty, so a bound
        // Create button would be disabled again after this.
        currencyCode.setValue("");
        currencyISOCode.setValue("");
        currencyName.setValue("");
    }
}
