package tasks;

/**
 * Handed in by the caller of the intent task; told when the task ends.
 */
public interface TaskCallback {
  /**
   * Told once, when the task ends, with the task's result.
   */
  void complete(Object result);
}
