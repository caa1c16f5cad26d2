package scheduling;

/**
 * Handed in by the caller of EventScheduler.schedule.
 */
public interface ScheduleCallback {
    /** Told once the event is handed on: error is null then, or the reason it was dropped. */
    void onSchedule(Exception error);
}
