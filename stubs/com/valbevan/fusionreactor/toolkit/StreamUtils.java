/* Stand-in for the host agent's API (not part of the toolkit): the host's stream helpers */
package com.valbevan.fusionreactor.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {
  private StreamUtils() {
  }

  public static byte[] streamToBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public static String streamToString(InputStream in) throws IOException {
    return new String(streamToBytes(in), StandardCharsets.UTF_8);
  }
}
