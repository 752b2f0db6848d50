/* Stand-in for the host agent's API (not part of the toolkit): the host's Java version helpers */
package com.valbevan.fusionreactor.toolkit;

public final class JavaUtils {
  private JavaUtils() {
  }

  /**
   * True when this JVM's class-file major version is above the one given (49 is Java 5).
   */
  public static boolean isGtJava(int classFileVersion) {
    return Double.parseDouble(System.getProperty("java.class.version")) > classFileVersion;
  }
}
