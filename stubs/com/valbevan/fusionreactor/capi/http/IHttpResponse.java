/* Stand-in for the host agent's API (not part of the toolkit): an HTTP response */
package com.valbevan.fusionreactor.capi.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHttpResponse extends Closeable {
  long durationNano();

  long duration();

  int statusCode();

  String statusLine();

  String statusText();

  InputStream entity() throws IOException;

  String entityToString() throws IOException;

  Map<String, Set<String>> headers();

  List<String> header(String key);

  String getFirstHeader(String key);

  IHttpRequest request();

  @Override
  void close() throws IOException;
}
