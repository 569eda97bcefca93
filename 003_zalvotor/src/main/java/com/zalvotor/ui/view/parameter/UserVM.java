/*
 * Holds the edit form for users drawn from the user module's list, tagged for identity management
 * rather than parameters. Selecting a row copies its id, contact info and names into properties
 * that the view binds to text fields. Update writes contact info and names back into that same
 * object, while the id is shown but never written. Creating users is not supported here, so create
 * does nothing.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class UserVM implements ViewModel, DTOListVM<User> {

    /**
     * Display-only text of the selected user's id; updateAndGetSelectedItem never writes it back.
     */
    private final StringProperty userId = new SimpleStringProperty();
    private final StringProperty contactInfo = new SimpleStringProperty();
    private final StringProperty firstName = new SimpleStringProperty();
    private final StringProperty lastName = new SimpleStringProperty();
    private final ObjectProperty<User> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty userIdProperty() {
        return userId;
    }

    public StringProperty contactInfoProperty() {
        return contactInfo;
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public ObjectProperty<User> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // A null selection is ignored, leaving the fields as they were.
            if(newValue != null){
                // The id is turned into text with toString, so getUserId must not return null
                // here.
                userId.setValue(newValue.getUserId().toString());
                contactInfo.setValue(newValue.getContactInfo());
                firstName.setValue(newValue.getFirstName());
                lastName.setValue(newValue.getLastName());
            }
        });
    }

    @Override
    public ObservableList<User> getDataList() {
        // Users come from the context's user module rather than from the parameter data that the
        // other lists use.
        return context().getUserModule().getUserList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.USER;
    }

    @Override
    public SignalingType.Tag getTag() {
        // IDM tag, unlike the PARAMETER tag of the other parameter view models.
        return SignalingType.Tag.IDM;
    }

    @Override
    public User getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public User updateAndGetSelectedItem() {
        if(selectedListItem.isNotNull().get()){
            // Contact info and names overwrite the object even when empty; the id is left
            // untouched.
            selectedListItem.getValue().setContactInfo(contactInfo.getValue());
            selectedListItem.getValue().setFirstName(firstName.getValue());
            selectedListItem.getValue().setLastName(lastName.getValue());
        }
        // Null when no row is selected, since the value is returned whether or not the block above
        // ran.
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<User> callback) {
        // Users are not created from this view
    }

    @Override
    public void clearFormData() {
        // Also clears the id text, which the view shows in its read-only field.
        userId.setValue("");
        contactInfo.setValue("");
        firstName.setValue("");
        lastName.setValue("");
    }
}
