/* Stand-in for the host agent's API (not part of the toolkit): the host version service */
package com.valbevan.fusionreactor.api;

public interface IVersion {
  String getVersion();

  String getBuildNumber();

  String getBranch();

  String getCommitRevision();
}
