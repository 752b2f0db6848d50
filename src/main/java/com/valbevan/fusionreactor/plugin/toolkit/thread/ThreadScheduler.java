/*
 * Publishes IScheduler as an OSGi service backed by the shared FusionReactorScheduler. Activation
 * starts that scheduler, and deactivation leaves it running. Each scheduling method forwards its
 * arguments unchanged to the matching scheduler method and wraps the returned ITask, so callers
 * only get cancel.
 */
package com.valbevan.fusionreactor.plugin.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.thread.FusionReactorScheduler;
import com.valbevan.fusionreactor.toolkit.thread.ITask;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IScheduler.class)
public class ThreadScheduler
        implements IScheduler {

    public ThreadScheduler() {
    }

    @Activate protected void activate( ComponentContext context ) {
        // Starts the shared scheduler that every scheduling method below submits to through
        // getScheduler.
        FusionReactorScheduler.getScheduler().start();
    }

    @Deactivate
    protected void deactivate( ComponentContext context ) {
    }

    /**
     * Delays and period pass through unchanged, in whatever units FusionReactorScheduler expects.
     */
    @Override public IScheduledTask scheduleAtFixedPeriod( final Runnable command,
            final long initialDelay, final long period ) {
        return new TaskWrapper(
                FusionReactorScheduler.getScheduler().scheduleAtFixedPeriod( command, initialDelay,
                        period ) );
    }

    /**
     * Same forwarding as scheduleAtFixedPeriod, using the fixed-delay variant.
     */
    @Override public IScheduledTask scheduleWithFixedDelay( final Runnable command,
            final long initialDelay, final long delay ) {
        return new TaskWrapper(
                FusionReactorScheduler.getScheduler().scheduleWithFixedDelay( command, initialDelay,
                        delay ) );
    }

    @Override
    public IScheduledTask scheduleAt( final Runnable command, final long timeStamp ) {
        return new TaskWrapper(
                FusionReactorScheduler.getScheduler().scheduleAt( command, timeStamp ) );
    }

    @Override public IScheduledTask schedule( final Runnable command, final long initialDelay ) {
        return new TaskWrapper(
                FusionReactorScheduler.getScheduler().schedule( command, initialDelay ) );
    }

    /**
     * Adapts the library's ITask to IScheduledTask, exposing only cancel, so plugin code never
     * handles the library type.
     */
    private static class TaskWrapper
            implements IScheduledTask {
        private ITask task;

        public TaskWrapper( ITask task ) {
            this.task = task;
        }

        /**
         * Cancel the currently running job.
         */
        @Override public void cancel() {
            // Delegates directly to the wrapped task.
            task.cancel();
        }
    }
}
