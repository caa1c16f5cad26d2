/*
 * Takes scheduling requests and runs each one on an executor as a kind 0 ApkDownloadTask. That
 * task reads this object's registry, runner and logger to encode and dispatch the event, so these
 * fields are shared with it.
 */
package app.update;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import scheduling.ScheduleCallback;
import storage.EventStore;
import execution.Clock;
import events.EventRunner;
import transport.EventInternal;
import transport.TransportContext;
import transport.TransportRuntime;
import registry.TransportRegistry;

public final class EventScheduler implements Scheduler {
    /**
     * Named after TransportRuntime, not this class, and used by the kind 0 task for its warnings.
     */
    public static final Logger log = Logger.getLogger(TransportRuntime.class.getName());
    public final Executor executor;
    public final TransportRegistry transports;
    public final EventStore storage;
    public final Clock clock;
    public final EventRunner runner;

    public EventScheduler(Executor executor, TransportRegistry transports, EventStore storage, Clock clock, EventRunner runner) {
        this.executor = executor;
        this.transports = transports;
        this.storage = storage;
        this.clock = clock;
        this.runner = runner;
    }

    /**
     * Hands the executor a kind 0 task, which looks up the backend, encodes the event and
     * dispatches it on the serial runner.
     */
    @Override
    public void schedule(TransportContext transportContext, EventInternal eventInternal, ScheduleCallback callback) {
        // Returns at once; errors come back only through the callback, on the executor's thread.
        executor.execute(new ApkDownloadTask(this, transportContext, callback, eventInternal));
    }
}
