/* Stand-in for the host agent's API (not part of the toolkit): the host's thread helpers */
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ManagementFactory;

public final class ThreadUtils {
  private ThreadUtils() {
  }

  /**
   * Bytes the thread has allocated, or -1 where the JVM can't tell.
   */
  public static long getThreadAllocatedBytes(long threadId) {
    java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    if (bean instanceof com.sun.management.ThreadMXBean) {
      com.sun.management.ThreadMXBean extended = (com.sun.management.ThreadMXBean) bean;
      if (extended.isThreadAllocatedMemorySupported() && extended.isThreadAllocatedMemoryEnabled()) {
        return extended.getThreadAllocatedBytes(threadId);
      }
    }
    return -1;
  }
}
