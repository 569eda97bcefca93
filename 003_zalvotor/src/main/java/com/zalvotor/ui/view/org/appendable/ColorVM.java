/*
 * Keeps the form state for a bundle's color: name, description and color code. Selecting a row
 * copies its values into the form; updateAndGetSelectedItem writes them back into the same object,
 * and create sends a new Color for the selected bundle through the network layer, then clears the
 * form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Color;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ColorVM extends AppendableVM<Color> implements ViewModel {

    private final StringProperty name = new SimpleStringProperty();

    private final StringProperty description = new SimpleStringProperty();

    private final StringProperty colorCode = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty colorCodeProperty() {
        return colorCode;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Null selections are ignored, so the form keeps its last values.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
                description.set(newValue.getDescription());
                colorCode.set(newValue.getColorCode());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COLOR;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Color updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // Names are lowercased with the root locale, so the result does not depend on the
            // default locale; "Navy Blue" becomes "navy blue".
            selectedListItem.get().setName(name.get().toLowerCase(Locale.ROOT));
            selectedListItem.get().setDescription(description.get());
            selectedListItem.get().setColorCode(colorCode.get());
        }
        // Null when nothing is selected.
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Color> callback) {
        Color type = new Color();
        // Needs a selected bundle and a non-null name; ColorView disables create otherwise.
        type.setBundleId(selectedBundle.get().getId());
        type.setName(name.get().toLowerCase(Locale.ROOT));
        type.setDescription(description.get());
        type.setColorCode(colorCode.get());

        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        name.set("");
        description.set("");
        colorCode.set("");
    }
}
