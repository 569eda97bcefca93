/*
 * Holds the form state for a bundle's dimension: length, width, height and a measurement unit.
 * Selecting a row copies its values into these properties, resolving the unit from its id. Update
 * writes them back into the selected object. Create sends a new Dimension under the ORG tag.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Dimension;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DimensionVM extends AppendableVM<Dimension> implements ViewModel {

    private final ObjectProperty<Double> length = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> width = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> height = new SimpleObjectProperty<>();
    /**
     * The chosen unit is held as an object; only its id is stored on the Dimension.
     */
    private final ObjectProperty<MeasurementUnit> selectedMeasurementUnit = new SimpleObjectProperty<>();

    public ObjectProperty<Double> lengthProperty() {
        return length;
    }

    public ObjectProperty<Double> widthProperty() {
        return width;
    }

    public ObjectProperty<Double> heightProperty() {
        return height;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Only a non-null selection fills the form. A null selection leaves the values as they
        // are.
        selectedListItem.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                length.set(newVal.getLength());
                width.set(newVal.getWidth());
                height.set(newVal.getHeight());
                // The stored unit id is turned back into a unit object through getMeasurementUnit.
                selectedMeasurementUnit.set(getMeasurementUnit(newVal.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DIMENSION;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Dimension updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setLength(length.get());
            selectedListItem.get().setWidth(width.get());
            selectedListItem.get().setHeight(height.get());
            // The unit id is written only when a unit is chosen, so with none chosen the item
            // keeps its current unit id.
            if (selectedMeasurementUnit.isNotNull().get()) {
                selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(final Callback<Dimension> callback) {

        final Dimension type = new Dimension();
        type.setBundleId(selectedBundle.get().getId());

        type.setLength(length.get());
        type.setWidth(width.get());
        type.setHeight(height.get());
        // Both the selected bundle and the selected unit must be non-null here, since getId is
        // called on each.
        type.setMeasurementUnitId(selectedMeasurementUnit.get().getId());

        network().create(type, getTag(), callback);

        clearFormData();
    }

    @Override
    public void clearFormData() {
        // The unit choice is not reset, so it carries over into the next entry.
        length.set(null);
        width.set(null);
        height.set(null);
    }
}
