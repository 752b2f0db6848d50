/* Stand-in for the host agent's API (not part of the toolkit): the host's Base64 helper */
package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Coder {
  private Base64Coder() {
  }

  public static String encodeString(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }
}
