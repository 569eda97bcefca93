/*
 * Read-only view of a message, which ActorSystem routes by dest and which actors tell apart by
 * tag.
 */
package com.zalvotor.actor.message;

import java.util.UUID;

/**
 * A message between actors: a value with a numeric tag, the sending and receiving actor ids, and
 * an optional interaction id, protocol and domain.
 */
public interface ActorMessage<T> {

    T value();

    int tag();

    UUID source();

    UUID dest();

    UUID interaction();

    String protocol();

    String domain();

    static <T> ActorMessage<T> create(T value, int tag, UUID source, UUID dest) {
        // Leaves interaction, protocol and domain null.
        return new DefaultActorMessage<>(value, tag, source, dest, null, null, null);
    }
}
