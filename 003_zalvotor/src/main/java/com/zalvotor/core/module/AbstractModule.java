/*
 * A base for application modules: each keeps the context it was given. Subclasses set themselves
 * up in initialize and expose their actor's UUID.
 */
package com.zalvotor.core.module;

import com.zalvotor.core.ApplicationContext;

import java.util.UUID;

public abstract class AbstractModule {

    private final ApplicationContext context;

    protected AbstractModule(ApplicationContext context) {
        this.context = context;
    }

    public ApplicationContext context() {
        return context;
    }

    public abstract void initialize();

    public abstract UUID getActor();

}
