/* Stand-in for the host agent's API (not part of the toolkit): the host scheduler */
package com.valbevan.fusionreactor.toolkit.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The host's shared scheduler; times are in milliseconds. Tasks can be scheduled once it is started.
 */
public final class FusionReactorScheduler {
  private static final FusionReactorScheduler SCHEDULER = new FusionReactorScheduler();
  private volatile ScheduledExecutorService executor;

  public static FusionReactorScheduler getScheduler() {
    return SCHEDULER;
  }

  public synchronized void start() {
    if (executor == null) {
      executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, "host-scheduler");
          thread.setDaemon(true);
          return thread;
        }
      });
    }
  }

  public ITask schedule(Runnable command, long initialDelay) {
    return task(running().schedule(command, initialDelay, TimeUnit.MILLISECONDS));
  }

  public ITask scheduleAt(Runnable command, long timeStamp) {
    return schedule(command, Math.max(0, timeStamp - System.currentTimeMillis()));
  }

  public ITask scheduleAtFixedPeriod(Runnable command, long initialDelay, long period) {
    return task(running().scheduleAtFixedRate(command, initialDelay, period, TimeUnit.MILLISECONDS));
  }

  public ITask scheduleWithFixedDelay(Runnable command, long initialDelay, long delay) {
    return task(running().scheduleWithFixedDelay(command, initialDelay, delay, TimeUnit.MILLISECONDS));
  }

  private ScheduledExecutorService running() {
    if (executor == null) {
      throw new IllegalStateException("The scheduler is not started");
    }
    return executor;
  }

  private static ITask task(final ScheduledFuture<?> future) {
    return new ITask() {
      @Override
      public void cancel() {
        future.cancel(false);
      }
    };
  }
}
