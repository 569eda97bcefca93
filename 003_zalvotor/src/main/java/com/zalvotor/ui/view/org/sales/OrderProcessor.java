/*
 * Runs a replaceable task repeatedly on the supplied scheduler, starting at once and waiting two
 * seconds after each run ends before the next begins. It also keeps a shared timestamp that the
 * scheduling never reads. Call setProcess before process, and process before stop.
 */
package com.zalvotor.ui.view.org.sales;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class OrderProcessor {
    private final AtomicReference<Runnable> process = new AtomicReference<>();

    private final AtomicReference<ScheduledFuture<?>> future = new AtomicReference<>();

    private final AtomicLong timestamp = new AtomicLong();

    private final ScheduledExecutorService executor;

    public OrderProcessor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void process() {
        // The task is read from the reference on every run, so a later setProcess call applies
        // from the next run without rescheduling.
        future.set(executor.scheduleWithFixedDelay(() -> process.get().run(), 0, 2, TimeUnit.SECONDS));
    }

    public void stop() {
        // Passing true also interrupts a run that is in progress.
        future.get().cancel(true);
    }

    public long getTimestamp() {
        return timestamp.get();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp.set(timestamp);
    }

    public void setProcess(Runnable process) {
        this.process.set(process);
    }
}
