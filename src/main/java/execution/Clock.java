package execution;

/**
 * Handed in by the caller of EventScheduler.
 */
public interface Clock {
}
