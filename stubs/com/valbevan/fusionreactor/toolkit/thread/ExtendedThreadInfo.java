/* Stand-in for the host agent's API (not part of the toolkit): a thread sample */
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * A ThreadInfo with its live thread (null when gone) and that thread's CPU times in nanoseconds.
 */
public class ExtendedThreadInfo {
  private final ThreadInfo threadInfo;
  private final Thread thread;
  private final long cpuTime;
  private final long userTime;

  public ExtendedThreadInfo(ThreadInfo threadInfo, Thread thread) {
    this.threadInfo = threadInfo;
    this.thread = thread;
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    this.cpuTime = bean.getThreadCpuTime(threadInfo.getThreadId());
    this.userTime = bean.getThreadUserTime(threadInfo.getThreadId());
  }

  public ThreadInfo threadInfo() {
    return threadInfo;
  }

  public Thread getThread() {
    return thread;
  }

  public StackTraceElement[] getStackTrace() {
    return threadInfo.getStackTrace();
  }

  public long getCpuTime() {
    return cpuTime;
  }

  public long getUserTime() {
    return userTime;
  }
}
