/*
 * Checks the life cycle and message order of one actor: preStart runs before any message, one
 * hundred messages are handled in sending order, a self-sent message follows them, and then
 * postStop runs. The latch lets the test wait until the self-sent message is handled before
 * shutting down. The recorded list is read from the test thread while the actor writes to it.
 */
package com.zalvotor.actor;

import com.zalvotor.actor.actor.Actor;
import com.zalvotor.actor.message.ActorMessage;
import com.zalvotor.actor.runtime.ActorRuntime;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorSystemTest {

    @Test
    void actorStartsThenHandlesMessagesInSendingOrderThenStops() throws InterruptedException {
        // Copy-on-write, so the test thread can read what the actor appends.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch selfSeen = new CountDownLatch(1);
        ActorSystem system = ActorRuntime.create();
        system.start();
        UUID id = system.addActor(() -> new Actor("recorder") {
            @Override
            public void preStart() {
                seen.add("start");
            }

            @Override
            public void receive(ActorMessage<?> message) {
                if (message.tag() == 2) {
                    // A message the actor sends itself queues behind those already sent.
                    send(ActorMessage.create("self", 1, self(), self()));
                }
                seen.add(String.valueOf(message.value()));
                if ("self".equals(message.value())) {
                    selfSeen.countDown();
                }
            }

            @Override
            public void postStop() {
                seen.add("stop");
            }
        });
        // preStart has run when addActor returns on a started system.
        assertEquals(List.of("start"), seen);
        for (int i = 0; i < 100; i++) {
            // Only the last message, 99, has tag 2, so the self-send is triggered after all
            // hundred are queued.
            system.send(ActorMessage.create(i, i == 99 ? 2 : 1, system.SYSTEM_ID(), id));
        }
        // A message for an unknown actor is dropped.
        system.send(ActorMessage.create("lost", 1, system.SYSTEM_ID(), UUID.randomUUID()));
        assertTrue(selfSeen.await(5, TimeUnit.SECONDS));
        system.shutdownWithActors(true);
        // Once shut down, the system takes no more messages.
        system.send(ActorMessage.create("late", 1, system.SYSTEM_ID(), id));

        // One start, 100 numbers, "self" and "stop"; the lost and late messages add nothing.
        assertEquals(103, seen.size());
        for (int i = 0; i < 100; i++) {
            // Offset by one for the leading "start".
            assertEquals(String.valueOf(i), seen.get(i + 1));
        }
        assertEquals(List.of("self", "stop"), seen.subList(101, 103));
    }
}
