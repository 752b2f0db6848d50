/* Stand-in for the host agent's API (not part of the toolkit): the static access to the host obfuscator */
package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * The stand-in host installs no obfuscator.
 */
public final class ObfuscatorHook {
  private ObfuscatorHook() {
  }

  public static IObfuscator getObfuscator() {
    return null;
  }
}
