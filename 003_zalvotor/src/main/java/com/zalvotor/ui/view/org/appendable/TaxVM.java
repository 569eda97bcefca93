/*
 * Keeps the tax value as a boxed Double so that null stands for an empty field. Selecting a tax
 * copies its value into the form, updateAndGetSelectedItem writes it back, and create sends a new
 * Tax for the selected bundle and then clears the value.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class TaxVM extends AppendableVM<Tax> implements ViewModel {

    /**
     * TaxView keeps Create disabled while this is null.
     */
    private final ObjectProperty<Double> tax = new SimpleObjectProperty<>();

    public ObjectProperty<Double> taxProperty() {
        return tax;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                tax.set(newValue.getTax());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TAX;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    /**
     * Writes the form value into the selected tax in place; returns null when nothing is selected.
     */
    @Override
    public Tax updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setTax(tax.get());
        }
        return selectedListItem.get();
    }

    /**
     * Needs a selected bundle; the value is read before clearFormData sets it to null.
     */
    @Override
    public void create(Callback<Tax> callback) {
        Tax type = new Tax();
        type.setBundleId(selectedBundle.get().getId());
        type.setTax(tax.get());
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        tax.set(null);
    }
}
