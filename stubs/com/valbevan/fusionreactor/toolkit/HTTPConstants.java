/* Stand-in for the host agent's API (not part of the toolkit): the host's HTTP status texts */
package com.valbevan.fusionreactor.toolkit;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

public final class HTTPConstants {
  private HTTPConstants() {
  }

  /**
   * The reason phrase of a status code, or null for a code outside 100 to 599.
   */
  public static String getStringCode(int code) {
    if (code < 100 || code >= 600) {
      return null;
    }
    return EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH);
  }
}
