/*
 * View model for a single-text description attached to a bundle. Selecting a row copies its text
 * into the text property, and clearing the selection clears that property. Update writes the text
 * back into the selected object. Create sends a new Description for the selected bundle under the
 * ORG tag.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Description;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DescriptionVM extends AppendableVM<Description> implements ViewModel {

    private final StringProperty text = new SimpleStringProperty();

    @Override
    public void initializeData() {
        super.initializeData();

        // Unlike some sibling view models, a null selection here also clears the form.
        selectedListItem.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                text.set(newVal.getText());
            }
            else {
                clearFormData();
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DESCRIPTION;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Description updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setText(text.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(final Callback<Description> callback) {

        final Description type = new Description();
        // The selected bundle must be set, which the view enforces through the create button.
        type.setBundleId(selectedBundle.get().getId());

        type.setText(text.get());

        network().create(type, getTag(), callback);

        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Null counts as empty for the view's isEmpty check, so create is disabled after clearing.
        text.set(null);
    }

    public StringProperty textProperty() {
        return text;
    }
}
