/* Stand-in for the host agent's transaction API (not part of the toolkit): a context attached to a transaction */
package com.valbevan.apm.transit.api;

import java.util.Map;

public class Context {
  private final String id;
  private final Map<String, Object> payload;

  public Context(String id, Map<String, Object> payload) {
    this.id = id;
    this.payload = payload;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getPayload() {
    return payload;
  }
}
