package app.update;

import scheduling.ScheduleCallback;
import transport.EventInternal;
import transport.TransportContext;

/**
 * Schedules an event for the backend that its transport context names.
 */
public interface Scheduler {
    /**
     * The callback gets null once the event is handed on, otherwise the drop reason.
     */
    void schedule(TransportContext transportContext, EventInternal eventInternal, ScheduleCallback callback);
}
