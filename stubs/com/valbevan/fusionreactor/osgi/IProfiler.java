/* Stand-in for the host agent's API (not part of the toolkit): the profiler service */
package com.valbevan.fusionreactor.osgi;

public interface IProfiler {
  String getFullProfilerIdForThread(long threadId);
}
