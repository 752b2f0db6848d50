/* Stand-in for the host agent's transaction API (not part of the toolkit): a thread allocation figure */
package com.valbevan.apm.transit.txn;

public class ThreadMemorySnapshot {
  private final long allocatedBytes;

  public ThreadMemorySnapshot(long allocatedBytes) {
    this.allocatedBytes = allocatedBytes;
  }

  public long getAllocatedBytes() {
    return allocatedBytes;
  }
}
