/*
 * Record that holds all seven message parts as immutable components.
 */
package com.zalvotor.actor.message;

import java.util.UUID;

/**
 * The plain immutable message.
 */
public record DefaultActorMessage<T>(T value, int tag, UUID source, UUID dest, UUID interaction, String protocol,
                                     String domain) implements ActorMessage<T> {

    /**
     * Same as the full constructor, with domain set to null.
     */
    public DefaultActorMessage(T value, int tag, UUID source, UUID dest, UUID interaction, String protocol) {
        this(value, tag, source, dest, interaction, protocol, null);
    }
}
