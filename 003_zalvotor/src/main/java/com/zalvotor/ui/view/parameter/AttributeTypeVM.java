/*
 * Keeps the form state for attribute types: one name property bound by the view, and a selection
 * property mirroring its table. Selecting a row copies its name into the form. Updates write the
 * lower-cased name back into that same row object. create sends a new AttributeType with the
 * lower-cased name through network() under the PARAMETER tag, then resets the field to an empty
 * string.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.AttributeType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class AttributeTypeVM implements ViewModel, DTOListVM<AttributeType> {
    private final StringProperty name;
    private final ObjectProperty<AttributeType> selectedListItem;

    public AttributeTypeVM() {
        name = new SimpleStringProperty();
        selectedListItem = new SimpleObjectProperty<>();
    }

    @Override
    public void initializeData() {
        // A null selection is skipped, so clearing the table selection keeps whatever name was
        // last shown.
        selectedListItem.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                name.set(newVal.getName());
            }
        });
    }

    @Override
    public ObservableList<AttributeType> getDataList() {
        return parameter().getAttributeTypeList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.ATTRIBUTE_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public AttributeType getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public AttributeType updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // Names are stored lower-cased with a fixed English locale, so "Color" becomes "color"
            // whatever the JVM default locale is; the row object is changed in place.
            selectedListItem.get().setName(name.get().toLowerCase(Locale.ENGLISH));
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<AttributeType> result) {
        AttributeType type = new AttributeType();
        // name.get() must not be null here; the view keeps Create disabled while the name is null
        // or empty, and this call relies on that.
        type.setName(name.get().toLowerCase(Locale.ENGLISH));
        network().create(type, getTag(), result);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        name.set("");
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<AttributeType> selectedListItemProperty() {
        return selectedListItem;
    }
}
