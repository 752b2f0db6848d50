/* Stand-in for the host agent's API (not part of the toolkit): the static access to the host configuration */
package com.valbevan.fusionreactor.osgi.configuration;

/**
 * Gives the host configuration to code that has no service reference; the host sets it at start.
 */
public final class ConfigurationHook {
  private static volatile IConfiguration instance;

  private ConfigurationHook() {
  }

  public static IConfiguration getInstance() {
    return instance;
  }

  public static void setInstance(IConfiguration configuration) {
    instance = configuration;
  }
}
