/*
 * Joins the actor base class with ModuleApi's shortcuts to the application modules.
 */
package com.zalvotor.core.module;

import com.zalvotor.actor.actor.Actor;

public abstract class AbstractActor extends Actor implements ModuleApi {

    public AbstractActor(String name) {
        super(name);
    }
}
