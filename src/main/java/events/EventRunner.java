package events;

/**
 * Runs the event scheduler's dispatch tasks.
 */
public interface EventRunner {
}
