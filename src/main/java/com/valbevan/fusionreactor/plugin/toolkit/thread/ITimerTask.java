package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * IScheduler in this package takes plain Runnable commands, not ITimerTask.
 */
public interface ITimerTask {
    /**
     * Run must be implemented, this will be run in the complex scheduler loop, any long running
     * tasks need to be executed in another thread or move to the callback for processing.
     * 
     * @param timeStamp The date which this was supposed to be executed, not when the task was
     *            created. In the case this is a repeating task this is when in the schedule this
     *            run was supposed to happened. If this is a task that should happen at a set time,
     *            this will be that time.
     * @throws Exception Should something go wrong while executing the task
     */
    void run( final long timeStamp ) throws Exception;

    /**
     * This will be called from the `run` method in a separate thread, if a result is returned it
     * must be the next time this should be scheduled for. For tasks that only want to run once set
     * the return value to zero (0), if a negative number is returned here this will be run on the
     * thread pool and you must know threading rules.
     * 
     * @param timeStamp The date which this was supposed to be executed, not when the task was
     *            created. In the case this is a repeating task this is when in the schedule this
     *            run was supposed to happened. If this is a task that should happen at a set time,
     *            this will be that time.
     * @param lastRunTime The time this run actually happened.
     * @return A long to the next date/time this should be fired at, if negative or zero this will
     *         not be rescheduled.
     * @throws Exception Should something go wrong while executing the task.
     */
    long callback( final long timeStamp, final long lastRunTime ) throws Exception;
}
