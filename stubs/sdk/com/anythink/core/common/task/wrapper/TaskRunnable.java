// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
package com.anythink.core.common.task.wrapper;

/** Runs the wrapped runnable; the task type is only carried along. */
public class TaskRunnable implements Runnable {
    private final TaskType type;
    private final Runnable runnable;

    public TaskRunnable(TaskType type, Runnable runnable) {
        this.type = type;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
