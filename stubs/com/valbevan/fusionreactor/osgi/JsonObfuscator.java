/* Stand-in for the host agent's API (not part of the toolkit): the shared JSON obfuscator */
package com.valbevan.fusionreactor.osgi;

/**
 * The shared obfuscator: whichever implementation last called setInstance.
 */
public abstract class JsonObfuscator {
  private static volatile JsonObfuscator instance;

  public static void setInstance(JsonObfuscator obfuscator) {
    instance = obfuscator;
  }

  public static JsonObfuscator getInstance() {
    return instance;
  }

  public abstract String obfuscate(String json);
}
