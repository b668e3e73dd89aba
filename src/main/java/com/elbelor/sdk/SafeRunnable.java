/*
 * Wraps a task so that any Throwable from runInternal, Errors included, goes to
 * VPExceptionHandler.report and run returns normally.
 */
package com.elbelor.sdk;

/**
 * A task whose failure is reported instead of ending the thread that runs it.
 */
public abstract class SafeRunnable implements Runnable {

    @Override
    public final void run() {
        try {
            runInternal();
        } catch (Throwable t) {
            VPExceptionHandler.report(t);
        }
    }

    protected abstract void runInternal();
}
