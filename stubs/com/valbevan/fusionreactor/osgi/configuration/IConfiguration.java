/* Stand-in for the host agent's API (not part of the toolkit): the host configuration service */
package com.valbevan.fusionreactor.osgi.configuration;

public interface IConfiguration {
  boolean getBooleanValueOrDefault(String key, boolean def);

  String getStringValueOrDefault(String key, String def);

  int getIntValueOrDefault(String key, int def);

  String getEncodedValue(String key);
}
