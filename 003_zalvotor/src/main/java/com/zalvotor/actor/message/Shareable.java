package com.zalvotor.actor.message;

/**
 * Marks a message value that may be handed from one actor's thread to another as it is.
 */
public interface Shareable {
}
