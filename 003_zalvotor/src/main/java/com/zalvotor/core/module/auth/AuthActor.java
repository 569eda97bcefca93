/*
 * Handles identity-management replies from the network. receive sends messages tagged IDM to
 * authDataReceived and passes all others to unhandled. A reply whose ResponseInfo is present but
 * not OK is logged and dropped. Otherwise, a CREATE event moves the stored auth data to code
 * validation. A VALIDATE event saves the user and the registered auth data, then asks the network
 * actor to restart. Results are stored through the storage module and published to the AuthModule
 * property on the JavaFX thread.
 */
package com.zalvotor.core.module.auth;

import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.actor.message.DefaultActorMessage;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.model.UserEntity;
import com.zalvotor.core.module.AbstractActor;
import com.zalvotor.core.module.signaling.EventType;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;

import javafx.application.Platform;

public final class AuthActor extends AbstractActor {

    private static final String TAG = AuthActor.class.getSimpleName();

    public AuthActor(String name) {
        super(name);
    }

    @Override
    public void receive(ActorMessage<?> message) {
        try {

            if (message.tag() == SignalingType.Tag.IDM.getTag()) {
                // This is an unchecked cast that assumes IDM-tagged messages carry a PeerMessage;
                // if one does not, the ClassCastException is caught below.
                authDataReceived((ActorMessage<PeerMessage>) message);

            } else {
                unhandled(message);
            }
        } catch (Exception e) {
            // Handle exceptions that might have occurred during the message processing
            e.printStackTrace();
        }
    }

    private void setAuthData(AuthDataEntity authDataEntity) {
        // JavaFX properties bound to the UI must change on the FX application thread. The set is
        // therefore queued and happens after this method returns, not before.
        Platform.runLater(() -> this.context().getAuthModule().authInfoProperty().set(authDataEntity));
    }

    private void authDataReceived(ActorMessage<PeerMessage> message) {

        AuthData authData = (AuthData) message.value().dtoMap().get(DTOType.AUTH_DATA);
        // A missing ResponseInfo counts as success; only a present status other than OK stops
        // processing.
        ResponseInfo responseInfo = (ResponseInfo) message.value().dtoMap().get(DTOType.RESPONSE_INFO);
        if (responseInfo != null && responseInfo.getStatus() != ResponseInfo.Status.OK) {

            Log.d(TAG, "responseInfo.getStatus() = " + responseInfo.getStatus().name());
            return;
        }
        // A message with no signal passes the status check and then does nothing.
        if (message.value().signal() != null) {
            try {
                if (message.value().signal().getEvent() == SignalingType.Event.CREATE) {

                    // CREATE acknowledges the start of registration: a copy of the current auth
                    // data, not the property's record, moves to code validation and is saved.
                    AuthDataEntity authEntity = AuthDataEntity.copy(this.context().getAuthModule().authInfoProperty().get());
                    authEntity.setAuthState(AuthData.State.CODE_VALIDATION);
                    // If addOrUpdate returns null, nothing is published and the property keeps its
                    // previous value.
                    authEntity = storage().addOrUpdate(authEntity, true);

                    if (authEntity != null) {
                        // A further copy is published, so the property holds an object separate
                        // from the one storage returned.
                        AuthDataEntity copy = AuthDataEntity.copy(authEntity);
                        setAuthData(copy);
                    }

                } else if (message.value().signal().getEvent() == SignalingType.Event.VALIDATE) {
                    if (authData != null) {
                        AuthDataEntity authEntity = new AuthDataEntity(authData);

                        // The reply is given the current record's id, so the save targets that
                        // record instead of carrying the reply's own id.
                        authEntity.setId(this.context().getAuthModule().authInfoProperty().get().getId());
                        authEntity.setAuthState(AuthData.State.REGISTERED);

                        UserEntity user = new UserEntity(authData);
                        user.setOwnUser(true);
                        user = storage().addOrUpdate(user, true);

                        if (user != null) {
                            // The auth record is saved only after the user, because it must
                            // reference the stored user returned by addOrUpdate.
                            authEntity.setUser(user);
                            authEntity = storage().addOrUpdate(authEntity, true);
                            if (authEntity != null) {
                                // Unlike the CREATE branch, this publishes the saved entity itself
                                // rather than a copy.
                                setAuthData(authEntity);
                                // After registration the network actor is told to restart,
                                // presumably so it reconnects with the new credentials, once
                                // the JavaFX thread has set them.
                                ActorMessage<?> event = new DefaultActorMessage<>(
                                        null,
                                        EventType.RESTART_NET.getType(),
                                        this.self(),
                                        this.network().getActor(),
                                        null,
                                        "event");
                                // Platform.runLater runs tasks in the order they were submitted,
                                // which places this send after the property update queued by
                                // setAuthData.
                                Platform.runLater(() -> this.send(event));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
