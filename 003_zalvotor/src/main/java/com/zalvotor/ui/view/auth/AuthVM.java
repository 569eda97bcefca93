/*
 * Exposes four editable auth fields as string properties backed by a ModelWrapper over the entity
 * held in the auth module's authInfo property. Edits made through these properties stay in the
 * wrapper until save commits them to the model. bindModel must run first so the wrapper has a
 * model to read from and write to.
 */
package com.zalvotor.ui.view.auth;

import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.module.ModuleApi;

import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.mapping.ModelWrapper;
import de.saxsys.mvvmfx.utils.mapping.accessorfunctions.StringGetter;
import de.saxsys.mvvmfx.utils.mapping.accessorfunctions.StringSetter;

import javafx.beans.property.StringProperty;

public class AuthVM implements ViewModel, ModuleApi {

    /**
     * The wrapper keeps field values apart from the wrapped entity, and each field below is
     * registered with an empty string as its default.
     */
    private final ModelWrapper<AuthDataEntity> wrapper = new ModelWrapper<>();
    
    private final StringProperty lastName = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getLastName, (StringSetter<AuthDataEntity>) AuthDataEntity::setLastName, "");
    private final StringProperty firstName = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getFirstName, (StringSetter<AuthDataEntity>) AuthDataEntity::setFirstName, "");
    private final StringProperty contactInfo = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getContactInfo, (StringSetter<AuthDataEntity>) AuthDataEntity::setContactInfo, "");
    private final StringProperty tmpCode  = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getTmpCode, (StringSetter<AuthDataEntity>) AuthDataEntity::setTmpCode, "");

    /**
     * The bidirectional binding keeps the wrapper following whatever entity authInfo holds; reload
     * then copies that entity's values into the four properties, overwriting any text already
     * typed.
     */
    protected void bindModel() {

        wrapper.modelProperty().bindBidirectional(auth().authInfoProperty());
        wrapper.reload();
    }

    /**
     * Writes the wrapper's current field values into the wrapped entity; no edit reaches the model
     * before this call.
     */
    protected void save() {

        wrapper.commit();
    }

    public StringProperty lastNameProperty() {

        return lastName;
    }

    public StringProperty firstNameProperty() {

        return firstName;
    }

    public StringProperty contactInfoProperty() {

        return contactInfo;
    }

    public StringProperty tmpCodeProperty() {

        return tmpCode;
    }
}
