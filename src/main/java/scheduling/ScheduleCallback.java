package scheduling;

/**
 * Handed in by the caller of EventScheduler.schedule.
 */
public interface ScheduleCallback {
}
