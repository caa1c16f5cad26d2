package backend;

import registry.Transport;
import transport.EventInternal;

/**
 * A transport that encodes events for its backend.
 */
public interface TransportBackend extends Transport {
    /**
     * Returns the encoded event, which is stored instead of the given one.
     */
    EventInternal encode(EventInternal eventInternal);
}
