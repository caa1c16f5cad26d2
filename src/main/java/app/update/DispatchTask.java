package app.update;

import transport.EventInternal;
import transport.TransportContext;

/**
 * Runs on the scheduler's serial runner and hands the encoded event on to the scheduler's storage.
 */
public final class DispatchTask implements Runnable {
    public final EventScheduler eventScheduler;
    public final TransportContext transportContext;
    public final EventInternal eventInternal;
    public final int kind;

    public DispatchTask(EventScheduler eventScheduler, TransportContext transportContext, EventInternal eventInternal, int kind) {
        this.eventScheduler = eventScheduler;
        this.transportContext = transportContext;
        this.eventInternal = eventInternal;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Persists the event exactly as passed to the constructor, so any encoding has to happen
        // before this task is built.
        eventScheduler.storage.persist(transportContext, eventInternal);
    }
}
