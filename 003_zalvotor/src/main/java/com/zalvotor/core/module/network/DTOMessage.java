/*
 * Collects the routing fields of one outgoing network request and a map of DTOs keyed by their
 * type, then turns itself into an actor message. Setters return this so calls can be chained, and
 * `build()` validates the result and wraps this object as the message value. The message tag comes
 * from the signal's tag. Source defaults to the actor system's id. After `build()` the map is an
 * unmodifiable view, so `signal` and `dto` must be called before it.
 */
package com.zalvotor.core.module.network;

import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.actor.message.DefaultActorMessage;
import com.zalvotor.actor.message.Shareable;
import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class DTOMessage implements Shareable, ModuleApi {

    private UUID source;
    private UUID dest;
    private UUID interaction;
    private String protocol;
    private String domain;

    private SignalingType signal;
    private Callback<?> callback;
    /**
     * Keyed by `DTOType`, so at most one DTO per type is kept; a later `dto` or `signal` call with
     * the same type replaces the earlier entry.
     */
    private Map<DTOType, AbstractDTO> dtoMap;


    public DTOMessage() {
        dtoMap = new EnumMap<>(DTOType.class);
        source = context().getActorSystem().SYSTEM_ID();
    }

    /**
     * Takes the caller's map as is, without copying it. The signal is read from its
     * `SIGNALING_TYPE` entry; if that entry is absent, `signal` stays null and `build()` will
     * throw.
     */
    public DTOMessage(Map<DTOType, AbstractDTO> map) {
        dtoMap = map;
        signal = (SignalingType) dtoMap.get(DTOType.SIGNALING_TYPE);
        source = context().getActorSystem().SYSTEM_ID();
    }


    public DTOMessage source(UUID source) {
        this.source = source;
        return this;
    }

    public DTOMessage dest(UUID dest) {
        this.dest = dest;
        return this;
    }

    public DTOMessage interaction(UUID interaction) {
        this.interaction = interaction;
        return this;
    }

    public DTOMessage protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public DTOMessage domain(String domain) {
        this.domain = domain;
        return this;
    }

    public DTOMessage callback(Callback<?> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The signal is both kept in the field and stored in the DTO map under its own type, so it
     * travels with the payload DTOs.
     */
    public DTOMessage signal(SignalingType.Event event, SignalingType.Tag tag, DTOType target) {
        signal = new SignalingType(event, tag, target);
        dtoMap.put(signal.getType(), signal);
        return this;
    }

    /**
     * Null is ignored, which lets callers pass an optional DTO (such as a missing `MemberAction`)
     * without checking it first.
     */
    public <T extends AbstractDTO> DTOMessage dto(T dto) {
        if(dto != null) {
            dtoMap.put(dto.getType(), dto);
        }
        return this;
    }

    /**
     * Null elements are skipped. If two elements share a type, the later one wins.
     */
    @SafeVarargs
    public final <T extends AbstractDTO> DTOMessage dto(T... dtoList) {
        Arrays.stream(dtoList)
                .filter(Objects::nonNull)
                .forEach(t -> dtoMap.put(t.getType(), t));
        return this;
    }

    /**
     * Needs a signal, a non-empty map and a destination, otherwise it throws
     * `IllegalStateException`; protocol, domain and interaction may stay null.
     */
    public ActorMessage<DTOMessage> build() {
        if(signal == null || dtoMap.isEmpty() || dest == null) {
            throw new IllegalStateException("signal, dto and dest are to set");
        }
        // From here on, any `put` on the map throws `UnsupportedOperationException`.
        this.dtoMap = Collections.unmodifiableMap(dtoMap);
        return new DefaultActorMessage<>(this, signal.getTag().getTag(), source, dest, interaction, protocol, domain);
    }

    public Callback<?> getCallback() {
        return callback;
    }

    public SignalingType getSignal() {
        return signal;
    }

    public Map<DTOType, AbstractDTO> getDtoMap() {
        return dtoMap;
    }
}
