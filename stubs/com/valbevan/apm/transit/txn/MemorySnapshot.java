/* Stand-in for the host agent's transaction API (not part of the toolkit): a heap snapshot */
package com.valbevan.apm.transit.txn;

/**
 * Heap figures in bytes, as Runtime gives them when the snapshot is taken.
 */
public class MemorySnapshot {
  private final long free;
  private final long max;
  private final long total;

  public MemorySnapshot() {
    Runtime runtime = Runtime.getRuntime();
    free = runtime.freeMemory();
    max = runtime.maxMemory();
    total = runtime.totalMemory();
  }

  public long getFree() {
    return free;
  }

  public long getMax() {
    return max;
  }

  public long getTotal() {
    return total;
  }

  public long getUsed() {
    return total - free;
  }

  public double getUsedPercent() {
    return getUsed() * 100.0 / max;
  }
}
