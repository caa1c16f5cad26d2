package transport;

/**
 * An event to schedule; backends encode it before it is stored.
 */
public final class EventInternal {
}
