package registry;

/**
 * Handed in by the caller of EventScheduler: the registered transports by backend name.
 */
public interface TransportRegistry {
    /** The transport registered under the name, or null. */
    Transport get(String backendName);
}
