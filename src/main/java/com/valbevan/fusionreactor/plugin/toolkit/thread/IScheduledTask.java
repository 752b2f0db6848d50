package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * Handle returned by every IScheduler method; cancellation is its only operation.
 */
public interface IScheduledTask {
    /**
     * Cancel the currently running job.
     */
    void cancel();
}
