/* Stand-in for the host agent's transaction API (not part of the toolkit): a metric aggregate of a transaction */
package com.valbevan.apm.transit.api;

import org.json.simple.JSONObject;

public class Aggregate {
  private final String name;
  private final String id;
  private final long count;

  public Aggregate(String name, String id, long count) {
    this.name = name;
    this.id = id;
    this.count = count;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public long getCount() {
    return count;
  }

  @SuppressWarnings("unchecked")
  public JSONObject asJsonObject() {
    JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("id", id);
    json.put("count", count);
    return json;
  }
}
