/*
 * Connects the actor system to the network layer in both directions. An outgoing `DTOMessage`
 * under protocol "out" gets a request id from a shared counter, and its callback is registered
 * under that id. `FILE_CONTENT` GET and UPLOAD requests go to `ContentManager`; every other
 * request goes to `NetworkManager.sendMessage`. Incoming peer messages are matched to callbacks
 * through their `REQUEST_ID`; unmatched ones are forwarded to the auth module's actor. Peer
 * rejection and disconnection send a `RESTART_NET` event back to this actor, which restarts the
 * network manager and re-registers the org services. The managers exist only after `preStart()`.
 */
package com.zalvotor.core.module.network;

import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.actor.message.DefaultActorMessage;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.module.AbstractActor;
import com.zalvotor.core.module.signaling.EventType;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.NetworkListener;
import com.zalvotor.network.NetworkManager;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.network.content.ContentManager;
import com.zalvotor.network.protocol.Peer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

public final class NetworkActor extends AbstractActor implements NetworkListener {

    private static final String TAG = NetworkActor.class.getSimpleName();
    /**
     * Starts at 18, so the first id handed out is 19. The same counter and `callbackMap` are
     * passed to `ContentManager`.
     */
    private static final AtomicLong idGen = new AtomicLong(18);
    /**
     * Static, so the restart throttle in `canRestart` is shared by every instance. It is set on
     * start and after each restart.
     */
    private static final AtomicLong lastRestart = new AtomicLong(0);

    /**
     * Maps a request id to the callback waiting for its response; `onMessageReceived` looks up
     * entries here.
     */
    private final Map<Long, Callback<?>> callbackMap;
    private NetworkManager networkManager;
    private ContentManager contentManager;

    public NetworkActor(String name) throws Exception {
        super(name);
        callbackMap = new ConcurrentHashMap<>();
    }

    @Override
    public void preStart() {
        super.preStart();
        // If construction fails, the error is only logged and the managers stay null. A later
        // "out" message then fails inside `receive`'s try block, and its callback gets `onError`.
        try {
            networkManager = new NetworkManager(context(), this);
            contentManager = new ContentManager(context(), networkManager, idGen, callbackMap);
            contentManager.setRetransmitIdleUpload(true);
            lastRestart.set(System.currentTimeMillis());
        } catch (Exception ex) {
            Log.e(TAG, "Starting NetworkManager: ", ex);
        }
    }

    @Override
    public void receive(ActorMessage<?> message) {
        try {
            if ("out".equals(message.protocol()) && message.value() instanceof DTOMessage) {
                var dtoMessage = (DTOMessage) message.value();

                // An id is taken for every outgoing message, even one without a callback, so the
                // response can carry it back.
                long requestId = idGen.incrementAndGet();

                String orgService = null;
                if(dtoMessage.getCallback() != null) {
                    callbackMap.put(requestId, dtoMessage.getCallback());
                    // The timestamp is used only to log the response time in `onMessageReceived`.
                    dtoMessage.getCallback().setTimestamp(System.currentTimeMillis());
                    orgService = dtoMessage.getCallback().getOrgService();
                }

                // Any `FILE_CONTENT` request other than DELETE ends at the return below. Only GET
                // and UPLOAD have a handler there, and only GET passes the callback along.
                if(dtoMessage.getSignal().getTarget() == DTOType.FILE_CONTENT && dtoMessage.getSignal().getEvent() != SignalingType.Event.DELETE) {
                    if(dtoMessage.getSignal().getEvent() == SignalingType.Event.GET) {
                        contentManager.get(dtoMessage.getSignal(), dtoMessage.getDtoMap(), requestId, dtoMessage.getCallback());
                    } else if (dtoMessage.getSignal().getEvent() == SignalingType.Event.UPLOAD) {
                        contentManager.upload(dtoMessage.getSignal(), dtoMessage.getDtoMap(), requestId);
                    }
                    return;
                }
                // `orgService` stays null when the message has no callback.
                networkManager.sendMessage(dtoMessage.getSignal(), dtoMessage.getDtoMap(), requestId, orgService);
            } else if("event".equals(message.protocol()) && EventType.RESTART_NET.getType() == message.tag() && networkManager != null) {
                networkManager.restart();
                lastRestart.set(System.currentTimeMillis());
                context().getParameterModule().getOrgServiceMap().values().forEach(this::addOrgService);
            }
        } catch (Exception e) {
            // After a failed send, the callback gets an error and is marked as performed, so a
            // late response for it is ignored unless it is a GET.
            e.printStackTrace();
            if ("out".equals(message.protocol()) && message.value() instanceof DTOMessage
                    && ((DTOMessage) message.value()).getCallback() != null) {
                Callback<?> callback = ((DTOMessage) message.value()).getCallback();
                callback.onError(String.format("Error: sending message failed: %s", e));
                callback.actionPerformed();
            }
        }
    }

    @Override
    public void postStop() {
        super.postStop();
        if(contentManager != null) {
            contentManager.stop();
        }
        if(networkManager != null) {
            networkManager.stop();
        }
    }

    @Override
    public void onMessageReceived(PeerMessage peerMessage) {
        // A message counts as a response only if it carries both `REQUEST_ID` and `RESPONSE_INFO`;
        // otherwise it falls through to the forward at the end.
        RequestID requestID = (RequestID) peerMessage.dtoMap().get(DTOType.REQUEST_ID);
        ResponseInfo responseInfo = (ResponseInfo) peerMessage.dtoMap().get(DTOType.RESPONSE_INFO);
        if(requestID != null && responseInfo != null) {

            Callback<?> callback = callbackMap.get(requestID.getRequestId());
            if(callback != null) {

                // Once a callback has been performed, later responses to it are dropped, except
                // for GET responses, which still pass.
                if(callback.getActionPerformed() > 0 && peerMessage.signal().getEvent() != SignalingType.Event.GET) return;

               Log.d(TAG, String.format("Response time = %d ms, event = %s, target %s",
                        System.currentTimeMillis() - callback.getTimestamp(),
                        peerMessage.signal().getEvent().name(), peerMessage.signal().getTarget().name()));


                if(responseInfo.getStatus() == ResponseInfo.Status.OK) {
                    // Successful chunk and file-content responses are left to `ContentManager`,
                    // together with the callback. The return skips `actionPerformed` here, leaving
                    // that step to the content manager.
                    if(peerMessage.signal().getTarget() == DTOType.DATA_CHUNK || peerMessage.signal().getTarget() == DTOType.FILE_CONTENT) {
                        contentManager.handleContentMessage(peerMessage, requestID, callback);
                        return;
                    } else {
                        callback.onSuccess(peerMessage);
                    }
                } else {
                    callback.onError(String.format("Error: status = %s, message = %s for event = %s, type = %s %n%s",
                            responseInfo.getStatus().name(),
                            ResponseMessage.reverse(responseInfo.getMessage()),
                            peerMessage.signal().getEvent().name(), peerMessage.signal().getTarget().name(),
                            Objects.toString(responseInfo.getCause(), "")));
                }
                // Marks the callback as done, so the check above drops repeated non-GET responses
                // for the same id.
                callback.actionPerformed();
                return;
            }
        }
        // Reached when the message has no request id or response info, or when no callback is
        // registered for its id. It is sent to the auth actor under the signal's tag.
        ActorMessage<PeerMessage> msg = ActorMessage.create(peerMessage, peerMessage.signal().getTag().getTag(), self(), auth().getActor());
        context().getActorSystem().send(msg);
    }

    @Override
    public void onPeerRejected(Peer peer) {

        AuthDataEntity authEntity = auth().authInfoProperty().get();
        // While the user id already equals 333, the method returns at once, so repeated rejections
        // do not rewrite storage or trigger more restarts.
        if(authEntity.getUserId() == 333) return;

        authEntity.setUserId(333);
        authEntity.setAuthState(AuthData.State.NO_AUTH);
        authEntity.setToken(auth().anonymousToken());
        authEntity = storage().addOrUpdate(authEntity, true);
        if (authEntity != null) {
            // The copy, not the stored entity, is published to the property on the JavaFX
            // application thread, and the restart request is sent from there. This path does not
            // go through `canRestart`.
            AuthDataEntity authEntC = AuthDataEntity.copy(authEntity);
            Platform.runLater(() -> {
                auth().authInfoProperty().set(authEntC);
                sendRestartNetworkMessage();
            });
        }
    }

    @Override
    public void onPeerDisconnected(Peer peer) {
        // Disconnections trigger a restart only when `canRestart` allows one.
        if(canRestart()) {
            sendRestartNetworkMessage();
        }
    }

    void addOrgService(String orgService) {
        networkManager.addOrgService(orgService);
    }

    private boolean canRestart() {
        // True only when the manager exists and is open and more than 63000 ms have passed since
        // the last restart. For example, with `lastRestart` = 1,000,000 it is false at 1,063,000
        // and true at 1,063,001.
        return networkManager != null && !networkManager.isClosed() && (lastRestart.get() + 63000) < System.currentTimeMillis();
    }

    private void sendRestartNetworkMessage() {
        // Tag `RESTART_NET`, source the system id, destination this actor and protocol "event":
        // exactly what `receive`'s restart branch checks.
        ActorMessage<?> event = new DefaultActorMessage<>(null, EventType.RESTART_NET.getType(), context().getActorSystem().SYSTEM_ID(), self(), null, "event");
        send(event);
    }
}
