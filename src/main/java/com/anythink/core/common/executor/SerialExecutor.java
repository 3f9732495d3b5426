package com.anythink.core.common.executor;

import com.anythink.core.common.task.wrapper.TaskRunnable;
import com.anythink.core.common.task.wrapper.TaskType;
import java.util.concurrent.Executor;

/**
 * Runs tasks one after another, keeping at most one task waiting while another runs.
 */
final class SerialExecutor implements Executor {
    private Runnable active;
    private Runnable pending;

    @Override
    public final synchronized void execute(final Runnable runnable) {
        if (active == null) {
            active = wrap(runnable);
            // schedule for execution
            ExecutorHolder.getExecutor().execute(active);
        } else {
            // queued to run after the active task has finished; dropped if another task is already waiting
            if (pending == null) pending = wrap(runnable);
        }
    }

    private Runnable wrap(final Runnable runnable) {
        return new TaskRunnable(TaskType.SERIAL, new Runnable() {
            @Override
            public final void run() {
                try {
                    runnable.run();
                } finally {
                    // Runs even when the task throws; otherwise active would stay set and every
                    // later task would be queued or dropped forever.
                    scheduleNext();
                }
            }
        });
    }

    private synchronized void scheduleNext() {
        // Promotes the waiting task; when none waits, active becomes null so the next execute call
        // starts at once.
        active = pending;
        pending = null;
        if (active != null) {
            ExecutorHolder.getExecutor().execute(active);
        }
    }
}
