package transport;

/**
 * Names the backend that an event is scheduled for.
 */
public final class TransportContext {
    /**
     * Looked up in TransportRegistry, where an unknown name gives null.
     */
    public final String backendName;

    public TransportContext(String backendName) {
        this.backendName = backendName;
    }
}
