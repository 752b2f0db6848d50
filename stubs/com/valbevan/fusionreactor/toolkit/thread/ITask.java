/* Stand-in for the host agent's API (not part of the toolkit): a task of the host scheduler */
package com.valbevan.fusionreactor.toolkit.thread;

public interface ITask {
  void cancel();
}
