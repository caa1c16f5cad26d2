package execution;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import events.EventRunner;

/**
 * Runs its tasks on the given executor one at a time, in the order they came, never two at once.
 */
public final class SerialExecutor implements EventRunner, Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        // The finally starts the next task even when this one throws, so the queue never stalls.
        tasks.add(() -> {
            try {
                task.run();
            } finally {
                scheduleNext();
            }
        });
        // Starts the chain only when idle. Otherwise the running task's finally picks this one up.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // active becomes null once the queue is empty, which lets the next execute start the chain
        // again.
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
