/*
 * Schedules Runnable commands once, at a timestamp, or repeatedly at a fixed period or delay; each
 * call returns an IScheduledTask for cancelling.
 */
package com.valbevan.fusionreactor.plugin.toolkit.thread;

public interface IScheduler {
    IScheduledTask scheduleAtFixedPeriod( Runnable command, final long initialDelay,
            final long period );

    IScheduledTask scheduleWithFixedDelay( Runnable command, final long initialDelay,
            final long delay );

    IScheduledTask scheduleAt( Runnable command, final long timeStamp );

    IScheduledTask schedule( Runnable command, final long initialDelay );

}
