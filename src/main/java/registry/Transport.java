package registry;

/**
 * A backend registered in a TransportRegistry.
 */
public interface Transport {
}
