/*
 * Exercises the IScheduler that the host fixture provides. Two one-shot tasks share a latch of
 * two: one runs after a 50 ms delay and one at an absolute time 100 ms ahead, and the elapsed time
 * confirms that the absolute one waited. Then, for fixed-period and fixed-delay scheduling alike,
 * a task with no initial delay and a 20 ms period must run three times. After it is cancelled, it
 * must not run again.
 */
package com.valbevan.fusionreactor.plugin.toolkit.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.host.HostFixture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SchedulerTest {

  @Test
  void runsOnceAtATimeAndRepeatedlyUntilCancelled() throws Exception {
    IScheduler scheduler = HostFixture.service(IScheduler.class);
    CountDownLatch once = new CountDownLatch(2);
    long started = System.currentTimeMillis();
    scheduler.schedule(once::countDown, 50);
    scheduler.scheduleAt(once::countDown, started + 100);
    assertTrue(once.await(5, TimeUnit.SECONDS));
    // The latch reaches zero only after the scheduleAt task has run, and that task was set for
    // started + 100, so at least 100 ms must have passed.
    assertTrue(System.currentTimeMillis() - started >= 100);

    // This task is cancelled before its 100 ms delay ends, and the latch it would count down is
    // already at zero.
    IScheduledTask cancelled = scheduler.schedule(once::countDown, 100);
    cancelled.cancel();

    for (boolean fixedPeriod : new boolean[] {true, false}) {
      AtomicInteger runs = new AtomicInteger();
      CountDownLatch three = new CountDownLatch(3);
      Runnable command = () -> {
        runs.incrementAndGet();
        three.countDown();
      };
      IScheduledTask task = fixedPeriod ? scheduler.scheduleAtFixedPeriod(command, 0, 20) : scheduler.scheduleWithFixedDelay(command, 0, 20);
      assertTrue(three.await(5, TimeUnit.SECONDS));
      task.cancel();
      // The first 50 ms lets a run that was already under way at cancel finish before the count is
      // taken. The next 100 ms covers five 20 ms periods, and no change in that window shows that
      // the task stopped.
      Thread.sleep(50);
      int afterCancel = runs.get();
      Thread.sleep(100);
      assertEquals(afterCancel, runs.get());
    }
    assertEquals(0, once.getCount());
  }
}
