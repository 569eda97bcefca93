/*
 * Keeps the form state for one attribute of a bundle: its type, value, published and printable
 * flags, and a read-only switch. Picking a list row copies that attribute into the form;
 * updateAndGetSelectedItem writes the form back into the same object; create builds a new
 * Attribute for the selected bundle, sends it through the network layer and clears the form.
 * initializeData must run before selection changes are reflected in the form, and each call adds
 * another listener.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Attribute;
import com.zalvotor.model.dto.parameter.AttributeType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AttributeVM extends AppendableVM<Attribute> implements ViewModel {

    private final ObjectProperty<AttributeType> attributeType = new SimpleObjectProperty<>();

    private final StringProperty value = new SimpleStringProperty();

    private final BooleanProperty published = new SimpleBooleanProperty();

    private final BooleanProperty printable = new SimpleBooleanProperty();

    /**
     * Starts false; AttributeView hides its detail box while this is true.
     */
    private final BooleanProperty readOnly = new SimpleBooleanProperty(false);


    @Override
    public void initializeData() {
        super.initializeData();

        // Only a non-null selection fills the form, so clearing the selection leaves the fields as
        // they were.
        selectedListItem.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                // The attribute type is looked up in the parameter catalogue by the attribute's
                // stored name.
                attributeType.set(parameter().getAttributeType(newVal.getName()));
                value.set(newVal.getValue());
                published.set(newVal.isPublished());
                printable.set(newVal.isPrintable());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.ATTRIBUTE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Attribute updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // When no type is chosen, the item keeps its current name.
            if (attributeType.isNotNull().get()) {
                selectedListItem.get().setName(attributeType.get().getName());
            }
            selectedListItem.get().setValue(value.get());
            selectedListItem.get().setPublished(published.get());
            selectedListItem.get().setPrintable(printable.get());
        }
        // Null when nothing is selected.
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Attribute> callback) {
        // Needs a selected bundle and a chosen type; AttributeView disables create while either is
        // null or the value is empty.
        Attribute type = new Attribute();
        type.setBundleId(selectedBundle.get().getId());
        type.setName(attributeType.get().getName());
        type.setValue(value.get());
        type.setPublished(published.get());
        type.setPrintable(printable.get());

        network().create(type, getTag(), callback);
        // The form is cleared right after the request is handed to the network layer.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // The attribute type is not reset, so the combo keeps its choice.
        value.set("");
        published.set(false);
        printable.set(false);
    }

    public ObjectProperty<AttributeType> attributeTypeProperty() {
        return attributeType;
    }

    public StringProperty valueProperty() {
        return value;
    }

    public BooleanProperty publishedProperty() {
        return published;
    }

    public BooleanProperty printableProperty() {
        return printable;
    }

    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }
}
