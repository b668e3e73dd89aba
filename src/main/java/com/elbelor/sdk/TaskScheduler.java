/*
 * Tasks go straight to a single-thread executor, or into held while paused. resume submits the
 * held tasks in insertion order before clearing the list. Both methods lock the scheduler, so a
 * schedule call cannot slip ahead of the held tasks.
 */
package com.elbelor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the scheduled tasks one after another, in order, on one worker thread. While paused, tasks
 * are held and handed on in order at resume.
 */
class TaskScheduler {
    /**
     * A single thread, so tasks never overlap and run in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<SafeRunnable> held = new ArrayList<SafeRunnable>();
    private boolean paused = false;

    synchronized void pause() {
        paused = true;
    }

    synchronized void resume() {
        paused = false;
        for (SafeRunnable task : held) {
            executor.execute(task);
        }
        // Cleared only after every held task has been submitted to the executor.
        held.clear();
    }

    synchronized boolean isRunning() {
        return !paused;
    }

    synchronized void schedule(SafeRunnable task) {
        if (paused) {
            held.add(task);
        } else {
            executor.execute(task);
        }
    }
}
