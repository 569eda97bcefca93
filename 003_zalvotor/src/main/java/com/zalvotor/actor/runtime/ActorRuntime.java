/*
 * Static factory that makes a new, not yet started ActorSystem on each call.
 */
package com.zalvotor.actor.runtime;

import com.zalvotor.actor.ActorSystem;

/**
 * Entry point that builds the application's actor system.
 */
public final class ActorRuntime {

    private ActorRuntime() {
    }

    public static ActorSystem create() {
        return new ActorSystem();
    }
}
