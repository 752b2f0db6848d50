/* Stand-in for the host agent's API (not part of the toolkit): the session provider service */
package com.valbevan.fusionreactor.capi.license;

public interface ISessionProvider {
  String getSessionId();
}
