/*
 * Base class for actors: the system binds each named actor to itself and an id, then calls
 * preStart, receive and postStop on the actor's thread, and send goes through the bound system.
 */
package com.zalvotor.actor.actor;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.logging.Log;

import java.util.UUID;

/**
 * An actor receives its messages one at a time, in the order they were sent, on its own thread.
 */
public abstract class Actor {

    private final String name;
    private ActorSystem system;
    private UUID id;

    protected Actor(String name) {
        this.name = name;
    }

    /**
     * Called by the actor system when it adds the actor.
     */
    public final void bind(ActorSystem system, UUID id) {
        this.system = system;
        this.id = id;
    }

    public abstract void receive(ActorMessage<?> message);

    /**
     * Runs on the actor's thread before its first message.
     */
    public void preStart() {
    }

    /**
     * Runs on the actor's thread when the system shuts down.
     */
    public void postStop() {
    }

    /**
     * Null until bind has run.
     */
    public UUID self() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void send(ActorMessage<?> message) {
        // Needs bind to have run, since system is set only there.
        system.send(message);
    }

    public void unhandled(ActorMessage<?> message) {
        // Logs at FINE with the actor's name as tag.
        Log.d(name, "Unhandled message with tag " + message.tag() + " from " + message.source());
    }
}
