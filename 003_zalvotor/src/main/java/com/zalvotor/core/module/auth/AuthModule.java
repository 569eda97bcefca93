/*
 * Keeps the current authentication record in a JavaFX property and drives registration. initialize
 * must run first. It registers the AuthActor and loads the stored auth data, and if there is none
 * it creates and saves a NO_AUTH record. The methods below dereference authInfo.get() and depend
 * on it being set. startAuth sends a CREATE request and validateCode sends a VALIDATE request to
 * the network actor, each built from a snapshot of the property. AuthActor handles the replies and
 * replaces the property value.
 */
package com.zalvotor.core.module.auth;

import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.core.module.network.DTOMessage;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The Authentication Module manages user authentication processes.
 */
public final class AuthModule extends AbstractModule {

    public AuthModule(ApplicationContext context) {
        super(context);
    }

    /**
     * Holds the UUID actor reference.
     * <p>
     * The UUID acts as a reference to the actor responsible for handling all authentication-related tasks.
     * This UUID should be used by other actors who need to send events or communicate with the authentication actor.
     */
    private UUID authActor;

    /**
     * AuthActor shares this property and replaces its value on the FX thread, while this class
     * mutates the held entity directly.
     */
    private final ObjectProperty<AuthDataEntity> authInfo = new SimpleObjectProperty<>();

    @Override
    public void initialize() {

        this.authActor = this.context().getActorSystem().addActor(
                () -> new AuthActor(AuthActor.class.getName()));

        // When several records are stored, only the first one in the returned list is used.
        List<AuthDataEntity> list = this.context().getStorageModule().loadAllAuthData();
        if (list == null || list.isEmpty()) {
            AuthDataEntity data = new AuthDataEntity();
            // The literal 333 used here is the same value that anonymousToken encodes.
            data.setUserId(333L);
            data.setAccessHash(0L);
            data.setContactInfo("");
            data.setLastName("");
            data.setFirstName("");
            data.setToken(this.anonymousToken());
            data.setAuthState(AuthData.State.NO_AUTH);
            // The property takes the object returned by save, not the local one.
            AuthDataEntity res = this.context().getStorageModule().save(data, true);
            this.authInfo.set(res);
        } else {
            this.authInfo.set(list.get(0));
        }
    }

    public String anonymousToken() {

        // Encodes the decimal string "333" as UTF-8 bytes with the URL-safe Base64 alphabet. Three
        // bytes give four characters with no padding, "MzMz", the same on every call.
        return Base64.getUrlEncoder().encodeToString(String.valueOf(333).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getActor() {
        return this.authActor;
    }

    public ObjectProperty<AuthDataEntity> authInfoProperty() {
        return this.authInfo;
    }

    public void startAuth() {

        AuthData data = getAuthData();
        // The token is reset on the held entity itself, so it changes even when validToCreate
        // fails and nothing is sent.
        this.authInfo.get().setToken(this.anonymousToken());
        // getAuthData does not copy the token, so the CREATE payload carries only the user id,
        // access hash, contact, names and state.
        if (data.validToCreate()) {
            // The record with the reset token is persisted before the request goes out.
            this.context().getStorageModule().addOrUpdate(this.authInfo.get(), false);
            ActorMessage<?> message = new DTOMessage()
                    .signal(SignalingType.Event.CREATE, SignalingType.Tag.IDM, DTOType.USER)
                    .dto(data)
                    .dest(this.context().getNetworkModule().getActor())
                    .protocol("out")
                    .build();
            // The CREATE request names DTOType.USER explicitly, while validateCode uses
            // data.getType().
            this.context().getActorSystem().send(message);
        }
    }

    public void validateCode() {

        AuthData data = getAuthData();
        // getAuthData does not copy tmpCode, so it is added here. Sending needs a non-empty code
        // as well as a passing validToCreate.
        data.setTmpCode(this.authInfo.get().getTmpCode());
        if (data.validToCreate()
                && data.getTmpCode() != null
                && !data.getTmpCode().isEmpty()) {
            ActorMessage<?> message = new DTOMessage()
                    .signal(SignalingType.Event.VALIDATE, SignalingType.Tag.IDM, data.getType())
                    .dto(data)
                    .dest(this.context().getNetworkModule().getActor())
                    .protocol("out")
                    .build();
            this.context().getActorSystem().send(message);
        }
    }

    /**
     * Builds a new AuthData from the current property value on every call, so edits to the result
     * never reach the stored entity. If the property is empty, this throws NullPointerException.
     */
    private AuthData getAuthData() {

        AuthData data = new AuthData();
        data.setUserId(this.authInfo.get().getUserId());
        data.setAccessHash(this.authInfo.get().getAccessHash());
        data.setContactInfo(this.authInfo.get().getContactInfo());
        data.setFirstName(this.authInfo.get().getFirstName());
        data.setLastName(this.authInfo.get().getLastName());
        data.setState(this.authInfo.get().getAuthState());
        return data;
    }

}
