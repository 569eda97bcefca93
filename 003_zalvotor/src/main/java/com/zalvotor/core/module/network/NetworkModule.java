/*
 * Registers `NetworkActor` with the actor system and offers create, update, delete, get and upload
 * calls. Each call builds a `DTOMessage` under protocol "out" addressed to that actor. Except for
 * upload, each call first looks for the user's membership. If there is one, a `MemberAction`
 * carrying its id is attached to the message. If there is none, only user, member, membership,
 * organization, org identity, permission and parameter types may be sent; anything else fails at
 * once through the callback. `initialize()` must run first, since it sets the destination id and
 * the actor object.
 */
package com.zalvotor.core.module.network;

import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.cms.Content;
import com.zalvotor.model.dto.org.MemberAction;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import java.util.UUID;

public class NetworkModule extends AbstractModule {

    private static final String TAG = NetworkModule.class.getSimpleName();
    private UUID networkActor;
    private NetworkActor actorObject;

    public NetworkModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public void initialize() {
        // The factory logs a construction failure and returns null. `actorObject` is kept so
        // `addOrgService` can call the actor directly instead of sending a message.
        networkActor = context().getActorSystem().addActor(() -> {
            try {
                actorObject = new NetworkActor(NetworkActor.class.getName());
                return actorObject;
            } catch (Exception ex) {
                Log.e(TAG, "Create network actor: ", ex);
            }
            return null;
        });
    }

    @Override
    public UUID getActor() {
        return networkActor;
    }

    public final <T extends AbstractDTO> void create(T type, SignalingType.Tag tag, Callback<T> callback, AbstractDTO ... dtoList) {

        MemberAction action = getMemberAction();
        // With no membership, `notAllowed` decides whether the request may still be sent. With a
        // membership, no type is refused here.
        if(action == null && notAllowed(type.getType())) {
            callback.onError("You don't have access right, please contact your admin!");
            return;
        }

        // Every organization object except `PERMISSIONS` is stamped with the selected
        // organization's id before sending.
        if(type.getType() != DTOType.PERMISSIONS && type instanceof OrganizationObject) {
            ((OrganizationObject)type).setOrganizationId(context().getOrgModule().selectedOrganizationProperty().get().getOrganizationId());
        }

        // Extra DTOs are added after `type`, so one with the same `DTOType` would replace it. A
        // null action is skipped by `dto(T)`. `build()` throws if `getActor()` is still null
        // because `initialize` has not run.
        ActorMessage<?> message = new DTOMessage()
                .signal(SignalingType.Event.CREATE, tag, type.getType())
                .dto(type)
                .dto(dtoList)
                .dto(action)
                .callback(callback)
                .dest(getActor())
                .protocol("out")
                .build();

        // The call returns after sending; the result arrives later through the callback, which
        // `NetworkActor` matches by request id.
        context().getActorSystem().send(message);
    }

    public <T extends AbstractDTO> void update(T type, SignalingType.Tag tag, Callback<T> callback, AbstractDTO ... dtoList) {

        MemberAction action = getMemberAction();
        if(action == null && notAllowed(type.getType())) {
            callback.onError("You don't have access right, please contact your admin!");
            return;
        }

        ActorMessage<?> message = new DTOMessage()
                .signal(SignalingType.Event.UPDATE, tag, type.getType())
                .dto(type)
                .dto(dtoList)
                .dto(action)
                .callback(callback)
                .dest(getActor())
                .protocol("out")
                .build();

        context().getActorSystem().send(message);
    }

    /**
     * Unlike create and update, delete sends no extra DTOs.
     */
    public <T extends AbstractDTO> void delete(T type, SignalingType.Tag tag, Callback<T> callback) {


        MemberAction action = getMemberAction();
        if(action == null && notAllowed(type.getType())) {
            callback.onError("You don't have access right, please contact your admin!");
            return;
        }

        ActorMessage<?> message = new DTOMessage()
                .signal(SignalingType.Event.DELETE, tag, type.getType())
                .dto(type)
                .dto(action)
                .callback(callback)
                .dest(getActor())
                .protocol("out")
                .build();
        context().getActorSystem().send(message);
    }

    /**
     * The target type comes as a parameter, since the request carries no DTO of that type. A null
     * request is skipped, leaving the signal as the only entry needed for `build()`.
     */
    public <T extends AbstractDTO> void get(DTOType target, SignalingType.Tag tag, GetRequest request, Callback<T> callback, AbstractDTO ... dtoList) {

        MemberAction action = getMemberAction();
        if(action == null && notAllowed(target)) {
            callback.onError("You don't have access right, please contact your admin!");
            return;
        }

        ActorMessage<?> message = new DTOMessage()
                .signal(SignalingType.Event.GET, tag, target)
                .dto(request)
                .dto(dtoList)
                .dto(action)
                .callback(callback)
                .dest(getActor())
                .protocol("out")
                .build();
        context().getActorSystem().send(message);
    }

    /**
     * Upload has no access check and attaches no `MemberAction`. `NetworkActor` routes it to
     * `ContentManager.upload` only when the type is `FILE_CONTENT`.
     */
    public final <T extends Content> void upload(T type, SignalingType.Tag tag, Callback<T> callback, AbstractDTO ... dtoList) {
        ActorMessage<?> message = new DTOMessage()
                .signal(SignalingType.Event.UPLOAD, tag, type.getType())
                .dto(type)
                .dto(dtoList)
                .callback(callback)
                .dest(getActor())
                .protocol("out")
                .build();

        context().getActorSystem().send(message);
    }

    /**
     * Returns true for anything outside the listed types. For example, `COUNTRY` makes
     * `isParameter` true, so it is allowed without a membership; any type not named in either
     * method is refused.
     */
    private boolean notAllowed(DTOType target) {
        return target != DTOType.USER && target != DTOType.MEMBER && target != DTOType.MEMBERSHIP
                && target != DTOType.ORGANIZATION && target != DTOType.ORG_IDENTITY && target != DTOType.PERMISSIONS && !isParameter(target);
    }

    private boolean isParameter(DTOType t) {
        return t == DTOType.COUNTRY || t == DTOType.CURRENCY || t == DTOType.PROPERTY
                || t == DTOType.UNIT || t == DTOType.ROLE || t == DTOType.ATTRIBUTE_TYPE;
    }

    /**
     * Returns null when the user has no membership in the org module, which makes the callers
     * apply `notAllowed`.
     */
    private MemberAction getMemberAction() {
        Membership membership = context().getOrgModule().getMembershipForUser();
        if( membership != null) {
            MemberAction action = new MemberAction();
            action.setMembershipId(membership.getId());
            return action;
        }
        return null;
    }

    /**
     * Calls the actor object directly rather than through the actor system. It requires
     * `initialize` to have created the actor; otherwise `actorObject` is null.
     */
    public void addOrgService(String orgService) {
        actorObject.addOrgService(orgService);
    }
}
