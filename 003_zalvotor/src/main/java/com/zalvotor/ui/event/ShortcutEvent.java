/*
 * A JavaFX event that carries which shortcut command fired. ShortcutMapper creates one for each
 * accelerator press and fires it from the scene root.
 */
package com.zalvotor.ui.event;

import javafx.event.Event;
import javafx.event.EventType;

public class ShortcutEvent extends Event {
    public static final EventType<ShortcutEvent> ANY = new EventType<>(Event.ANY, "ANY_SHORTCUT");
    private final AppAction action;

    public ShortcutEvent(AppAction action) {
        super(ANY);
        this.action = action;
    }

    public AppAction getAction() {
        return action;
    }
}
