/*
 * Names the internal event tags; getType gives the int to put in a message's tag.
 */
package com.zalvotor.core.module.signaling;

/**
 * Internal events that actors send each other with protocol "event"; the type is the message tag.
 */
public enum EventType {
    RESTART_NET(1);

    private final int type;

    EventType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
