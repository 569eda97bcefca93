/*
 * Registers actors under random ids, gives each one a single-thread daemon executor as its
 * mailbox, and routes messages to that mailbox by destination id. Messages sent before start wait
 * in pending. start first queues every actor's preStart and then replays the waiting messages, so
 * on each thread preStart runs before the first message. The actors and mailboxes maps always
 * share keys. shutdownWithActors empties both maps.
 */
package com.zalvotor.actor;

import com.zalvotor.actor.actor.Actor;
import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs each actor on its own single thread, so an actor handles its messages in sending order and
 * never two at once.
 */
public class ActorSystem {

    private static final String TAG = ActorSystem.class.getSimpleName();

    private final UUID systemId = UUID.randomUUID();
    private final Map<UUID, Actor> actors = new ConcurrentHashMap<>();
    private final Map<UUID, ExecutorService> mailboxes = new ConcurrentHashMap<>();
    /**
     * Volatile so addActor can read it without taking the monitor.
     */
    private volatile boolean started;
    /**
     * Only touched under the monitor, in start and in the synchronized part of send.
     */
    private final List<ActorMessage<?>> pending = new ArrayList<>();

    public UUID SYSTEM_ID() {
        return systemId;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            actors.forEach((id, actor) -> mailboxes.get(id).execute(actor::preStart));
            // send re-enters this monitor, finds started true and hands each message to its
            // mailbox, behind the preStart tasks queued just above.
            pending.forEach(this::send);
            pending.clear();
        }
    }

    /**
     * Creates the actor and, once the system runs, waits for its preStart, so the actor is ready
     * when this returns. A factory that gives null adds nothing.
     */
    public UUID addActor(Supplier<? extends Actor> factory) {
        UUID id = UUID.randomUUID();
        Actor actor = factory.get();
        if (actor == null) {
            Log.w(TAG, "Actor factory returned no actor");
            // The returned id maps to no actor, so messages sent to it are logged and dropped.
            return id;
        }
        actor.bind(this, id);
        ExecutorService mailbox = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, actor.getName());
            // Daemon, so the mailbox threads never keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        actors.put(id, actor);
        mailboxes.put(id, mailbox);
        if (started) {
            try {
                // Blocks the caller until preStart has run. If preStart fails, get throws, the
                // error is logged and the actor stays registered.
                mailbox.submit(actor::preStart).get();
            } catch (Exception e) {
                Log.e(TAG, "preStart of " + actor.getName(), e);
            }
        }
        return id;
    }

    public void send(ActorMessage<?> message) {
        Actor actor = message.dest() != null ? actors.get(message.dest()) : null;
        ExecutorService mailbox = actor != null ? mailboxes.get(message.dest()) : null;
        if (mailbox == null || mailbox.isShutdown()) {
            Log.w(TAG, "No running actor " + message.dest() + " for message with tag " + message.tag());
            return;
        }
        synchronized (this) {
            if (!started) {
                pending.add(message);
                return;
            }
        }
        mailbox.execute(() -> actor.receive(message));
    }

    /**
     * Runs every actor's postStop after the messages already queued, then stops the threads;
     * with await, waits until they have stopped. Messages sent from then on are dropped.
     */
    public void shutdownWithActors(boolean await) {
        actors.forEach((id, actor) -> mailboxes.get(id).execute(actor::postStop));
        mailboxes.values().forEach(ExecutorService::shutdown);
        if (await) {
            for (ExecutorService mailbox : mailboxes.values()) {
                try {
                    // Each wait lasts at most 10 seconds, one mailbox after another.
                    mailbox.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        actors.clear();
        mailboxes.clear();
        started = false;
    }
}
