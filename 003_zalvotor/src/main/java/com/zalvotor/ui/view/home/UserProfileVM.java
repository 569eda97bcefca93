/*
 * Holds the signed-in user's editable profile as string properties mirrored from a selected User.
 * initializeData adds a listener that copies each non-null selection into the fields, then selects
 * the user found in the auth info. updateAndGetSelectedItem copies edits back into that same User
 * object. updateLocalUserData writes a User returned by the server onto the persisted user entity.
 * The DTO layer sees this model as USER under the IDM tag.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.model.UserEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UserProfileVM implements ViewModel, DTOViewModel<User> {

	private final StringProperty userId = new SimpleStringProperty();
	private final StringProperty contactInfo = new SimpleStringProperty();
	private final StringProperty firstName = new SimpleStringProperty();
	private final StringProperty lastName = new SimpleStringProperty();
	private final ObjectProperty<User> selectedListItem = new SimpleObjectProperty<User>();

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
		// The listener must be added before the selection is set below, or the initial user would
		// never reach the fields. A null selection leaves the fields unchanged.
		selectedListItem.addListener((obs, oldSelection, newSelection) -> {
			if (newSelection != null) {
				userId.setValue(newSelection.getUserId().toString());
				contactInfo.setValue(newSelection.getContactInfo());
				firstName.setValue(newSelection.getFirstName());
				lastName.setValue(newSelection.getLastName());
			}
		});

		// The auth info and its user are read without null checks, so a signed-in user is a
		// precondition.
		AuthDataEntity authInfo = auth().authInfoProperty().get();
		User userData = authInfo.getUser().getUser();
		if (userData != null) {
			selectedListItem.set(userData);
		}
	}

	@Override
	public DTOType getModelType() {
		return DTOType.USER;
	}

	@Override
	public SignalingType.Tag getTag() {
		return SignalingType.Tag.IDM;
	}

	@Override
	public User getSelectedItem() {
		return selectedListItem.getValue();
	}

	@Override
	public User updateAndGetSelectedItem() {
		// Only contact info and names are copied back, because userId is read-only in the form.
		// The User is changed in place, so the returned object is the same instance the property
		// holds.
		if (selectedListItem.isNotNull().get()) {
			selectedListItem.getValue().setContactInfo(contactInfo.getValue());
			selectedListItem.getValue().setFirstName(firstName.getValue());
			selectedListItem.getValue().setLastName(lastName.getValue());
		}
		return selectedListItem.getValue();
	}

	@Override
	public void create(Callback<User> callback) {
		// no create
	}

	@Override
	public void clearFormData() {
		// userId is not cleared, so the read-only id stays visible after a reset.
		contactInfo.setValue("");
		firstName.setValue("");
		lastName.setValue("");
	}
	
	/**
	 * Package-private so that UserProfileView can call it after an update or get reply. It copies
	 * id, userId, contact info and names onto the UserEntity in the auth info, then stores that
	 * entity.
	 */
	void updateLocalUserData(User valueObject) {
		AuthDataEntity authInfo = auth().authInfoProperty().get();
		UserEntity persistentUser = authInfo.getUser();

		persistentUser.setRid(valueObject.getId());
		persistentUser.setUserId(valueObject.getUserId());
		persistentUser.setContactInfo(valueObject.getContactInfo());
		persistentUser.setFirstName(valueObject.getFirstName());
		persistentUser.setLastName(valueObject.getLastName());

		storage().addOrUpdate(persistentUser, false);
	}
}
