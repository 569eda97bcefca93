/*
 * Holds the form state for a weight record, which is a weight value and a measurement unit.
 * Selecting a record copies its weight and its resolved unit into the form, and
 * updateAndGetSelectedItem writes them back into that record. create sends a new record for the
 * selected bundle through network().create under the ORG tag.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Weight;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class WeightVM extends AppendableVM<Weight> implements ViewModel {

    private final ObjectProperty<Double> weight = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit> selectedMeasurementUnit = new SimpleObjectProperty<>();

    public ObjectProperty<Double> weightProperty() {
        return weight;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    @Override
    public void initializeData() {
        super.initializeData();
        // Null selections are ignored, so the form keeps the last record's values.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                weight.set(newValue.getWeight());
                // The record stores only a unit id, which is resolved to a MeasurementUnit through
                // getMeasurementUnit.
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WEIGHT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Weight updateAndGetSelectedItem() {
        // Returns null when nothing is selected. The unit id is overwritten only when a unit is
        // chosen, but the weight is written as is, even when it is null.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setWeight(weight.get());
            if (selectedMeasurementUnit.isNotNull().get()) {
                selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Weight> callback) {
        Weight type = new Weight();
        // Requires selectedBundle and selectedMeasurementUnit to be set. WeightView keeps create
        // disabled until they and the weight are present.
        type.setBundleId(selectedBundle.get().getId());
        type.setWeight(weight.get());
        type.setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Only the weight is cleared and the chosen unit stays. A null weight disables
        // WeightView's create button until a new weight is typed.
        weight.set(null);
    }
}
