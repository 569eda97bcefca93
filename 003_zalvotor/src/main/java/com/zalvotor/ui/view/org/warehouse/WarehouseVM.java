/*
 * Holds the form state for the warehouse screen: two text properties that the view binds to its
 * input fields, plus an object property that mirrors the table selection. Selecting a row copies
 * its name and description into the form. updateAndGetSelectedItem writes the form back into that
 * same row object. create sends a new Warehouse built from the form through network() under the
 * ORG tag, then empties the form.
 */
package com.zalvotor.ui.view.org.warehouse;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class WarehouseVM implements ViewModel, DTOListVM<Warehouse> {
    private final StringProperty name;
    private final StringProperty description;
    private final ObjectProperty<Warehouse> selectedListItem;

    public WarehouseVM() {
        name = new SimpleStringProperty();
        description = new SimpleStringProperty();
        selectedListItem = new SimpleObjectProperty<>();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public ObjectProperty<Warehouse> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Registered once, from the view's initialize. A null selection, such as after
        // clearSelection, leaves the fields as they are, so clearing the form needs clearFormData.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
                description.set(newValue.getDescription());
            }
        });
    }

    @Override
    public ObservableList<Warehouse> getDataList() {
        return org().getWarehouseList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WAREHOUSE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Warehouse getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public Warehouse updateAndGetSelectedItem() {
        // Edits the selected object in place, so the shown list entry changes before any network
        // call; with nothing selected it copies nothing and returns null.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setDescription(description.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Warehouse> result) {
        Warehouse type = new Warehouse();
        type.setName(name.get());
        type.setDescription(description.get());
        network().create(type, getTag(), result);
        // The values were already copied into the new object, so clearing here cannot alter what
        // is sent.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Sets null rather than an empty string; the view's isEmpty bindings treat both as empty,
        // so Create turns disabled again.
        name.set(null);
        description.set(null);
    }
}
