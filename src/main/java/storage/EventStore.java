package storage;

import transport.EventInternal;
import transport.TransportContext;

/**
 * Handed in by the caller of EventScheduler: keeps encoded events.
 */
public interface EventStore {
    /**
     * Receives events after encoding, called by DispatchTask on the serial runner.
     */
    void persist(TransportContext transportContext, EventInternal eventInternal);
}
