package transport;

/**
 * Names the logger of the event scheduler.
 */
public final class TransportRuntime {
}
