/*
 * Holds the form state for measurement units listed in a flat table and turns it into
 * MeasurementUnit objects for create and update. Selecting a row copies its unit type, name and
 * description into properties that the view binds to a combo box and two text fields. Update
 * writes them back into that same object, and create builds a new one and then clears the form.
 * The unit type choices are the enum's values, loaded by initializeData.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UnitVM implements ViewModel, DTOListVM<MeasurementUnit> {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final ObjectProperty<MeasurementUnit.UnitType> unitType = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit> selectedListItem = new SimpleObjectProperty<>();

    /**
     * Backs the combo box; the view shares this list, so entries added in initializeData appear
     * there as they are added.
     */
    private final ObservableList<MeasurementUnit.UnitType> unitTypeList = FXCollections.observableArrayList();

    @Override
    public void initializeData() {
        // Adds every enum constant on each call, so a second call would list each type twice and
        // register a second listener.
        unitTypeList.addAll(MeasurementUnit.UnitType.values());

        // A null selection is ignored, leaving the form as it was; clearFormData blanks it.
        selectedListItem.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                unitType.set(newVal.getUnitType());
                name.set(newVal.getName());
                description.set(newVal.getDescription());
            }
        });
    }

    @Override
    public ObservableList<MeasurementUnit> getDataList() {
        // Returns the shared parameter unit list, which the view uses directly as its table items.
        return parameter().getUnitList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.UNIT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public MeasurementUnit getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public MeasurementUnit updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // A null unit type in the form leaves the stored type unchanged, while name and
            // description are always overwritten, even with empty text.
            if (unitType.isNotNull().get()) {
                selectedListItem.get().setUnitType(unitType.get());
            }
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setDescription(description.get());
        }
        // Null when no row is selected, since the value is returned whether or not the block above
        // ran.
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<MeasurementUnit> callback) {
        final MeasurementUnit type = new MeasurementUnit();
        // No checks here; the view keeps the create button disabled until unit type, name and
        // description are all filled.
        type.setUnitType(unitType.get());
        type.setName(name.get());
        type.setDescription(description.get());
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Setting the type to null also empties the combo box through its bidirectional binding.
        unitType.set(null);
        name.set("");
        description.set("");
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public ObjectProperty<MeasurementUnit.UnitType> unitTypeProperty() {
        return unitType;
    }

    public ObjectProperty<MeasurementUnit> selectedListItemProperty() {
        return selectedListItem;
    }

    public ObservableList<MeasurementUnit.UnitType> getUnitTypeList() {
        return unitTypeList;
    }
}
